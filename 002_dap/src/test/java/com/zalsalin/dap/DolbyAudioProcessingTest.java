package com.zalsalin.dap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalsalin.api.DsFocus;
import com.zalsalin.dap.DolbyAudioProcessing.PROFILE;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DsDevice;

@RunWith(RobolectricTestRunner.class)
public class DolbyAudioProcessingTest {

	final List<String> events = new ArrayList<String>();
	final OnDolbyAudioProcessingEventListener listener = new OnDolbyAudioProcessingEventListener() {
		public void onDolbyAudioProcessingClientConnected() { events.add("connected"); }
		public void onDolbyAudioProcessingClientDisconnected() { events.add("disconnected"); }
		public void onDolbyAudioProcessingEnabled(boolean on) { events.add("enabled " + on); }
		public void onDolbyAudioProcessingProfileSelected(PROFILE p) { events.add("profile " + p); }
	};
	ActivityController<Activity> activity;
	DolbyAudioProcessing dap;
	DsFocus other;

	@Before
	public void setUp() {
		DsDevice.stopAll();
		activity = Robolectric.buildActivity(Activity.class).create();
		other = new DsFocus();
	}

	@After
	public void tearDown() {
		if (dap != null)
			dap.release();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	@Test
	public void getInstanceConnectsAndSelectsTheProfile() {
		dap = DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), PROFILE.GAME, listener);
		assertNotNull(dap);
		waitFor(() -> events.contains("connected"));
		assertEquals(2, other.getProfile());
	}
}
