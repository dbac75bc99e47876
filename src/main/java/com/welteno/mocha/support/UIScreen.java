package com.welteno.mocha.support;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import com.welteno.mocha.NSObject;

public class UIScreen extends NSObject {
    private static UIScreen mainScreen = null;
	/**
     * UIScreen* mainScreen
     * 
     * The main screen, created on first use.
     */
    public static UIScreen mainScreen() {
        // Created on the first call and reused afterwards.
        if( mainScreen == null ) {
            mainScreen = new UIScreen();
        }
        
        return mainScreen;
    }

	/**
	 * CGRect applicationFrame
     * 
     * The bounds of the default display.
     */
	@SuppressWarnings("deprecation")
	public Rect applicationFrame() {
		// Needs Support.getContext() to be available. The origin is always 0,0, and the width and
		// height are read from the default display on every call.
		WindowManager wm = (WindowManager)Support.getContext().getSystemService(Context.WINDOW_SERVICE);
		return new Rect( 0, 0, wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight() );
	}
}
