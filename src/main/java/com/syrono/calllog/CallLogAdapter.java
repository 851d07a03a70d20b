/*
 * Backs a call log ListView. Entries arrive through addItems, and each row is bound in getView
 * from a recycled view and its ViewHolder. Contact photos are fetched on a background thread into
 * photoCache. The adapter listens to its own list's scroll state: while scrolling, rows show the
 * default picture, and once scrolling stops the list is refreshed so visible rows pick up cached
 * photos.
 */
package com.syrono.calllog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Process;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrono.androiddialer.R;
import com.syrono.util.DialerUtils;
import com.welrarel.session.CallLogEntry;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter<CallLogEntry> implements
		OnScrollListener {

	private Context context;
	/**
	 * Base64 photo data keyed by call log entry id; only entries whose contact photo was found get
	 * a key. The photo threads write it while the UI thread reads it, so both lock it.
	 */
	private SparseArray<String> photoCache;
	/**
	 * Written by onScrollStateChanged; true during a touch scroll or fling, when getView skips the
	 * cache and shows the default photo.
	 */
	private boolean scrolling = false;
	/**
	 * Controls checkbox visibility in getView; changing it shows nothing until rows are bound
	 * again.
	 */
	private boolean selectionMode;

	public CallLogAdapter(Context context, int textViewResourceId,
			ListView listView) {
		// The adapter starts empty, and rows arrive through addItems. Setting this adapter as the
		// list's scroll listener replaces any listener already on the list.
		super(context, textViewResourceId);
		this.context = context;
		this.photoCache = new SparseArray<String>();
		listView.setOnScrollListener(this);
	}

	/**
	 * Treats the string as epoch milliseconds and formats the time of day in the default locale;
	 * any parse or format failure yields an empty string.
	 */
	private CharSequence formatTime(String date) {
		CharSequence formatedTime = "";
		DateFormat timeFormat = DateFormat.getTimeInstance();
		// time
		try {
			Date days = new Date(Long.parseLong(date));
			formatedTime = timeFormat.format(days);
		} catch (Exception e) {

		}
		return formatedTime;
	}

	private CharSequence formatDate(String date) {
		CharSequence formatedDate = "";
		DateFormat dateFormat = DateFormat.getDateInstance();

		try {
			Date days = new Date(Long.parseLong(date));
			formatedDate = dateFormat.format(days);
		} catch (Exception e) {
		}
		return formatedDate;
	}

	private CharSequence formatDuration(String duration) {
		CharSequence formatedDuration = "";
		long seconds = (long) (Long.parseLong(duration)/1000.0);

		long hours = 0;
		long rest = 0;
		long minutes = 0;
		long scnds = 0;
		DecimalFormat dFormat = new DecimalFormat("00");

		// Duration is in milliseconds and the cast truncates. For example, 3725000 ms is 3725 s,
		// which gives 1 hour, a rest of 125, 2 minutes and 5 seconds, so the text is "01 hrs 02
		// mins 05 secs".
		hours = (int) (seconds / 3600);
		rest = seconds - ((hours * 60) * 60);
		minutes = rest / 60;
		scnds = seconds % 60;

		if (hours > 0)
			formatedDuration = formatedDuration + dFormat.format(hours)
					+ " hrs ";
		if (minutes > 0)
			formatedDuration = formatedDuration + dFormat.format(minutes)
					+ " mins ";
		// Hours and minutes are left out when zero, but seconds always appear, and zero is written
		// "0 secs" rather than "00 secs", so 60000 ms gives "01 mins 0 secs".
		if (scnds == 0){
			formatedDuration = formatedDuration + "0 secs";
		}else{
			formatedDuration = formatedDuration + dFormat.format(scnds)
					+ " secs";
		}

		return formatedDuration;
	}

	/**
	 * Entries are added unchecked on the calling thread. The Handler binds to that thread's
	 * Looper, so this must be called from a thread that has one, normally the UI thread.
	 */
	public void addItems(final List<CallLogEntry> items) {
		for (int i = 0; i < items.size(); i++) {
			CallLogEntry entry = items.get(i);
			entry.setChecked(false);
			super.add(entry);
		}
		final Handler handler = new Handler();
		Thread thread = new Thread() {
			ContactPhoto photo;
			@Override
			public void run() {
				// Runs at lowest priority and walks the same list that was just added; only
				// lookups whose ContactPhoto comes back checked store a Base64 photo under the
				// entry id.
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				for (int i = 0; i < items.size(); i++) {
					CallLogEntry entry = items.get(i);
					photo = DialerUtils.loadContactInfo(entry.getNumber(), context, false);
					if(photo.isChecked()) {			
						synchronized (photoCache) {
							photoCache.append(entry.getId(), DialerUtils.encodeBitmap(photo.getPhoto()));
						}
					}
				}
				// One refresh after all lookups, posted back to the caller's thread so the rows
				// are rebound there with the cached photos.
				handler.post(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		};
		thread.start();
	}

	public void setSelectionMode(boolean enabled) {
		selectionMode = enabled;
	}

	/**
	 * Removing each item and inserting it again at its own index keeps the order; the final notify
	 * redraws all rows with the new checkbox state.
	 */
	public void setAllChecked(boolean checked) {
		for (int i = 0; i < getCount(); i++) {
			CallLogEntry item = getItem(i);
			item.setChecked(checked);
			remove(item);
			insert(item, i);
		}
		notifyDataSetChanged();
	}

	@Override
	protected void finalize() throws Throwable {		
		photoCache.clear();
		super.finalize();
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means there is no row to recycle: inflate one and keep its child views in a
		// ViewHolder tag, so later binds skip findViewById.
		if (view == null) {

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.call_log_list_item, null);

			holder = new ViewHolder();
			holder.nameView = view.findViewById(R.id.name);
			holder.numberView = view.findViewById(R.id.number);
			holder.durationView = view.findViewById(R.id.duration);
			holder.typeView = view.findViewById(R.id.type);
			holder.photoView = view.findViewById(R.id.img);
			holder.timerView = view.findViewById(R.id.timer);
			holder.checkBox = view.findViewById(R.id.check);
			holder.callTypeView = view.findViewById(R.id.callType);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		if(selectionMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		final CallLogEntry entry = getItem(position);

		// Going by the setters, durationView shows the time of day, typeView the date and
		// timerView the call length.
		holder.nameView.setText(entry.getName());
		holder.nameView.setSelected(true);
		holder.numberView.setText(entry.getNumber());
		holder.durationView.setText(formatTime(entry.getDateTime()));
		holder.timerView.setText(formatDuration(entry.getDuration()));
		holder.typeView.setText(formatDate(entry.getDateTime()));
		holder.checkBox.setChecked(entry.isChecked());

		final ViewHolder boundHolder = holder;
		// The listener is replaced on every bind, so a recycled row's checkbox writes to the entry
		// now shown, not one bound earlier.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				entry.setChecked(boundHolder.checkBox.isChecked());
			}
		});		
		
		// Any type other than incoming, outgoing or missed falls back to the outgoing icon.
		if (entry.getType() == CallLogEntry.TYPE_INCOMING) {
			holder.callTypeView.setBackgroundResource(R.drawable.in_ico);
		} else if (entry.getType() == CallLogEntry.TYPE_OUTGOING){
			holder.callTypeView.setBackgroundResource(R.drawable.out_ico);
		} else if (entry.getType() == CallLogEntry.TYPE_MISSED) {
			holder.callTypeView.setBackgroundResource(R.drawable.miss_in_ico);
		} else {
			holder.callTypeView.setBackgroundResource(R.drawable.out_ico);
		}

		if (!scrolling) {
			try {
				String photoData;
				// Only the lookup runs under the lock, and decoding happens outside it; any
				// exception leaves the row's previous image in place.
				synchronized (photoCache) {
					photoData = photoCache.get(entry.getId());
				}
				if (photoData != null) {
					holder.photoView.setImageBitmap(DialerUtils.decodeBitmap(photoData));
				} else {
					holder.photoView.setImageBitmap(BitmapFactory
							.decodeResource(context
									.getResources(),
									R.drawable.default_contact));
				}
			} catch (Exception ex) {
			}
		} else {
			holder.photoView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.default_contact));
		}
		return view;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// When scrolling stops, rebinding the visible rows lets them show the photos that were
		// skipped while scrolling.
		case OnScrollListener.SCROLL_STATE_IDLE:
			scrolling = false;
			notifyDataSetChanged();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			scrolling = true;
			break;
		}
	}

	private class ViewHolder {
		TextView nameView;
		TextView numberView;
		TextView typeView;
		TextView durationView;
		TextView timerView;
		ImageView photoView;
		CheckBox checkBox;
		ImageView callTypeView;
	}

}
