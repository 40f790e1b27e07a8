/*
 * Tests the scheduler: the list, the add and edit form, deletion, the per-row switches, the
 * next-event line on the main screen, and the subscription offer. openList and form drive the
 * activities as Android would, each building the next activity from the intent its parent started.
 * So openList must come before any call on list, and an Add or Edit click must come before form.
 * column reads values back from the scheduler table by row ID; in a fresh database the IDs follow
 * insertion order from 1, which the tests rely on.
 */
package com.lansatec.gmpreheat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class SchedulerTest extends AppTestBase {
    /**
     * Created once per test by openList and reused, so reopening the list goes back through the
     * same main activity.
     */
    GMRCMainActivity main;
    ActivityController<GMSchedActivity> list;

    /** The next-event line opens the scheduler list, as a tap does. */
    void openList() {
        // Reuses main if it already exists, so a second openList starts no new main activity.
        if (main == null) main = startMain();
        main.eventText.performClick();
        list = Robolectric.buildActivity(GMSchedActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Fills the item form that the list's Add or Edit opened, then saves it. */
    void form(int type, int hour, int minute, String days, int daysFromToday) {
        GMSchedItemActivity f = Robolectric.buildActivity(GMSchedItemActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // A negative type leaves the spinner as the form opened it, which lets Edit keep the
        // entry's type.
        if (type >= 0) ((Spinner) f.findViewById(R.id.schedtype)).setSelection(type);
        // Spinner selection is handled through the looper, so idling lets the form react before
        // the time is set.
        idle(100);
        TimePicker t = f.findViewById(R.id.sTime);
        t.setHour(hour);
        t.setMinute(minute);
        // Each character picks a weekday button by tag; for example, "13" clicks wb1 and wb3.
        for (char d : days.toCharArray()) f.findViewById(R.id.stype1).findViewWithTag("wb" + d).performClick();
        if (daysFromToday > 0) {
            f.findViewById(R.id.sDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The yyyymmdd value is cut into year, month and day, and the month is lowered by 1
            // because DatePicker months start at 0.
            String day = Integer.toString(DateUtils.addDays(DateUtils.getTodayDate(), daysFromToday));
            picker.getDatePicker().updateDate(Integer.parseInt(day.substring(0, 4)),
                    Integer.parseInt(day.substring(4, 6)) - 1, Integer.parseInt(day.substring(6)));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(1);
        }
        f.saveclick(null);
        // Pausing and resuming makes the list reload, so the rows show the saved entry.
        list.pause().resume();
    }

    View row(int position) {
        ListView l = list.get().findViewById(R.id.schedList);
        // Builds the row straight from the adapter, so positions that are off screen can be read
        // as well.
        return l.getAdapter().getView(position, null, l);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addsListsSwitchesEditsAndDeletesEntries() {
        openList();
        list.get().onAddBut(null);
        // Three entries follow: type 0 at 07:30 every day, type 1 at 06:05 on days 1 and 3, and
        // type 2 at 21:00 on a date two days ahead.
        form(0, 7, 30, "", 0);
        list.get().onAddBut(null);
        form(1, 6, 5, "13", 0);
        list.get().onAddBut(null);
        form(2, 21, 0, "", 2);

        View daily = row(0);
        assertEquals("Run time : 07:30:00", text(daily, R.id.siTime));
        assertEquals("Run type : Every day", text(daily, R.id.siType));
        View weekly = row(1);
        assertEquals("Run type : Days of week", text(weekly, R.id.siType));
        assertTrue(weekly.findViewWithTag("sib1").isSelected());
        assertFalse(weekly.findViewWithTag("sib2").isSelected());
        assertTrue(weekly.findViewWithTag("sib3").isSelected());
        assertEquals("Run date : " + DateUtils.formatDate(DateUtils.addDays(DateUtils.getTodayDate(), 2)),
                text(row(2), R.id.siDate));

        ((Switch) row(1).findViewById(R.id.siSwitch)).setChecked(false);
        // A row's switch saves at once; row 1 is the entry with ID 2.
        assertEquals("Changes saved!", toast());
        assertEquals(0, column("son", 2));

        // Tapping a row's info area selects it for Edit and Delete.
        row(0).findViewById(R.id.infolinear).performClick();
        list.get().onEditBut(null);
        form(-1, 8, 45, "", 0);
        assertEquals("Run time : 08:45:00", text(row(0), R.id.siTime));

        row(2).findViewById(R.id.infolinear).performClick();
        list.get().onDelBut(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, idling lets the deletion refresh the list down to two rows.
        idle(1);
        assertEquals(2, ((ListView) list.get().findViewById(R.id.schedList)).getAdapter().getCount());
    }

    @Test
    public void scrollingALongListChangesNoEntry() {
        // Writes the rows straight into the database with alternating son values, more rows than
        // the list can show at once.
        for (int i = 0; i < 14; i++) {
            ContentValues v = new ContentValues();
            v.put("son", i % 2);
            v.put("stime", 60000 + i);
            v.put("days", "0000000");
            v.put("sdate", 0);
            v.put("stype", 0);
            app.database.insert("scheduler", null, v);
        }
        openList();
        ListView l = list.get().findViewById(R.id.schedList);
        idle(100);
        // Fewer child views than rows shows that views are recycled while the list scrolls.
        assertTrue(l.getChildCount() < 14);
        for (int i = 0; i < 14; i++) {
            l.setSelection(i);
            idle(10);
        }
        // Scrolling down and back up rebinds recycled rows; each son must still match the value
        // inserted.
        for (int i = 13; i >= 0; i--) {
            l.setSelection(i);
            idle(10);
        }
        for (int i = 0; i < 14; i++) assertEquals(i % 2, column("son", i + 1));
    }

    @Test
    public void refusesMissingTypeDayOrSelection() {
        openList();
        // Nothing is selected yet, so Edit and Delete only warn.
        list.get().onEditBut(null);
        assertEquals("Please select scheduler!", toast());
        // The reset makes the second, identical toast distinguishable from the first.
        ShadowToast.reset();
        list.get().onDelBut(null);
        assertEquals("Please select scheduler!", toast());
        list.get().onAddBut(null);
        GMSchedItemActivity f = Robolectric.buildActivity(GMSchedItemActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        Spinner type = f.findViewById(R.id.schedtype);
        // INVALID_POSITION clears the type, which is the first thing saveclick checks.
        type.setSelection(AdapterView.INVALID_POSITION);
        idle(100);
        f.saveclick(null);
        assertEquals("Please select scheduler type!", toast());
        type.setSelection(1);
        idle(100);
        f.saveclick(null);
        // Type 1 needs at least one weekday; with none picked, save refuses and the form stays
        // open.
        assertEquals("You don't select any day!", toast());
        assertFalse(f.isFinishing());
    }

    @Test
    public void nextEventShowsEarliestEnabledEntryAndFollowsChanges() {
        openList();
        list.get().onAddBut(null);
        form(2, 10, 0, "", 3);
        // Destroying the list returns to main, which then recomputes the next event.
        list.destroy();
        idle(1);
        // For an entry three days out at 10:00, the text is the formatted date, two spaces, then
        // 10:00:00.
        String third = "Next event : " + DateUtils.formatDate(DateUtils.addDays(DateUtils.getTodayDate(), 3)) + "  10:00:00";
        assertEquals(third, main.eventText.getText().toString());

        openList();
        list.get().onAddBut(null);
        // An earlier enabled entry, two days out, takes the place of the first one.
        form(2, 9, 0, "", 2);
        list.destroy();
        idle(1);
        assertEquals("Next event : " + DateUtils.formatDate(DateUtils.addDays(DateUtils.getTodayDate(), 2)) + "  09:00:00",
                main.eventText.getText().toString());

        openList();
        ((Switch) row(1).findViewById(R.id.siSwitch)).setChecked(false);
        list.destroy();
        idle(1);
        // With row 1, the two-day entry, switched off, the three-day entry is shown again.
        assertEquals(third, main.eventText.getText().toString());
    }

    @Test
    public void offerStaysUnpaidUntilAPurchaseIsGranted() {
        openList();
        GMSchedActivity s = list.get();
        // Without a subscription, the offer text is visible.
        assertEquals(View.VISIBLE, s.subText.getVisibility());
        boolean[] launched = {false};
        // Wraps the billing client to record the launch while still making the real call.
        app.getCache().billingClient = new BillingClient(app.getCache()) {
            @Override
            public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
                launched[0] = true;
                return super.launchBillingFlow(activity, params);
            }
        };
        idle(3000);
        s.subButton.performClick();
        assertTrue(launched[0]);
        assertEquals(View.VISIBLE, s.subButton.getVisibility());
        // Launching the flow grants nothing: the button stays, and hassub reads false even though
        // the default given here is true.
        assertFalse(prefs.getBoolean("hassub", true));

        // A purchased item reported through onPurchasesUpdated hides both offer views and stores
        // hassub.
        app.getCache().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase("monthsub3", "token", Purchase.PurchaseState.PURCHASED, false)));
        assertEquals(View.GONE, s.subButton.getVisibility());
        assertEquals(View.GONE, s.subText.getVisibility());
        // The default here is false, so only a stored true passes.
        assertTrue(prefs.getBoolean("hassub", false));
    }

    int column(String name, int id) {
        // The ID is bound as a parameter, while the column name is pasted into the SQL and must
        // come from the test itself.
        try (Cursor c = app.database.rawQuery("select " + name + " from scheduler where ID = ?", new String[]{Integer.toString(id)})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
