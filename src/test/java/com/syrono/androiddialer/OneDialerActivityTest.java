package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.model.PeerInfo;
import com.welrarel.network.BroadcastActions;
import com.welrarel.sip.CallSession.CallState;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OneDialerActivityTest {
    private ActivityController<OneDialerActivity> controller;
    private OneDialerActivity dialer;
    private EditText field;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(OneDialerActivity.class).setup();
        dialer = controller.get();
        field = dialer.findViewById(R.id.dialer_number_field);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void press(int id) {
        dialer.findViewById(id).performClick();
    }

    private void type(String number) {
        field.setText(number);
        field.setSelection(number.length());
    }

    @Test
    public void keysInsertAtTheCursorAndLongPressZeroInsertsPlus() {
        for (char digit : "1234567890".toCharArray()) {
            press(dialer.getResources().getIdentifier("dialer_button_" + digit, "id", dialer.getPackageName()));
        }
        assertEquals("1234567890", field.getText().toString());
        field.setSelection(1);
        press(R.id.dialer_button_asterisk);
        press(R.id.dialer_button_hash);
        dialer.findViewById(R.id.dialer_button_0).performLongClick();
        assertEquals("1*#+234567890", field.getText().toString());
    }

    @Test
    public void deleteRemovesTheCharacterBeforeTheCursorAndLongPressClears() {
        type("1234");
        field.setSelection(2);
        press(R.id.dialer_button_delete);
        assertEquals("134", field.getText().toString());
        assertEquals(1, field.getSelectionStart());
        field.setSelection(0);
        press(R.id.dialer_button_delete);
        assertEquals("134", field.getText().toString());
        dialer.findViewById(R.id.dialer_button_delete).performLongClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void pickedContactFillsTheFieldWithoutDashesPlusesAndSpaces() {
        FakeContacts.install();
        press(R.id.dialer_button_add);
        ShadowActivity.IntentForResult pick = shadowOf(dialer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(dialer).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("15550100", field.getText().toString());
        assertTrue(FakeContacts.last.isClosed());
    }

    @Test
    public void aTappedSuggestionFillsTheFieldWithItsFirstLine() {
        ListView suggestions = new ListView(dialer);
        suggestions.setAdapter(new ArrayAdapter<String>(dialer, android.R.layout.simple_list_item_1,
                new String[]{"+44 20-1\nHome"}));
        suggestions.setOnItemClickListener(new DialPadController(dialer, null));
        suggestions.performItemClick(null, 0, 0);
        assertEquals("44201", field.getText().toString());
    }

    @Test
    public void failedContactLookupWarns() {
        // no contacts provider answers
        press(R.id.dialer_button_add);
        shadowOf(dialer).receiveResult(shadowOf(dialer).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("No number found for selected contact",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void callButtonOpensTheCallScreenWithTheNumber() {
        press(R.id.dialer_call_button);
        assertNull("an empty field places no call", shadowOf(dialer).getNextStartedActivity());
        type("5551234");
        press(R.id.dialer_call_button);
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(CallDialog3.class.getName(), call.getComponent().getClassName());
        assertEquals("5551234", call.getStringExtra("dial-number"));
        assertFalse(call.hasExtra("incomming-call"));
    }

    private Intent choose(String title) {
        Menu menu = new RoboMenu(dialer);
        dialer.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                assertTrue(dialer.onOptionsItemSelected(menu.getItem(i)));
            }
        }
        return shadowOf(dialer).getNextStartedActivity();
    }

    @Test
    public void menuOpensEachScreenAndAPickedCallLogEntryFillsTheField() {
        assertEquals(AboutActivity.class.getName(), choose("About").getComponent().getClassName());
        assertEquals(AccountPreference.class.getName(), choose("Account").getComponent().getClassName());
        assertEquals(AccountPreferenceAdvance.class.getName(), choose("Advanced").getComponent().getClassName());
        Intent log = choose("Call log");
        assertEquals(CallLogActivity2.class.getName(), log.getComponent().getClassName());
        shadowOf(dialer).receiveResult(log, Activity.RESULT_OK, new Intent().putExtra("log-data", "5550100"));
        assertEquals("5550100", field.getText().toString());
    }

    @Test
    public void changedSettingsMakeTheServiceSignInAgain() {
        shadowOf(dialer).receiveResult(choose("Advanced"), Activity.RESULT_OK,
                new Intent().putExtra(AccountPreference.CHANGED_EXTRA, false));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        shadowOf(dialer).receiveResult(choose("Account"), Activity.RESULT_OK,
                new Intent().putExtra(AccountPreference.CHANGED_EXTRA, true));
        assertEquals(BroadcastActions.credentialChangedAction,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    private static void post(CallState state, int code, String host, String tag) {
        PeerInfo info = new PeerInfo();
        info.state = state;
        info.code = code;
        info.message = host;
        info.balance = tag;
        EventBus.getDefault().post(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        return ((TextView) dialer.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceEventsAppearOnTheDialerWhileItIsShown() {
        post(CallState.STATE_REGISTERED, 0, "", null);
        assertEquals("Registered", shown(R.id.dialer_status));
        post(CallState.STATE_FORBIDDEN, 403, "", null);
        assertEquals("Forbidden (403)", shown(R.id.dialer_status));
        post(CallState.STATE_SIP_ERROR, 0, "404 Not Found", null);
        assertEquals("404 Not Found", shown(R.id.dialer_message));
        post(CallState.STATE_AUTH_ERROR, 0, "Unknown account", null);
        assertEquals("Unknown account", shown(R.id.dialer_message));
        post(CallState.STATE_AUTH_ERROR, -1, "", null);
        assertEquals("", shown(R.id.dialer_message));
        post(null, 0, null, "12.50");
        assertEquals("12.50", shown(R.id.dialer_balance));
        post(CallState.STATE_INCOMING, 0, null, null);
        assertEquals("Forbidden (403)", shown(R.id.dialer_status));

        controller.pause();
        post(null, 0, null, "3.00");
        assertEquals("12.50", shown(R.id.dialer_balance));
        controller.resume();
    }
}
