/*
 * Backs the extension's native context with a single "Show" function that puts a random arithmetic
 * question in an AlertDialog and reports the typed answer back to ActionScript as a status event.
 * GenerateEquation writes the expected result into mAnswer just before the dialog is built, and
 * the Answer button reads that field when tapped, so each Show call replaces the answer checked by
 * any dialog still open.
 */
package com.solderel.agegate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AgeGateContext extends FREContext 
{
	public static final String TAG = "AgeGateContext";
	
	/**
	 * Name-to-function table handed to the runtime by getFunctions; filled once in the
	 * constructor, so it holds only "Show".
	 */
	private HashMap<String, FREFunction> mFunctions = new HashMap<String, FREFunction>();
	private boolean mSuccess;
	/**
	 * Expected answer to the latest equation, always zero or more because GenerateEquation keeps
	 * the total from going negative.
	 */
	private int mAnswer;
	
	// Builds "( x * y ) +/- n" and stores its result in mAnswer
	private String GenerateEquation()
	{
		Random rand = new Random();
		String equationString = new String();
		String signString = new String();
		int x, y, sign, correct;
		
		// Both factors fall in 1..12, so the product ranges 1..144.
		x = rand.nextInt(12)+1;
		y = rand.nextInt(12)+1;
		
		// Offset in -10..9; zero becomes 3 so the equation always has a sign part.
		sign = rand.nextInt(20)-10;
		if (sign == 0)
		{
			sign = 3;
		}		
		
		correct = x*y + sign;
		
		// A negative total such as 2*3-10 = -4 flips the offset to +10, giving "( 2 x 3 ) + 10"
		// with answer 16.
		if (correct < 0)
		{
			sign = Math.abs(sign);
		}
		
		if (sign < 0)
		{
			signString = "- "+Math.abs(sign);
		}		
		if (sign>0)
		{
			signString = "+ "+sign;
		}		
		// Recomputed because the offset may have just been made positive.
		correct = x*y+sign;
		
		equationString = "( "+x+" x "+y+" ) "+signString;
		
		Log.d(TAG, TAG + "::GenerateEquation -> " + equationString + " = " + correct);
		
		mAnswer = correct;
		
		return equationString;
	}
	
	// Inherited methods
	@Override
	public void dispose()
	{
		Log.d(TAG, TAG + "::dispose()");
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d(TAG, TAG + "::getFunctions()");
		return mFunctions;
	}

	// Construction
	public AgeGateContext() 
	{ 
		//
		// Functions
		//
		
		// Show
		mFunctions.put("Show", new AgeGateFunction("Show")
		{
			@Override
			protected FREObject Call(FREContext aContext, FREObject[] aArgs) throws Exception
			{
				Log.d(TAG, AgeGateContext.TAG + "::Show");
				FREObject tResult = null;
				// Captured as final so both button listeners can reach the input method service.
				final Activity tActivity = aContext.getActivity();
				final AlertDialog.Builder alert = new AlertDialog.Builder(tActivity);
				
				alert.setTitle("Please answer");
				alert.setMessage(GenerateEquation());
				          
				// Set an EditText view to get user input
				final EditText input = new EditText(tActivity);
				
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			    input.setLayoutParams(lp);
			    
			    
				alert.setView(input);
				
				alert.setPositiveButton("Answer", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
				  	{
						Log.d(TAG, AgeGateContext.TAG + "::PositiveButton -> " + input.getText().toString());
						
						// The typed text must match the decimal form of the answer exactly, so
						// "014" or an empty field counts as Fail.
						if (Integer.toString(mAnswer).equals(input.getText().toString()))
						{
							AgeGateContext.this.dispatchStatusEventAsync("Success", "status");
						}
						else
						{
							AgeGateContext.this.dispatchStatusEventAsync("Fail", "status");
						}
						
						input.setFocusable(false);
						
						InputMethodManager imm = (InputMethodManager)tActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(),0);
				  	}
			    });

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
				  	{
						InputMethodManager imm = (InputMethodManager)tActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(),0);
						dialog.cancel();
				  	}
				});

				alert.show();
				
				Log.d(TAG, AgeGateContext.TAG + "::Show -> Exit");
				// Always null; the outcome reaches ActionScript only through the Success or Fail
				// status event.
				return tResult;
			}
		});
		
	}
}
