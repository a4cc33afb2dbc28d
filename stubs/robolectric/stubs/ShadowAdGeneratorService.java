/*
 * Stand-in for the native game library: the game's getHouseAd(), which writes the house ad that
 * the game chose (NativeGame.houseAd*) into the service.
 */
package stubs;

import com.privotec.mobile.services.AdGeneratorService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AdGeneratorService.class)
public class ShadowAdGeneratorService {
	@RealObject private AdGeneratorService realService;

	@Implementation
	protected void getHouseAd() {
		NativeGame.record("getHouseAd");
		ReflectionHelpers.setField(realService, "mCurrentHouseAdPath", NativeGame.houseAdPath);
		ReflectionHelpers.setField(realService, "mCurrentHouseAdLink", NativeGame.houseAdLink);
		ReflectionHelpers.setField(realService, "mCurrentHouseAdBundleId", NativeGame.houseAdBundleId);
	}
}
