package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrono.calllog.CallLogDatabase;
import com.welrarel.session.CallLogEntry;

import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivity2Test {
    private static final long DATE = 1700000000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CallLogActivity2> controller;
    private CallLogActivity2 screen;
    private ListView list;

    @Before
    public void setUp() {
        FakeContacts.install();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** What the call screen stores when a call ends. */
    static void logCall(String name, String number, int type, String duration, int category) {
        CallLogEntry entry = new CallLogEntry();
        entry.setName(name);
        entry.setNumber(number);
        entry.setType(type);
        entry.setNumberType("-1");
        entry.setDuration(duration);
        entry.setDateTime(Long.toString(DATE));
        new CallLogDatabase(RuntimeEnvironment.getApplication()).insertCallByType(entry, category);
    }

    private void open() {
        controller = Robolectric.buildActivity(CallLogActivity2.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.call_log_list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String number(int position) {
        return ((CallLogEntry) list.getAdapter().getItem(position)).getNumber();
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTheNewestTwentyFirstOrNoCallLogFound() {
        open();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("No Call Log Found", ((TextView) list.getEmptyView()).getText().toString());
        controller.pause().stop().destroy();

        for (int i = 1; i <= 22; i++) {
            logCall("Unknown", "555" + i, CallLogEntry.TYPE_OUTGOING, "1000", 2);
        }
        CallLogDatabase database = new CallLogDatabase(app);
        database.onUpgrade(database.getWritableDatabase(), 1, 2); // a later schema version keeps the log
        open();
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("55522", number(0));
        assertEquals("5553", number(19));
        assertEquals(20, new CallLogDatabase(app).getAllCalls().size());
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
    }

    @Test
    public void spinnerFiltersAllVoipAndRegular() {
        logCall("Unknown", "111", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        logCall("Unknown", "222", CallLogEntry.TYPE_OUTGOING, "1000", 3);
        open();
        Spinner spinner = screen.findViewById(R.id.call_type);
        String[] expected = {"222", "111", "222"};
        int[] counts = {2, 1, 1};
        for (int position : new int[]{1, 2, 0}) {
            spinner.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(spinner.getSelectedItem().toString(), counts[position], list.getAdapter().getCount());
            assertEquals(expected[position], number(0));
        }
    }

    @Test
    public void longPressSelectsAndDeleteRemovesCheckedEntriesFromListAndDatabase() {
        logCall("Unknown", "111", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        logCall("Unknown", "222", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        logCall("Unknown", "333", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        open();
        View delete = screen.findViewById(R.id.delete);
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 0));
        assertEquals(View.VISIBLE, delete.getVisibility());
        for (int position : new int[]{0, 2}) {
            CheckBox check = row(position).findViewById(R.id.check);
            assertEquals(View.VISIBLE, check.getVisibility());
            check.performClick();
        }
        delete.performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("222", number(0));
        assertEquals(1, new CallLogDatabase(app).getAllCalls().size());
        assertEquals("222", new CallLogDatabase(app).getAllCalls().get(0).getNumber());

        screen.onBackPressed();
        assertFalse("Back leaves selection mode first", screen.isFinishing());
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.check).getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapReturnsTheEntrysNumber() {
        logCall("Unknown", "111", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        logCall("Unknown", "222", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        open();
        list.performItemClick(row(1), 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("111", shadowOf(screen).getResultIntent().getStringExtra("log-data"));
        assertTrue(screen.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNameNumberTimeDateDurationAndCallType() {
        logCall("Alice", "111", CallLogEntry.TYPE_INCOMING, "0", 2);
        logCall("Bob", "222", CallLogEntry.TYPE_OUTGOING, "65000", 2);
        logCall("Carol", "333", CallLogEntry.TYPE_MISSED, "3725000", 2);
        open();
        View row = row(0);
        assertEquals("Carol", text(row, R.id.name));
        assertEquals("333", text(row, R.id.number));
        assertEquals(DateFormat.getTimeInstance().format(new Date(DATE)), text(row, R.id.duration));
        assertEquals(DateFormat.getDateInstance().format(new Date(DATE)), text(row, R.id.type));
        assertEquals("01 hrs 02 mins 05 secs", text(row, R.id.timer));
        assertEquals("01 mins 05 secs", text(row(1), R.id.timer));
        assertEquals("0 secs", text(row(2), R.id.timer));
        int[] icons = {R.drawable.miss_in_ico, R.drawable.out_ico, R.drawable.in_ico};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(row(i).findViewById(R.id.callType).getBackground()).getCreatedFromResId());
        }
    }
}
