package com.syrono.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * The in-call DTMF keypad: twelve keys built in code, in four rows of three.
 */
public class Dialpad extends TableLayout implements View.OnClickListener {

	public interface DialKeyListener {
		/**
		 * key is the key's character; event is its RFC 4733 event: 0-9, '*' = 10, '#' = 11.
		 */
		void onDialKey(int key, int event);
	}

	private static final String KEYS = "123456789*0#";
	private DialKeyListener listener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStretchAllColumns(true);
		for (int row = 0; row < 4; row++) {
			TableRow tableRow = new TableRow(context);
			for (int col = 0; col < 3; col++) {
				Button key = new Button(context);
				key.setText(String.valueOf(KEYS.charAt(row * 3 + col)));
				key.setOnClickListener(this);
				tableRow.addView(key);
			}
			addView(tableRow);
		}
	}

	public void setOnDialKeyListener(DialKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		char key = ((Button) v).getText().charAt(0);
		int event = key == '*' ? 10 : key == '#' ? 11 : key - '0';
		if (listener != null) {
			listener.onDialKey(key, event);
		}
	}
}
