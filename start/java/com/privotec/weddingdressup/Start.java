package com.privotec.weddingdressup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.mobile.services.RepositoryService;
import com.privotec.mobile.services.di.DI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NativeGame;

/**
 * The start: launches MainActivity in its host (Robolectric), as Android would, and prints what the
 * screen holds and what the app told the game. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws InterruptedException {
		// The house ad that the game would choose, for adProvider=house.
		NativeGame.houseAdPath = DI.createInjector(RuntimeEnvironment.getApplication())
				.getInstance(RepositoryService.class).resolveFilename("platform/camera/take.png");
		NativeGame.houseAdLink = "market://details?id=com.example.otherapp";
		NativeGame.houseAdBundleId = "com.example.otherapp";

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Gives the house ad's refresh thread its time to send its first message.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("MainActivity created; the screen holds:");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
			line += rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 ? " at the top" : rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 ? " at the bottom" : "";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
