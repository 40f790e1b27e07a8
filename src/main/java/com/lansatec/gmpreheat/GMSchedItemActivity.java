/*
 * Form for creating or editing one row of the "scheduler" table: an enabled switch, a time, a
 * type, a date and, for one type, a set of weekday buttons. onCreate builds a blank form that
 * defaults to the current time and to the next day's date. When the intent says edit, it loads the
 * row named by sid and overwrites those defaults. The spinner position is the stored stype value
 * and decides whether the weekday layout (1) or the date layout (2) is shown. saveclick turns the
 * controls back into column values, then either updates that row or inserts a new one, and closes
 * the screen.
 */
package com.lansatec.gmpreheat;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GMSchedItemActivity extends AppCompatActivity {

    TimePicker timePicker = null;
    EditText dateField = null;
    /**
     * Holds the chosen date and is shared by the picker dialog, the date field text and the saved
     * sdate value.
     */
    final Calendar calendar = Calendar.getInstance();

    LinearLayout daysLayout;
    LinearLayout periodLayout;
    Spinner typeSpinner;
    Switch enabledSwitch;

    /**
     * Mirrors the spinner position; -1 means no type is chosen and blocks saving.
     */
    int selectedType = -1;

    DbHelper dbHelper = null;
    SQLiteDatabase db = null;

    boolean editMode = false;
    /**
     * Stays -1 until read from the intent; in edit mode it is the row ID used both for loading and
     * for updating.
     */
    int schedulerId = -1;

    ScheduleItem scheduler = new ScheduleItem();

    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only the date fields are set; the stored time comes from the time picker, not from
            // this calendar.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateDateField();
        }

    };

    private void updateDateField() {
        // Shows day/month/year, while loaded dates are parsed as yyyyMMdd and saved dates go
        // through DateUtils.toDateInt.
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        dateField.setText(sdf.format(calendar.getTime()));
    }


    public void cancelclick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(android.R.style.Theme_Holo_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheditem);

        dbHelper = new DbHelper(getApplicationContext());
        db = dbHelper.getWritableDatabase();

        final TextView titleTv = findViewById(R.id.stv0);
        enabledSwitch = findViewById(R.id.iSwitch);

        daysLayout = findViewById(R.id.stype1);
        periodLayout = findViewById(R.id.stype2);

        daysLayout.setVisibility(View.GONE);
        periodLayout.setVisibility(View.GONE);

        dateField = findViewById(R.id.sDate);
        dateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the picker on the calendar's current date, so reopening it starts from the
                // last choice.
                new DatePickerDialog(GMSchedItemActivity.this, dateListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // New schedulers default to tomorrow's date.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        updateDateField();


        timePicker = findViewById(R.id.sTime);
        timePicker.setIs24HourView(true);
        // The time picker starts at the current hour and minute.
        timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));


        typeSpinner = findViewById(R.id.schedtype);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                daysLayout.setVisibility(View.GONE);
                periodLayout.setVisibility(View.GONE);
                // Both optional layouts are hidden first, so switching type never leaves the other
                // one visible.
                if(position==1) daysLayout.setVisibility(View.VISIBLE);
                if(position==2) periodLayout.setVisibility(View.VISIBLE);
                selectedType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedType = -1;
            }
        });

        Intent intent = getIntent();
        // Without extras the screen opens in add mode with schedulerId -1.
        editMode = intent.getBooleanExtra("edit", false);
        schedulerId = intent.getIntExtra("sid",-1);

        if(editMode){
            titleTv.setText("Edit scheduler");
            Cursor data = db.rawQuery("SELECT * FROM scheduler WHERE id = ?", new String[]{Integer.toString(schedulerId)});
            // If no row has that ID, the form keeps its defaults, and saving later updates by the
            // same ID.
            if(data.getCount()==0) {
                Toast.makeText(getBaseContext(), "Error edit!", Toast.LENGTH_SHORT).show();
                data.close();
                return;
            }
            data.moveToFirst();
            try {
                scheduler.setId(data.getInt(data.getColumnIndex("ID")));
                scheduler.setEnabled(data.getInt(data.getColumnIndex("son")) == 1);
                scheduler.setTime(data.getInt(data.getColumnIndex("stime")));
                scheduler.setDays(data.getString(data.getColumnIndex("days")));
                scheduler.setDate(data.getInt(data.getColumnIndex("sdate")));
                scheduler.setType(data.getInt(data.getColumnIndex("stype")));

                enabledSwitch.setChecked(scheduler.isEnabled());

                // stime is left-padded to six digits; the first two digits become the hour and the
                // next two the minute. For example, 93000 becomes "093000", giving hour 9 and
                // minute 30.
                String timeStr = Integer.toString(scheduler.getTime());
                while(timeStr.length()<6) timeStr = "0" + timeStr;
                timePicker.setHour(DateUtils.parseIntOrZero(timeStr.substring(0, 2)));
                timePicker.setMinute(DateUtils.parseIntOrZero(timeStr.substring(2, 4)));

                typeSpinner.setSelection(scheduler.getType());
                // selectedType and the layouts are set directly here too, so they match the stored
                // type without relying on the spinner listener.
                selectedType = scheduler.getType();
                daysLayout.setVisibility(View.GONE);
                periodLayout.setVisibility(View.GONE);
                if(selectedType==1) daysLayout.setVisibility(View.VISIBLE);
                if(selectedType==2) periodLayout.setVisibility(View.VISIBLE);

                String dateStr = Integer.toString(scheduler.getDate());
                // Only an eight-digit value is parsed, read as year, month and day; any other
                // length keeps the default date.
                if(dateStr.length()==8){
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    calendar.setTime(format.parse(dateStr));
                    updateDateField();
                }

                String daysString = scheduler.getDays();
                // Character i-1 of the seven-character days string maps to the button tagged
                // "wb"+i, and '1' means selected; for example, "1000001" selects wb1 and wb7. Red
                // text marks a selected button and white an unselected one.
                if(daysString.length()==7){
                    for(int i=1;i<=7;i++){
                        final Button b = daysLayout.findViewWithTag("wb" + Integer.toString(i));
                        if(b!=null){
                            b.setSelected(false);
                            b.setTextColor(Color.WHITE);
                            String s = daysString.substring(i - 1, i);
                            if (s.equals("1")) {
                                b.setSelected(true);
                                b.setTextColor(Color.RED);
                            }
                        }
                    }
                }

            } catch (Exception e) {
            }
            // Runs after the try, so the cursor is closed whether filling the form finished or
            // threw.
            data.close();

        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    public void saveclick(View view) {

        // Saving is blocked until a type is chosen.
        if(selectedType==-1){
            Toast.makeText(this, "Please select scheduler type!", Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        // Days default to all zeros, which is the value stored for every type other than 1.
        String daysString = "0000000";
        if(selectedType==1){
            for(int i=1;i<=7;i++){
                final Button b = daysLayout.findViewWithTag("wb" + Integer.toString(i));
                if(b!=null){
                    if(b.isSelected()){
                        // Each selected button sets its own position to '1'; for example,
                        // selecting wb2 and wb5 gives "0100100".
                        StringBuilder builder = new StringBuilder(daysString);
                        builder.setCharAt(i-1, '1');
                        daysString = builder.toString();
                    }
                }
            }

            // Type 1 needs at least one selected day.
            if(daysString.indexOf('1')==-1){
                Toast.makeText(this, "You don't select any day!", 4000).show();
                return;
            }
        }

        final int curHour = timePicker.getCurrentHour();
        final int curMin = timePicker.getCurrentMinute();
        final boolean enabled = enabledSwitch.isChecked();

        values.put("son", enabled ? 1 : 0);
        // Both branches write the same columns; edit mode updates the loaded ID and counts exactly
        // one changed row as success.
        if(editMode){
            values.put("stime", DateUtils.toTimeInt(curHour, curMin));
            values.put("sdate", DateUtils.toDateInt(calendar.getTime()));
            values.put("stype", selectedType);
            values.put("days", daysString);

            int res = db.update("scheduler", values, "id = ?", new String[]{Integer.toString(schedulerId)});
            if(res==1) Toast.makeText(getBaseContext(), "Changes saved!", Toast.LENGTH_SHORT).show();
            else Toast.makeText(getBaseContext(), "Error saving changes!", Toast.LENGTH_SHORT).show();
            // The screen closes after showing the message, whether or not the update succeeded.
            finish();

        }else{
            values.put("stime", DateUtils.toTimeInt(curHour, curMin));
            values.put("sdate", DateUtils.toDateInt(calendar.getTime()));
            values.put("stype", selectedType);
            values.put("days", daysString);
            db.insert("scheduler", null, values);
            Toast.makeText(getBaseContext(), "Scheduler added!", Toast.LENGTH_SHORT).show();

            finish();

        }
    }

    public void wbclick(View view) {
        Button b = (Button) view;
        // Toggles a weekday button; saveclick reads the selected flag, and the colour only
        // displays it.
        if(b.isSelected()){
            b.setSelected(false);
            b.setTextColor(Color.WHITE);
        }else{
            b.setSelected(true);
            b.setTextColor(Color.RED);
        }
    }
}
