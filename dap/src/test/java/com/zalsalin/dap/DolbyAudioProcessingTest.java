/*
 * Robolectric tests that drive DolbyAudioProcessing through an Activity's lifecycle while a second
 * DsFocus client, `other`, reads and changes the device state they share. The listener records
 * each event as a string in `events`, and waitFor runs the main looper so those posted events
 * arrive. connect() fixes the order an app follows: get the instance while the activity is only
 * created, wait for "connected", then start and resume. The tests cover the factory's refusals,
 * enabling, profile choice, suspend and restart, release, reactions to another client's changes,
 * and how the access right follows the activity.
 */
package com.zalsalin.dap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalsalin.api.DsFocus;
import com.zalsalin.api.DsParams;
import com.zalsalin.dap.DolbyAudioProcessing.PROFILE;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import stubs.DsDevice;

/**
 * An app drives the public API with an Activity, on the 2.0 client stand-in that the
 * factory picks. "other" is a second client of the same service: another app.
 */
@RunWith(RobolectricTestRunner.class)
public class DolbyAudioProcessingTest {

	/**
	 * Filled only by the listener below; the strings embed PROFILE's name, for example "profile
	 * VOICE", and tests assert on their presence or position.
	 */
	final List<String> events = new ArrayList<String>();
	final OnDolbyAudioProcessingEventListener listener = new OnDolbyAudioProcessingEventListener() {
		public void onDolbyAudioProcessingClientConnected() { events.add("connected"); }
		public void onDolbyAudioProcessingClientDisconnected() { events.add("disconnected"); }
		public void onDolbyAudioProcessingEnabled(boolean on) { events.add("enabled " + on); }
		public void onDolbyAudioProcessingProfileSelected(PROFILE p) { events.add("profile " + p); }
	};
	/**
	 * Created in setUp but not started, so a test decides when the activity resumes, which is when
	 * the access right is taken.
	 */
	ActivityController<Activity> activity;
	DolbyAudioProcessing dap;
	/**
	 * Never registered, so its getters and setters read and change the shared device directly and
	 * receive no events.
	 */
	DsFocus other;

	@Before
	public void setUp() {
		// Test at the end of anotherAppsChange shows that stopAll disconnects bound clients; here
		// it keeps one test's connections from reaching the next.
		DsDevice.stopAll();
		activity = Robolectric.buildActivity(Activity.class).create();
		other = new DsFocus();
	}

	@After
	public void tearDown() {
		// releaseRestoresTheDevice releases its own instance and sets dap to null, so it is not
		// released a second time here.
		if (dap != null)
			dap.release();
	}

