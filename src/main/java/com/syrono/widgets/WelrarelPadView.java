package com.syrono.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The incoming-call pad: a handle in the centre, the answer target on the right and the reject
 * target on the left. Dragging the handle onto a target and letting go reports it: target 0
 * (right) answers, target 2 (left) rejects. Drawn with Canvas only.
 */
public class WelrarelPadView extends View {

	public interface PadTriggerListener {
		void onTrigger(View v, int target);

		void onGrabbed(View v, int handle);

		void onReleased(View v, int handle);

		void onGrabbedStateChange(View v, int handle);

		void onAnimationFinished();
	}

	private static final long PING_MS = 600;
	private PadTriggerListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int points = 8;
	private boolean grabbed;
	private float handleX;
	private float handleY;
	private long pingStart;

	public WelrarelPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTriggerListener(PadTriggerListener listener) {
		this.listener = listener;
	}

	// the number of dots drawn on the track to each target
	public void setPointsMultiplier(int points) {
		this.points = points;
		invalidate();
	}

	// Puts the handle back in the centre.
	public void reset(boolean animate) {
		grabbed = false;
		handleX = getWidth() / 2f;
		handleY = getHeight() / 2f;
		invalidate();
	}

	// Starts a short ring that grows around the handle.
	public void ping() {
		pingStart = SystemClock.uptimeMillis();
		invalidate();
	}

	private float handleRadius() {
		return Math.min(getWidth(), getHeight()) / 6f;
	}

	// distance from the centre to each target
	private float targetDistance() {
		return getWidth() / 2f - handleRadius();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			grabbed = Math.hypot(event.getX() - cx, event.getY() - cy) <= 2 * handleRadius();
			if (grabbed && listener != null) {
				listener.onGrabbed(this, 0);
				listener.onGrabbedStateChange(this, 1);
			}
			return grabbed;
		case MotionEvent.ACTION_MOVE:
			handleX = event.getX();
			handleY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = event.getX() - cx;
			float dy = event.getY() - cy;
			// A release past 3/4 of the way to a side target, mostly sideways, picks it.
			int target = -1;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > Math.abs(dy)
					&& Math.abs(dx) >= 0.75f * targetDistance()) {
				target = dx > 0 ? 0 : 2;
			}
			reset(false);
			if (listener != null) {
				listener.onGrabbedStateChange(this, 0);
				listener.onReleased(this, 0);
				if (target >= 0) {
					listener.onTrigger(this, target);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = handleRadius();
		float d = targetDistance();
		if (r <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		for (int i = 1; i < points; i++) {
			canvas.drawCircle(cx + d * i / points, cy, r / 10, paint);
			canvas.drawCircle(cx - d * i / points, cy, r / 10, paint);
		}
		paint.setTextSize(r / 2);
		paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
		canvas.drawCircle(cx + d, cy, r, paint);
		paint.setColor(Color.rgb(0xC6, 0x28, 0x28));
		canvas.drawCircle(cx - d, cy, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText("Answer", cx + d, cy + r / 6, paint);
		canvas.drawText("Reject", cx - d, cy + r / 6, paint);

		long pinged = SystemClock.uptimeMillis() - pingStart;
		if (pinged < PING_MS) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
			canvas.drawCircle(cx, cy, r * (1 + pinged / (float) PING_MS), paint);
			postInvalidateOnAnimation();
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		canvas.drawCircle(handleX, handleY, r * 0.8f, paint);
	}
}
