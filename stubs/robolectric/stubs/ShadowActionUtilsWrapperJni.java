/* Stand-in for the native game library: the game's side of ActionUtilsWrapperJni (see NativeGame). */
package stubs;

import com.privotec.mobile.services.ActionUtilsWrapperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActionUtilsWrapperJni.class)
public class ShadowActionUtilsWrapperJni {
	@Implementation
	protected void onInterstitialAdReceived(boolean success) {
		NativeGame.record("onInterstitialAdReceived", success);
	}

	@Implementation
	protected void onInterstitialAdClose() {
		NativeGame.record("onInterstitialAdClose");
	}

	@Implementation
	protected void scaleScene() {
		NativeGame.record("scaleScene");
	}

	@Implementation
	protected void scaleSceneToFullScreen() {
		NativeGame.record("scaleSceneToFullScreen");
	}

	@Implementation
	protected void inAppPurchaseComplete() {
		NativeGame.record("inAppPurchaseComplete");
	}

	@Implementation
	protected void inAppPurchaseRefund() {
		NativeGame.record("inAppPurchaseRefund");
	}

	@Implementation
	protected int getSceneIndex() {
		NativeGame.record("getSceneIndex");
		// Answers with NativeGame.sceneIndex, which only a run or test sets (0 until then), rather
		// than with a scene the game chose.
		return NativeGame.sceneIndex;
	}

	@Implementation
	protected void setVar(String name, float value) {
		NativeGame.record("setVar", name, value);
	}
}
