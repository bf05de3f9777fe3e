/*
 * Uses the public API and then the client layer as an app does, printing each result and each
 * event received. Both listeners set the shared `connected` flag, and runMainLooperUntilConnected
 * runs the main looper until it is set, because events arrive only while that looper runs. The
 * first part follows the order the tests use: get the instance on a created activity, wait,
 * resume, then enable, choose profiles, suspend, restart and release. The second part creates an
 * IDsClient through DsClientFactory, reads its profiles and version, selects profile 1 with its
 * tuning and releases it.
 */
package com.zalsalin.dap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalsalin.api.DsFocus;
import com.zalsalin.dap.DolbyAudioProcessing;
import com.zalsalin.dap.DolbyAudioProcessing.PROFILE;
import com.zalsalin.dap.DsClientEventListener;
import com.zalsalin.dap.DsClientFactory;
import com.zalsalin.dap.IDsClient;
import com.zalsalin.dap.OnDolbyAudioProcessingEventListener;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Uses the library as an app does, on Robolectric and the stand-in service, and prints what it
 * sees. Not part of the test run: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class DapExample {

	/**
	 * Set by listener callbacks that run while the main looper is idled on this thread, and
	 * cleared before the second part waits again.
	 */
	boolean connected;

	void runMainLooperUntilConnected() throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about 5 seconds, without failing, so the calls that
		// follow would then run unconnected.
		for (int i = 0; i < 500 && !connected; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws InterruptedException {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		DolbyAudioProcessing dap = DolbyAudioProcessing.getDolbyAudioProcessing(activity, PROFILE.GAME,
				new OnDolbyAudioProcessingEventListener() {
					public void onDolbyAudioProcessingClientConnected() {
						System.out.println("event: connected");
						connected = true;
					}
					public void onDolbyAudioProcessingClientDisconnected() { System.out.println("event: disconnected"); }
					public void onDolbyAudioProcessingEnabled(boolean on) { System.out.println("event: enabled " + on); }
					public void onDolbyAudioProcessingProfileSelected(PROFILE p) { System.out.println("event: profile " + p); }
				});
		runMainLooperUntilConnected();
		// The activity is resumed only after the connection, as connect() in the tests does, so
		// the instance holds the access right for the calls below.
		controller.start().resume();

		System.out.println("enabled: " + dap.isEnabled() + ", profile: " + dap.getSelectedProfile());
		dap.setEnabled(false);
		System.out.println("switched off, enabled: " + dap.isEnabled());
		dap.setEnabled(true);
		System.out.println("switched on, enabled: " + dap.isEnabled());
		dap.setProfile(PROFILE.MUSIC);
		System.out.println("selected MUSIC, profile: " + dap.getSelectedProfile());
		// DOLBY_PRIVATE_PROFILE cannot be chosen; the IllegalArgumentException is caught so that
		// it is printed and the run goes on.
		try {
			dap.setProfile(PROFILE.DOLBY_PRIVATE_PROFILE);
		} catch (IllegalArgumentException e) {
			System.out.println("setProfile(DOLBY_PRIVATE_PROFILE): " + e);
		}

		// A second client that only reads the device state, to show what suspend and restart leave
		// on the device.
		DsFocus device = new DsFocus();
		dap.suspendSession();
		System.out.println("suspended, device: on " + device.getState() + ", profile " + device.getProfile());
		dap.restartSession();
		System.out.println("restarted, device: on " + device.getState() + ", profile " + device.getProfile());
		dap.release();
		System.out.println("released");

		connected = false;
		// The client layer reports raw profile indexes, not PROFILE values.
		IDsClient client = DsClientFactory.createDsClient(activity, new DsClientEventListener() {
			public void onClientConnected() {
				System.out.println("client event: connected");
				connected = true;
			}
			public void onClientDisconnected() { System.out.println("client event: disconnected"); }
			public void onDolbySurroundOn(boolean on) { System.out.println("client event: on " + on); }
			public void onProfileSelected(int profile) { System.out.println("client event: profile " + profile); }
			public void onProfileSettingsChanged(int profile) { System.out.println("client event: settings of " + profile); }
			public void onProfileNameChanged(int profile, String name) { System.out.println("client event: name " + name); }
		});
		client.init();
		runMainLooperUntilConnected();
		System.out.println("client: profiles " + Arrays.toString(client.getProfileNames()) + ", version " + client.getDsVersion());
		// Selecting with its tuning changes the parameter named dhsb, which is printed next.
		client.setSelectedDolbyProfile(1);
		System.out.println("client: selected 1 with its tuning, dhsb = " + Arrays.toString(client.getDsApParam("dhsb")));
		client.release();
		System.out.println("client released");
	}
}
