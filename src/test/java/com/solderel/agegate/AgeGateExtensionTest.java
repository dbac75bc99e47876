/*
 * Shows the age gate dialog through the Host and answers its arithmetic question by parsing the
 * message. It checks the events for a right answer, a wrong answer and a cancel.
 */
package com.solderel.agegate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgeGateExtensionTest
{
	private Host mHost;

	private AlertDialog show()
	{
		// A new Host for each dialog starts with an empty event list, so each assertion sees one
		// answer's event.
		mHost = new Host(new AgeGateExtension(), "");
		mHost.call("Show");
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	private int answerOf(AlertDialog aDialog)
	{
		// The message has the form "( a x b ) +/- c"; for example, "( 3 x 4 ) - 5" gives 12 - 5 =
		// 7.
		Matcher m = Pattern.compile("\\( (\\d+) x (\\d+) \\) ([+-]) (\\d+)").matcher(shadowOf(aDialog).getMessage());
		assertTrue(m.matches());
		int tOffset = Integer.parseInt(m.group(4));
		return Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)) + (m.group(3).equals("+") ? tOffset : -tOffset);
	}

	private void answer(AlertDialog aDialog, String aText)
	{
		((EditText)shadowOf(aDialog).getView()).setText(aText);
		aDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's work finish before the events are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rightAnswerSucceedsWrongOneFails()
	{
		AlertDialog tDialog = show();
		int tAnswer = answerOf(tDialog);
		assertTrue(tAnswer >= 0);
		answer(tDialog, Integer.toString(tAnswer));
		assertEquals("[Success/status]", mHost.mEvents.toString());

		tDialog = show();
		// One more than the right answer is always wrong.
		answer(tDialog, Integer.toString(answerOf(tDialog) + 1));
		assertEquals("[Fail/status]", mHost.mEvents.toString());
	}

	@Test
	public void cancelSendsNothing()
	{
		AlertDialog tDialog = show();
		tDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!tDialog.isShowing());
		assertEquals("[]", mHost.mEvents.toString());
	}
}
