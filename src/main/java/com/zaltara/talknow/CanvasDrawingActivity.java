/*
 * Shows a white view on which finger strokes are drawn as black, 8 pixel, anti-aliased lines.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A screen to draw on with a finger.
 */
public class CanvasDrawingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new DrawingView(this));
	}

	/**
	 * Each stroke follows the touch from where the finger goes down.
	 */
	public static class DrawingView extends View {
		/**
		 * All strokes collect in this one path, which is never reset, so each redraw paints every
		 * stroke made so far.
		 */
		final Path mPath = new Path();
		private final Paint mPaint = new Paint();

		public DrawingView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(8);
			mPaint.setAntiAlias(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Starting a new subpath keeps a stroke from joining the end of the previous one.
				mPath.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				mPath.lineTo(event.getX(), event.getY());
				break;
			default:
				// Other actions, such as cancel or extra pointers, are not consumed and cause no
				// redraw.
				return false;
			}
			invalidate();
			return true;
		}
	}
}
