/*
 * Stand-in for the game engine's Java activity (cocos2d-x): only the members that this app uses.
 * The engine itself is not part of this project.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

public class Cocos2dxActivity extends Activity {
	public static boolean LOG_ENABLE = true;
	public static boolean mFailedToGetAd = false;
	public static Handler mHandler;

	private static Activity sRunningActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike cocos2d-x, whose onCreate also builds the engine's GL view and sets mHandler,
		// this stub only records the running activity, so mHandler stays null.
		super.onCreate(savedInstanceState);
		sRunningActivity = this;
	}

	public static void showMessageBox(String title, String message) {
		new AlertDialog.Builder(sRunningActivity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public static void showInfoMessage(String title, String message, final String url) {
		new AlertDialog.Builder(sRunningActivity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null)
				.setNeutralButton("Help", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sRunningActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).show();
	}

	public void applyAds(boolean show) {
	}

	public void purchase() {
	}

	public boolean isPurchasedImpl(String productId) {
		return false;
	}
}
