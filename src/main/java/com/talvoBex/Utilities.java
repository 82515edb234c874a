package com.talvoBex;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Helpers shared by the screens: the text dialogs and the sliding of a section open and closed.
 */
public class Utilities {
	private static final int SLIDE_MILLIS = 300;

	/**
	 * Shows the text in a dialog that the user closes with OK.
	 */
	public static void buildAlert(Context context, CharSequence text) {
		new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Slides the view open from its top edge. Unless colour is -1, the row holding the view is
	 * highlighted with that colour, as toggle_notes does by hand for a task without notes.
	 */
	public static void slide_down(Context context, View view, int colour) {
		if (colour != -1 && view.getParent() instanceof View) {
			View row = (View) view.getParent();
			row.setBackgroundColor(colour);
			row.getBackground().setAlpha(75);
		}
		view.startAnimation(slide(0f, 1f));
	}

	/**
	 * Slides the view closed towards its top edge.
	 */
	public static void slide_up(Context context, View view) {
		view.startAnimation(slide(1f, 0f));
	}

	private static Animation slide(float fromY, float toY) {
		Animation animation = new ScaleAnimation(1f, 1f, fromY, toY, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(SLIDE_MILLIS);
		return animation;
	}
}