	/** Runs the main looper until the condition holds, for 5 seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		// Five-second deadline; the condition is checked before the deadline, so a condition met
		// on the last pass still succeeds.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// The client's events are posted to the main looper, and Robolectric runs them only
			// when the looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep lets the client's background thread post its next message before the
			// looper is idled again.
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** As an app does: the instance while the activity is created, then connected, then resumed. */
	void connect(PROFILE profile) {
		dap = DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), profile, listener);
		assertNotNull(dap);
		waitFor(() -> events.contains("connected"));
		activity.start().resume();
	}

	@Test
	public void getInstanceConnectsAndSelectsTheProfileWithItsTuning() {
		// GAME selects device profile 2, and the parameter named vmb then reads 144, which the
		// test takes as GAME's tuning being applied.
		connect(PROFILE.GAME);
		assertEquals(2, other.getProfile());
		assertEquals(144, other.getParameter(DsParams.FromString("vmb").toInt())[0]);
		// A second instance is refused with IllegalStateException while the first has not been
		// released.
		assertThrows(IllegalStateException.class,
				() -> DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), PROFILE.MUSIC, listener));
	}

	@Test
	public void getInstanceRejectsANullListenerAndOldTabletBuilds() throws InterruptedException {
		assertThrows(IllegalArgumentException.class,
				() -> DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), PROFILE.MUSIC, null));
		// Model, release and display are set to one tablet build for which the factory returns
		// null; DISPLAY is set by reflection, so the finally block restores it.
		String display = Build.DISPLAY;
		ShadowBuild.setModel("SM-T310");
		ShadowBuild.setVersionRelease("4.2.2");
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "T310XXUAMF1");
		try {
			assertNull(DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), PROFILE.MUSIC, listener));
			// The rejected manager's thread may still be binding: let it finish, so that it binds
			// this test's service and not the next one's.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Finds the client thread by its name, which the library gives its HandlerThread.
				if (t instanceof HandlerThread && t.getName().equals("DsClientHandlerThread")) {
					CountDownLatch done = new CountDownLatch(1);
					Looper looper = ((HandlerThread) t).getLooper();
					// A looper runs its messages in order, so once this countDown runs, the bind
					// posted earlier has finished; post returns false when the looper is quitting,
					// and then there is nothing to wait for.
					if (looper != null && new Handler(looper).post(done::countDown))
						assertTrue(done.await(5, TimeUnit.SECONDS));
				}
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		}
	}

	@Test
	public void enableAndDisable() {
		dap = DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), PROFILE.MUSIC, listener);
		// Before the "connected" event, setEnabled throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> dap.setEnabled(false));
		waitFor(() -> events.contains("connected"));
		dap.setEnabled(false);
		assertFalse(dap.isEnabled());
		// getState gives 1 for on and 0 for off.
		assertEquals(0, other.getState());
		dap.setEnabled(true);
		assertTrue(dap.isEnabled());
		assertEquals(1, other.getState());
	}

	@Test
	public void chooseTheProfile() {
		connect(PROFILE.GAME);
		dap.setProfile(PROFILE.MUSIC);
		assertEquals(PROFILE.MUSIC, dap.getSelectedProfile());
		assertEquals(1, other.getProfile());
		// DOLBY_PRIVATE_PROFILE can be reported but not chosen, so setProfile rejects it with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> dap.setProfile(PROFILE.DOLBY_PRIVATE_PROFILE));
		dap.setEnabled(false);
		// Once processing is disabled, choosing a profile throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> dap.setProfile(PROFILE.VOICE));
	}

	@Test
	public void chooseTheProfileUnderATurkishLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("tr-TR"));
		try {
			connect(PROFILE.GAME);
			dap.setProfile(PROFILE.MUSIC);
			assertEquals(PROFILE.MUSIC, dap.getSelectedProfile());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void suspendGivesTheDeviceItsStateBackAndRestartPutsTheAppsChoiceBack() {
		// The device starts off, on profile 3 (VOICE), so the test can see what suspend and
		// release put back.
		other.setState(false);
		other.setProfile(3);
		connect(PROFILE.GAME);
		assertEquals(1, other.getState());
		// Suspending restores the state from before connecting (off, profile 3) and gives up the
		// access right; checkAccessRight reads 1 while some client holds the right and 0 while it
		// is free.
		dap.suspendSession();
		assertEquals(0, other.getState());
		assertEquals(3, other.getProfile());
		assertEquals(0, other.checkAccessRight());
		// While suspended, changes throw UnsupportedOperationException, not IllegalStateException
		// as when disconnected.
		assertThrows(UnsupportedOperationException.class, () -> dap.setEnabled(true));
		assertThrows(UnsupportedOperationException.class, () -> dap.setProfile(PROFILE.MUSIC));
		// Restarting puts the app's own choice back: on, GAME (profile 2).
		dap.restartSession();
		assertEquals(1, other.getState());
		assertEquals(2, other.getProfile());
	}

	@Test
	public void releaseRestoresTheDeviceAndEndsTheInstance() {
		other.setState(false);
		other.setProfile(3);
		connect(PROFILE.GAME);
		DolbyAudioProcessing released = dap;
		dap.release();
		dap = null;
		assertEquals(0, other.getState());
		assertEquals(3, other.getProfile());
		assertEquals(0, other.checkAccessRight());
		// Every call on a released instance throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> released.isEnabled());
		assertThrows(IllegalStateException.class, () -> released.setProfile(PROFILE.MUSIC));
		assertThrows(IllegalStateException.class, () -> released.suspendSession());
		dap = DolbyAudioProcessing.getDolbyAudioProcessing(activity.get(), PROFILE.MUSIC, listener);
		assertNotSame(released, dap);
		// The first instance's "connected" is the list's first entry, so an index above 0 needs a
		// second "connected" from the new instance.
		waitFor(() -> events.lastIndexOf("connected") > 0);
	}

	@Test
	public void anotherAppsChangeIsUndoneInFrontAndReportedBehind() {
		connect(PROFILE.GAME);
		// While the activity is resumed, another client's change is undone (on again, GAME again)
		// and not reported to the listener.
		other.setState(false);
		waitFor(() -> other.getState() == 1);
		other.setProfile(0);
		waitFor(() -> other.getProfile() == 2);
		assertFalse(events.contains("enabled false"));

		// Once the activity is stopped, changes by others stay in place and reach the listener
		// instead.
		activity.pause().stop();
		other.setState(false);
		waitFor(() -> events.contains("enabled false"));
		other.setProfile(3);
		waitFor(() -> events.contains("profile VOICE"));
		assertEquals(0, other.getState());

		// Stopping the device ends with a "disconnected" event.
		DsDevice.stopAll();
		waitFor(() -> events.contains("disconnected"));
	}

	@Test
	public void profilesPastTheFourthArePrivate() {
		connect(PROFILE.GAME);
		activity.pause().stop();
		// Device profile 4 has no public PROFILE and is reported as DOLBY_PRIVATE_PROFILE.
		other.setProfile(4);
		waitFor(() -> events.contains("profile DOLBY_PRIVATE_PROFILE"));
		assertEquals(PROFILE.DOLBY_PRIVATE_PROFILE, dap.getSelectedProfile());
	}

	@Test
	public void anAccessRightHeldElsewhereIsTakenOnceItIsFree() {
		// The right is free, so other's request succeeds and returns 0.
		assertEquals(0, other.requestAccessRight());
		connect(PROFILE.GAME);
		// While other holds the right, changes throw UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> dap.setEnabled(false));
		// Abandoning the right lets the instance take it, which waitFor observes as
		// checkAccessRight becoming 1.
		other.abandonAccessRight();
		waitFor(() -> other.checkAccessRight() == 1);
		dap.setEnabled(false);
		assertEquals(0, other.getState());
	}

	@Test
	public void accessRightFollowsTheActivities() {
		connect(PROFILE.GAME);
		assertEquals(1, other.checkAccessRight());
		// Requesting while the instance holds the right returns 1, unlike the 0 returned when the
		// right was free.
		assertEquals(1, other.requestAccessRight());
		// Stopping the activity gives the right up, and resuming takes it back.
		activity.pause().stop();
		assertEquals(0, other.checkAccessRight());
		activity.start().resume();
		assertEquals(1, other.checkAccessRight());
	}

	@Test
	public void accessRightFollowsTheActivitiesOfAnApplication() {
		// The stand-in's service lookup waits for this lock, so the activity resumes before the
		// manager's thread has created the client.
		synchronized (DsDevice.class) {
			// Given the Application instead of an Activity, the instance follows that
			// application's activities.
			dap = DolbyAudioProcessing.getDolbyAudioProcessing(activity.get().getApplication(), PROFILE.GAME, listener);
			activity.start().resume();
		}
		waitFor(() -> events.contains("connected"));
		// The right is held even though the activity resumed before the client existed.
		assertEquals(1, other.checkAccessRight());
		activity.pause().stop();
		assertEquals(0, other.checkAccessRight());
	}
}
