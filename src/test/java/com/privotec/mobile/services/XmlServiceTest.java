/*
 * Robolectric tests of XmlService.getInAppItemsIDsUsingParser, which reads product ids from a
 * plist file given by path. They check the shipped MKStoreKitConfigs.plist and a handmade plist.
 * The handmade plist shows nesting being flattened, keys, integers and anything inside data being
 * skipped, and each id cut to the text after its last dot. Two failure cases are covered: a
 * missing file gives an empty list with no dialog, and a binary plist gives an empty list plus an
 * error dialog on the activity passed to setMainActivity.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.inject.Injector;
import com.privotec.weddingdressup.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class XmlServiceTest {
	private Injector injector;

	@Before
	public void setUp() {
		injector = TestApp.reset();
	}

	private String plist(String body) throws Exception {
		File file = File.createTempFile("config", ".plist");
		// Wraps the body in an XML declaration and a plist element, writes it to a temp file and
		// returns the path.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">" + body + "</plist>").getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void readsTheShippedProductIds() {
		// resolveFilename copies the shipped asset into the files dir so the parser gets a real
		// path.
		String path = injector.getInstance(RepositoryService.class).resolveFilename("MKStoreKitConfigs.plist");

		assertEquals(Arrays.asList("full_version", "removeads"), XmlService.getInAppItemsIDsUsingParser(path));
	}

	@Test
	public void flattensNestingSkipsOtherTagsAndKeepsIdsWithoutADot() throws Exception {
		// Expected, in order: "first" (text after the last dot of x.y.first), "plain" (no dot,
		// kept whole) and "" (the empty string element). The key, the integer and the string
		// inside data give nothing.
		String path = plist("<dict><key>a.b</key><array><string>x.y.first</string><dict><integer>3</integer>"
				+ "<array><string>plain</string><string/></array></dict></array><data><string>no.skipped</string></data></dict>");

		assertEquals(Arrays.asList("first", "plain", ""), XmlService.getInAppItemsIDsUsingParser(path));
	}

	@Test
	public void missingFileGivesNoIdsAndBinaryFileShowsTheError() throws Exception {
		// The error dialog is shown on this activity.
		XmlService.setMainActivity(Robolectric.buildActivity(Activity.class).create().get());
		assertTrue(XmlService.getInAppItemsIDsUsingParser("/no/such/file.plist").isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		File binary = File.createTempFile("config", ".plist");
		// The bplist00 header marks a binary plist, which the XML parser rejects.
		Files.write(binary.toPath(), new byte[] {'b', 'p', 'l', 'i', 's', 't', '0', '0', 1, 2});
		assertTrue(XmlService.getInAppItemsIDsUsingParser(binary.getPath()).isEmpty());
		assertEquals("Error parsing MKStoreKitConfigs.plist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
