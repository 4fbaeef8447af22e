/*
 * Runs one login round trip under Robolectric. The SDK manager host is started and install(21) is
 * called. The game activity asks DpPay to log in, and the intent that call started is read back.
 * The host then signs a player in and sends the result, after which the user fields are read and
 * the player logs out. device.stop() sits in finally, so a failing step doesn't leave the host
 * running.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.seldator.sdk.DpPay;
import com.seldator.sdk.Loader;
import com.seldator.sdk.SdkManagerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does a game's part against the account SDK, with the stand-in SDK manager app installed: logs the
 * player in through the manager's login activity and result broadcast (taken by the game's native
 * code, the C stand-in, which prints it), reads the user and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExample {
	@Test
	public void run() throws Exception {
		SdkManagerHost device = new SdkManagerHost();
		device.start();
		device.install(21);
		try {
			// the game's native code, which takes the login result
			System.loadLibrary("nvr_stub");
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();

			System.out.println("SDK manager usable: " + Loader.checkSdkManager(game));
			System.out.println("logged in: " + DpPay.isLogin(game));
			DpPay.login(game, DpPay.PayUiType.PAY_UI_VR.getValue());
			// getNextStartedActivity returns and removes the next intent recorded as started from
			// game. It is null when none was started, and login.getAction() would then throw.
			Intent login = shadowOf(game).getNextStartedActivity();
			System.out.println("started " + login.getAction() + " for " + login.getStringExtra("packagename"));

			// the SDK manager's login activity: the player signs in there and it sends the result
			device.logIn("player1", "Player One", "1001", false);
			device.sendResult(0, 0, "player1", "Player One", "1001", false);

			System.out.println("logged in: " + DpPay.isLogin(game) + ", user " + DpPay.getLoginUserName(game)
					+ " (" + DpPay.getLoginNickName(game) + ", id " + DpPay.getLoginUserId(game) + ")");
			System.out.println("logout: " + DpPay.logout(game) + ", logged in: " + DpPay.isLogin(game));
		} finally {
			device.stop();
		}
	}
}
