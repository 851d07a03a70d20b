package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrono.calllog.CallLogDatabase;
import com.welrarel.session.CallLogEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {
    private ActivityController<CallLogActivity> controller;
    private CallLogActivity screen;
    private ListView list;

    @Before
    public void setUp() throws InterruptedException {
        FakeContacts.install();
        CallLogActivity2Test.logCall("Unknown", "111", CallLogEntry.TYPE_OUTGOING, "1000", 2);
        CallLogActivity2Test.logCall("Unknown", "222", CallLogEntry.TYPE_MISSED, "0", 2);
        CallLogActivity2Test.logCall("Unknown", "333", CallLogEntry.TYPE_INCOMING, "1000", 2);
        controller = Robolectric.buildActivity(CallLogActivity.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.call_log_list);
        // the log loads on a background thread and reaches the list through the main looper
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private CallLogEntry entry(int position) {
        return (CallLogEntry) list.getAdapter().getItem(position);
    }

    @Test
    public void listsNewestFirstAndTapReturnsTheNumber() {
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("333", entry(0).getNumber());
        list.performItemClick(null, 1, 0);
        assertEquals("222", shadowOf(screen).getResultIntent().getStringExtra("log-data"));
        assertTrue(screen.isFinishing());
    }

    private void contextItem(int id, int position) {
        screen.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    @Test
    public void contextMenuDeleteAndDeleteAllRemoveRowsFromTheDatabase() {
        contextItem(R.id.action_delete, 1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("111", entry(1).getNumber());
        assertEquals(2, new CallLogDatabase(screen).getAllCalls().size());
        assertEquals("111", new CallLogDatabase(screen).getAllCalls().get(1).getNumber());

        contextItem(R.id.action_delete_all, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new CallLogDatabase(screen).getAllCalls().size());
    }

    private MenuItem openMenu(String title) {
        Menu menu = new RoboMenu(screen);
        screen.onPrepareOptionsMenu(menu);
        assertEquals(title, menu.getItem(0).getTitle().toString());
        return menu.getItem(0);
    }

    @Test
    public void optionsMenuSelectsAllThenUnchecksAll() {
        screen.onOptionsItemSelected(openMenu("Select all"));
        for (int i = 0; i < 3; i++) {
            assertTrue(entry(i).isChecked());
        }
        screen.onOptionsItemSelected(openMenu("Uncheck all"));
        for (int i = 0; i < 3; i++) {
            assertFalse(entry(i).isChecked());
        }
        openMenu("Select all");
    }
}
