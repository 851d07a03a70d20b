/*
 * Shows stored call log entries in a list, filtered by call type through a spinner, and hands a
 * tapped entry's number back to the calling activity. A long press turns on a selection mode in
 * which the adapter can check entries, a delete button removes them from both the database and the
 * list, and back leaves the mode. The inSelectionMode flag is shared by the back, long-press and
 * menu-key handlers, while selectAllLabel links onPrepareOptionsMenu, which derives it from the
 * entries' checked state, to onOptionsItemSelected, which reads it to choose whether to check or
 * uncheck everything.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrono.calllog.CallLogAdapter;
import com.syrono.calllog.CallLogDatabase;
import com.welrarel.session.CallLogEntry;

public class  CallLogActivity2 extends Activity implements OnClickListener, OnItemClickListener, OnItemLongClickListener, OnItemSelectedListener {
    private ListView callLogList;
    private CallLogAdapter callLogAdapter;
    private CallLogDatabase callLogStore;
    private ImageButton deleteButton;
    /**
     * True from a long press until back is pressed; it decides whether back finishes the activity
     * and whether the menu key is passed on.
     */
    private boolean inSelectionMode;
    /**
     * Text of the only menu item; onOptionsItemSelected compares it to the literal "Select all",
     * so both literals must stay identical everywhere they are set.
     */
    private String selectAllLabel = "Select all";
    private Spinner callTypeSpinner;

    @Override
    public void onBackPressed() {
        // While selecting, back only hides the delete button and leaves the mode; a later back
        // finishes the activity with the exit animation.
        if (callLogAdapter != null && inSelectionMode) {
            deleteButton.setVisibility(View.INVISIBLE);
            inSelectionMode = false;
            callLogAdapter.setSelectionMode(false);
            callLogAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == deleteButton) {
            if (callLogAdapter != null) {
                // Each checked entry is deleted by id from the database and removed from the
                // adapter. Example: A and B checked, then C; at i=0 A is removed and B moves to
                // index 0, so the decrement makes the loop test index 0 again.
                for (int i = 0; i < callLogAdapter.getCount(); i++) {
                    CallLogEntry item = callLogAdapter.getItem(i);
                    if (item.isChecked()) {
                        callLogStore.deleteCall(item.getId());
                        callLogAdapter.remove(item);
                        // the next entry shifted into this position
                        i--;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.call_log_layout2);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        callLogList = findViewById(R.id.call_log_list);
        callLogList.setOnItemClickListener(this);
        callLogAdapter = new CallLogAdapter(this, 0, callLogList);

        callLogList.setOnItemLongClickListener(this);
        deleteButton = findViewById(R.id.delete);
        callTypeSpinner = findViewById(R.id.call_type);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                R.array.call_type, android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        callTypeSpinner.setAdapter(typeAdapter);
        callTypeSpinner.setOnItemSelectedListener(this);
        callLogStore = new CallLogDatabase(this);
        TextView textView = new TextView(this);
        textView.setText("No Call Log Found");
        textView.setTextSize(18.0f);

        textView.setGravity(Gravity.CENTER);

        // The message is added over the layout and set as the list's empty view, so it appears
        // only while the adapter holds no entries.
        addContentView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        callLogList.setEmptyView(textView);
        callLogList.setAdapter(callLogAdapter);
        deleteButton.setOnClickListener(this);
        // The first load uses type 1, the same code the "All" spinner label picks.
        callLogAdapter.addItems(new CallLogDatabase(this).getCallsByType(1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(this.selectAllLabel);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent();
        // The tapped entry's number goes back under the key "log-data" with RESULT_OK, so only a
        // caller that started this activity for a result receives it.
        intent.putExtra("log-data", callLogAdapter.getItem(position).getNumber());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Any row's long press enters selection mode; returning true consumes the gesture.
        if (callLogAdapter != null) {
            deleteButton.setVisibility(View.VISIBLE);
            callLogAdapter.setSelectionMode(true);
            inSelectionMode = true;
            callLogAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (callTypeSpinner.getSelectedItem() != null) {
            String typeLabel = String.valueOf(callTypeSpinner.getSelectedItem());
            // The label prefix picks the type code: "All" is 1, "Voip" is 2, "Regular" is 3. A
            // label matching none leaves the list as it is, and each branch clears first so
            // results do not pile up.
            if (typeLabel.startsWith("All")) {
                callLogAdapter.clear();
                callLogAdapter.addItems(new CallLogDatabase(this).getCallsByType(1));
                callLogAdapter.notifyDataSetChanged();
            } else if (typeLabel.startsWith("Voip")) {
                callLogAdapter.clear();
                callLogAdapter.addItems(new CallLogDatabase(this).getCallsByType(2));
                callLogAdapter.notifyDataSetChanged();
            } else if (typeLabel.startsWith("Regular")) {
                callLogAdapter.clear();
                callLogAdapter.addItems(new CallLogDatabase(this).getCallsByType(3));
                callLogAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // the menu key is swallowed unless entries are being selected
            return !inSelectionMode ? true : super.onKeyUp(keyCode, keyEvent);
        } else {
            return super.onKeyUp(keyCode, keyEvent);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (callLogAdapter != null) {
            // The label reflects the checked state computed in onPrepareOptionsMenu, so choosing
            // the item checks all entries unless all are already checked.
            if (selectAllLabel.equals("Select all")) {
                callLogAdapter.setAllChecked(true);
                selectAllLabel = "Uncheck all";
            } else {
                callLogAdapter.setAllChecked(false);
                selectAllLabel = "Select all";
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown. The scan stops at the first unchecked entry;
        // with no entries isChecked stays true, so the label becomes "Uncheck all".
        menu.clear();
        if (callLogAdapter != null) {
            boolean isChecked = true;
            for (int i = 0; i < callLogAdapter.getCount(); i++) {
                if (!callLogAdapter.getItem(i).isChecked()) {
                    isChecked = false;
                    selectAllLabel = "Select all";
                    break;
                }
            }
            if (isChecked) {
                selectAllLabel = "Uncheck all";
            }
        }
        menu.add(this.selectAllLabel);
        return super.onPrepareOptionsMenu(menu);
    }
}
