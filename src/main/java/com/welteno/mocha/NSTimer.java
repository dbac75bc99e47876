/*
 * Invokes a Selector on a target after a delay given in seconds, optionally repeating, on the main
 * thread's looper. The constructor schedules the first run right away. Each run calls the selector
 * with the timer as its argument unless paused, then posts itself again while repeats is true.
 */
package com.welteno.mocha;

import android.os.Handler;
import android.os.Looper;

import com.welteno.mocha.support.Selector;

public class NSTimer implements Runnable {

	public static NSTimer scheduledTimerWithTimeIntervalTargetSelectorUserInfoAndRepeats(
		double time,
		Object target,
		Selector selector,
		Object userInfo,
		boolean repeats) {
		
		return new NSTimer(time, target, selector, userInfo, repeats);
	}
	
	private final double intervalS;
	private final Object target;
	private final Selector selector;
	private final Handler handler;
	private boolean repeats;
	private boolean paused;

	public NSTimer(
		double time,
		Object target, 
		Selector selector, 
		Object userInfo, 
		boolean repeats) {
		
		super();

		this.intervalS = time;
		this.target = target;
		this.selector = selector;
		this.repeats = repeats;

		// Bound to the main looper, so callbacks run on the main thread whichever thread creates
		// the timer.
		this.handler = new Handler(Looper.getMainLooper());
		
		schedule();
	}
	
	@Override
	public void run() {
		
		// A paused timer keeps rescheduling but skips the call, so resume takes effect at the next
		// tick.
		if (!paused) {
			selector.invokeWithOptionalParametersWithError(null, target, this);
		}
		
		if (repeats) {
			schedule();
		}
	}
	
	/**
	 * 0.25 seconds becomes 250 ms. The cast truncates, so 0.0004 seconds becomes 0.
	 */
	private void schedule() {
		
		// Interval is in seconds, postDelayed expects milliseconds
		handler.postDelayed(this, (long) (intervalS * 1000.0));
	}
	
	/**
	 * Clearing repeats keeps a run already in progress from posting again, and removeCallbacks
	 * drops the one still pending.
	 */
	public void invalidate() {
		repeats = false;
		handler.removeCallbacks(this);
	}
	
	public void pause() {
		this.paused = true;
	}
	
	public void resume() {
		this.paused = false;
	}
}
