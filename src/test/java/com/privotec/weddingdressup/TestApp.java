package com.privotec.weddingdressup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.inject.Injector;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.di.DI;

import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeGame;

/**
 * Test helper: a new app for each test (the injector, the store products and the game's record are
 * process-wide), settings changed before the start, and the start itself.
 */
public class TestApp {
	public static Injector reset() {
		ReflectionHelpers.setStaticField(DI.class, "mRootInjector", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(InAppPurchaseServiceBase.class, "mStoreToUserDataBidiMap").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(InAppPurchaseServiceBase.class, "mStorePricesMap").clear();
		NativeGame.clear();
		return DI.createInjector(RuntimeEnvironment.getApplication());
	}

	public static void setting(String key, String value) {
		ConfigurationService conf = DI.getRootInjector().getInstance(ConfigurationService.class);
		ReflectionHelpers.<Properties>getField(conf, "mProperties").setProperty(key, value);
	}

	public static ActivityController<MainActivity> start() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper until the condition holds, for work that a background thread posts. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
