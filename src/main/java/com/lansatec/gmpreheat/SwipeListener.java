/*
 * Turns fling gestures on a view into swipe callbacks. onTouch feeds events to a GestureDetector
 * whose handler picks the dominant axis and calls onSwipeLeft, onSwipeRight, onSwipeUp or
 * onSwipeDown.
 */
package com.lansatec.gmpreheat;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener
{
	public final GestureDetector gestureDetector;
	
	private final class GestureHandler extends GestureDetector.SimpleOnGestureListener 
	{
		private static final int SWIPE_DISTANCE_THRESHOLD = 100; 
		private static final int SWIPE_VELOCITY_THRESHOLD = 200;
		/**
		 * Returning true makes onTouch consume ACTION_DOWN, so the view keeps receiving the move
		 * and up events that a fling is built from.
		 */
		public boolean onDown(MotionEvent e) 
		{
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			boolean result = false;
			try
			{
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger displacement picks the axis, and ties go vertical. For example, dx
				// 150 px, dy 40 px and velocityX 300 exceed the 100 and 200 thresholds and call
				// onSwipeRight.
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffX > 0)
						{
							onSwipeRight();
						} else
						{
							onSwipeLeft();
						}
					}
				} else
				{
					if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffY > 0)
						{
							onSwipeDown();
						} else
						{
							onSwipeUp();
						}
					}
				}
				result = true;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return result;
		}
	}
	public SwipeListener(Context ctx)
	{
		gestureDetector = new GestureDetector(ctx, new GestureHandler ());
	}
	public boolean onTouch(View v, MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}
	public void onSwipeRight()
	{
		throw null;
	}
	public void onSwipeLeft()
	{
		throw null;
	}
	public void onSwipeUp()
	{
		throw null;
	}
	public void onSwipeDown()
	{
		throw null;
	}
}
