/*
 * Stand-in for the native game library (C++), which is not part of this project: the shadows of
 * the native methods print each call with its arguments and keep it here, where a run or a test
 * reads it. What the game itself would choose is set here by a run's or a test's own call.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeGame {
	/** What the app told the game, in order, as "name(arguments)". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** The pixels of the last successful pick. */
	public static int[] pickedPixels;

	public static int sceneIndex;
	public static String houseAdPath;
	public static String houseAdLink;
	public static String houseAdBundleId;

	static void record(String name, Object... args) {
		String call = name + "(" + Arrays.toString(args).replaceAll("^\\[|\\]$", "") + ")";
		System.out.println("game <- " + call);
		calls.add(call);
	}

	public static void clear() {
		calls.clear();
		pickedPixels = null;
	}
}
