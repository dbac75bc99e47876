package com.welteno.mocha;

import android.os.Handler;
import android.os.Looper;

import com.welteno.mocha.support.Selector;

public class NSThread extends NSObject {

	public static boolean isMainThread() {
		// A thread without a Looper gets null here and so counts as not main.
		return (Looper.myLooper() == Looper.getMainLooper());
	}
	
	public static void detachNewThreadSelectorToTargetWithObject(final Selector selector, final Object target, final Object object) {

		// Runs the selector on a new thread with its own Looper. The quit is posted after the
		// selector returns, so messages it queued earlier still run first.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Prepare a Looper for this thread
				Looper.prepare();

				selector.invokeWithOptionalParametersWithError(null, target, object);
				
				// We are done, and now we will have the Handler stop
				// listening to the queue
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						Looper.myLooper().quit();
					}
				});

				// Now, execute the messages in the queue
				Looper.loop();
			}
		}).start();
	}
}
