/*
 * Bare activity that only logs its creation and any activity result it receives, passing both on
 * to the base class first.
 */
package com.solderel.agegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AgeGateActivity extends Activity 
{
	public static final String TAG = "AgeGateActivity";
	
	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		Log.d(TAG, "onCreate(" + aSavedInstanceState + ")");
	}
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		super.onActivityResult(aRequestCode, aResultCode, aData);
		Log.d(TAG, "onActivityResult(" + aRequestCode + ", " + aResultCode + ", " + aData + ")");
	}
}
