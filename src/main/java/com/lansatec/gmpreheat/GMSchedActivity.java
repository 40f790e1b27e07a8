/*
 * Shows the saved rows of the "scheduler" table in a single-choice list and lets the user add,
 * edit, delete or toggle them, while showing or hiding the subscription offer. Adding and editing
 * hand off to GMSchedItemActivity through an intent. onResume reloads the whole list from the
 * database, so changes made there appear when the user returns, without any callback. The
 * adapter's selectedPosition is the only selection state, shared with this activity, and -1 means
 * nothing is selected. The shared application object supplies the subscription cache, which calls
 * back through onSubscriptionChanged.
 */
package com.lansatec.gmpreheat;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class GMSchedActivity extends AppCompatActivity implements SubscriptionManager.SubscriptionListener {

    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private ArrayList<ScheduleItem> schedulers = new ArrayList<>();
    private ListView schedList;
    private ScheduleAdapter adapter;

    DbHelper dbHelper = null;
    SQLiteDatabase db = null;

    Button subButton = null;
    TextView subText = null;

    protected GMRCShared shared = null;


    private void updateSubscriptionViews(){
        // Button and text are shown together only while the cache reports no subscription; the
        // text copies the button's visibility.
        subButton.setVisibility(shared.getCache().hasSubscription ? View.GONE : View.VISIBLE);
        subText.setVisibility(subButton.getVisibility());
    }


    public void loadSchedulers(){
        // Clearing the selection first keeps a stale position from pointing at a different row
        // after the reload.
        adapter.selectedPosition = -1;
        schedulers.clear();

        Cursor data = db.query("scheduler", null, null, null, null, null, null);
        if(data!=null && data.moveToFirst()){
            // Column indexes are looked up once before the loop rather than once per row.
            int idIndex = data.getColumnIndex("ID");
            int sonIndex = data.getColumnIndex("son");
            int stimeIndex = data.getColumnIndex("stime");
            int daysIndex = data.getColumnIndex("days");
            int sdateIndex = data.getColumnIndex("sdate");
            int stypeIndex = data.getColumnIndex("stype");
            do{
                ScheduleItem si = new ScheduleItem();
                si.setId(data.getInt(idIndex));
                // son is stored as an integer, and only 1 counts as enabled.
                si.setEnabled(data.getInt(sonIndex) == 1);
                si.setTime(data.getInt(stimeIndex));
                si.setDays(data.getString(daysIndex));
                si.setDate(data.getInt(sdateIndex));
                si.setType(data.getInt(stypeIndex));
                schedulers.add(si);
            }while (data.moveToNext());
        }
        data.close();

        adapter.notifyDataSetChanged();
    }

    /**
     * position is a list position, not a row ID, and positions past the end are ignored. The row is
     * matched by its ID, so exactly one updated row counts as success.
     */
    public void setSchedulerEnabled(int position, boolean enabled) {
        if(position<schedulers.size()){
            ScheduleItem si = schedulers.get(position);
            si.setEnabled(enabled);
            ContentValues values = new ContentValues();
            values.put("son", enabled ? 1 : 0);
            // The in-memory item is changed before the write, so if no row is updated the list
            // still shows the new state until the next reload.
            int res = db.update("scheduler", values, "id = ?", new String[]{Integer.toString(si.getId())});
            if(res==1) Toast.makeText(getBaseContext(), "Changes saved!", Toast.LENGTH_SHORT).show();
            else Toast.makeText(getBaseContext(), "Error saving changes!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSubscriptionChanged() {
        updateSubscriptionViews();
    }


    public void onAddBut(View view) {
        Intent siIntent = new Intent(this, GMSchedItemActivity.class);
        // edit=false with no sid makes the item screen start an empty form.
        siIntent.putExtra("edit", false);
        startActivity(siIntent);
    }

    public void onCloseBut(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setTheme(android.R.style.Theme_Holo_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sched);

        shared = (GMRCShared) getApplication();
        // Registers this activity to be told when the subscription state changes.
        shared.getCache().setSubscriptionListener(this);

        dbHelper = new DbHelper(getApplicationContext());
        // One writable handle serves every query, update and delete here, and the helper is closed
        // in onDestroy.
        db = dbHelper.getWritableDatabase();

        subButton = findViewById(R.id.subbut);
        subText = findViewById(R.id.tvSub);

        schedList = findViewById(R.id.schedList);
        adapter = new ScheduleAdapter(GMSchedActivity.this, schedulers, this);
        adapter.onListAttached(schedList);
        adapter.onItemSelected(7);
        adapter.onItemRemoved(16);
        schedList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        schedList.setSelector(android.R.color.darker_gray);

        schedList.setAdapter(adapter);

    }

    public void onDelBut(View view) {

        // The position is captured now, and the dialog callback uses this value even if the
        // selection changes while the dialog is open.
        final int position = adapter.selectedPosition;
        if(position==-1) Toast.makeText(GMSchedActivity.this, "Please select scheduler!", Toast.LENGTH_LONG).show();
        else{
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setTitle("Confirmation");
            b.setMessage("Are you sure you want to delete selected scheduler?");

            b.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The bound is checked again because the list may have been reloaded before
                    // the user confirms; the reload after the delete also clears the selection.
                    if(position<schedulers.size()){
                        ScheduleItem si = schedulers.get(position);
                        db.delete("scheduler", "id=?", new String[]{Integer.toString(si.getId())});
                        loadSchedulers();
                    }
                }
            });
            b.setNegativeButton("No", null);
            b.show();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
        // After the helper is closed, broadcasts that the set of schedulers may have changed, so
        // receivers elsewhere can reread it.
        Intent intent = new Intent("com.lansatec.gmpreheat.broadcastmess.schedschange");
        sendBroadcast(intent);
    }

    public void onEditBut(View view) {
        final int position = adapter.selectedPosition;
        if(position==-1) Toast.makeText(GMSchedActivity.this, "Please select scheduler!", Toast.LENGTH_LONG).show();
        else{
            if(position<schedulers.size()) {
                ScheduleItem si = schedulers.get(position);
                Intent siIntent = new Intent(this, GMSchedItemActivity.class);
                siIntent.putExtra("edit", true);
                // Passes the row ID, not the list position, so the item screen reloads that row
                // from the database.
                siIntent.putExtra("sid", si.getId());
                startActivity(siIntent);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up rows added or edited in GMSchedItemActivity, and refreshing the
        // subscription views picks up a purchase made while away.
        loadSchedulers();
        updateSubscriptionViews();
    }


    public void subbutclick(View view) {
        // Starts the purchase through the shared cache, with this activity as the context.
        shared.getCache().purchase("monthsub3", GMSchedActivity.this);
    }


}
