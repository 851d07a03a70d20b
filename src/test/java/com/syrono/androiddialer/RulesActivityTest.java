package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {
    private ActivityController<RulesActivity> controller;
    private RulesActivity screen;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(RulesActivity.class).setup();
        screen = controller.get();
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private List<String> rules() {
        return items(((ListView) screen.findViewById(android.R.id.list)).getAdapter());
    }

    private ListView addMenu() {
        screen.findViewById(R.id.add).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
    }

    /** Picks a choice from the add button's list; a pause or number is then typed into its prompt. */
    private void add(int choice, String value) {
        addMenu().performItemClick(null, choice, 0);
        if (value != null) {
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) prompt.findViewById(R.id.input_box)).setText(value);
            prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rulesSurviveLeavingAndReopeningAsOneSeparatedString() {
        open();
        add(0, "5");
        add(2, "1234");
        add(1, null);
        add(3, null);
        List<String> shown = rules();
        assertEquals(4, shown.size());
        controller.pause().stop().destroy();

        assertEquals(",,,|1234|;|p|", screen.getSharedPreferences("com.welrarel.dialer.pref", 0)
                .getString("voilloduorules", null));
        open();
        assertEquals(shown, rules());
    }

    @Test
    public void anEmptyOrTooLargeValueAddsNothing() {
        open();
        add(2, "");
        add(0, "99999999999");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, rules().size());
    }
}
