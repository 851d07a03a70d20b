/*
 * Shows the stored call log as a list and returns the chosen entry's number to the calling
 * activity under "log-data". Entries load on a lowest-priority background thread and reach the
 * adapter on the main thread through a Handler. The context menu deletes one entry or all entries
 * from both the database and the adapter. The options menu holds a single item that checks or
 * unchecks every entry, and its label is rebuilt each time the menu is prepared.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrono.calllog.CallLogAdapter;
import com.syrono.calllog.CallLogDatabase;

import java.util.List;

public class CallLogActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView callLogList;
	private CallLogAdapter callLogAdapter;
	private CallLogDatabase callLogDb;
	private String selectAllLabel = "Select all";
	private boolean menuEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.call_log_layout);
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		
		callLogList = findViewById(R.id.call_log_list);
		callLogList.setOnItemClickListener(this);
		callLogAdapter = new CallLogAdapter(this, 0, callLogList);
		callLogDb = new CallLogDatabase(this);
		TextView emptyText = new TextView(this);
		emptyText.setText("No Call Log Found");
		emptyText.setTextSize(18);
		emptyText.setGravity(Gravity.CENTER);
		// The text view is laid over the whole content, and the list shows it only while the
		// adapter is empty, for example before the background load finishes.
		addContentView(emptyText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		callLogList.setEmptyView(emptyText);
		callLogList.setAdapter(callLogAdapter);
		
		final Handler handler = new Handler();
		
		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				// A separate database object is used on the worker thread. The result is posted
				// back because the adapter may only be changed on the main thread.
				final List entries = new CallLogDatabase(
						CallLogActivity.this).getAllCalls();
				handler.post(new Runnable() {
					public void run() {
						callLogAdapter.addItems(entries);
					}
				});
			}
		}.start();

		registerForContextMenu(callLogList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The result carries only the tapped entry's number.
		data.putExtra("log-data", callLogAdapter.getItem(position).getNumber());
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}
	


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is consumed while menuEnabled is false, its default value.
		if (keyCode == KeyEvent.KEYCODE_MENU) {  
			if(menuEnabled){
				return super.onKeyUp(keyCode, event);
			}
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.call_log_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_delete:
            	// Checks the position against the current count before deleting. The database row
            	// is deleted by the entry's id, then the item is removed from the
            	// adapter.
            	if(callLogAdapter != null && callLogAdapter.getCount() > info.position){
    	    		callLogDb.deleteCall(callLogAdapter.getItem(info.position).getId());
    	    		callLogAdapter.remove(callLogAdapter.getItem(info.position));
    	    		callLogAdapter.notifyDataSetChanged();
            	}
                return true;
            case R.id.action_delete_all:
            	if(callLogAdapter != null){
                	// Deleting from index 0 until the count is zero works because each removal
                	// shifts the next entry into index 0.
                	while(callLogAdapter.getCount() > 0){
                		callLogDb.deleteCall(callLogAdapter.getItem(0).getId());
	    	    		callLogAdapter.remove(callLogAdapter.getItem(0));
                	}
    	    		callLogAdapter.notifyDataSetChanged();
            	}
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(selectAllLabel);
   		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if(callLogAdapter != null){
    		// The action is chosen by the current label, not by the adapter's state, and the label
    		// is then flipped.
    		if(selectAllLabel.equals("Select all")){
    	        callLogAdapter.setAllChecked(true);
    	        selectAllLabel = "Uncheck all";
    		} else {
    			callLogAdapter.setAllChecked(false);
    			selectAllLabel = "Select all";
    		}
    	}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt every time. Its label is "Uncheck all" only when every entry is
    	// checked, and also for an empty list, where the loop never runs and allChecked stays
    	// true.
    	menu.clear();
		if(callLogAdapter != null){
			boolean allChecked = true;
	        for(int i=0;i<callLogAdapter.getCount();i++){
	        	if(!callLogAdapter.getItem(i).isChecked()){
	        		allChecked = false;
	        		selectAllLabel = "Select all";
	        		break;
	        	}
	        }
	        if(allChecked){
	        	selectAllLabel = "Uncheck all";
	        }
		}
		menu.add(selectAllLabel);
		return super.onPrepareOptionsMenu(menu);
	}
}
