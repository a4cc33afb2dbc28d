/*
 * Checks that starting MainActivity on a fresh TestApp puts a single banner AdView in its layout,
 * pinned to the bottom, and that the app asks the game to scale its scene.
 */
package com.privotec.weddingdressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		// Clears the process-wide injector and the game's call record so that nothing from other
		// tests counts.
		TestApp.reset();
	}

	@Test
	public void startShowsTheBannerAndTellsTheGameToScaleTheScene() {
		MainActivity activity = TestApp.start().get();

		// The content frame's first child is the activity's own layout.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof AdView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
		// A rule that has been set holds a non-zero value, so non-zero means the banner is pinned
		// to the parent's bottom.
		assertNotEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// Uses contains, since other calls to the game are recorded too.
		assertTrue(NativeGame.calls.contains("scaleScene()"));
	}
}
