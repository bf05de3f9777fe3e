/*
 * Tests the layer under DolbyAudioProcessing: which wrapper DsClientFactory creates for the client
 * classes that load, and each wrapper used directly through IDsClient. Events are recorded as
 * strings, and connected() calls init and then waits for "connected". Without reloads the library
 * package in its own class loader, refusing chosen client class names, so the factory's choice can
 * be checked on each combination within one JVM. The 2.0 tests use a second DsFocus to change the
 * device and hold the access right; the 1.3 test uses a second android.dolby.DsClient, and the
 * 0.7/1.0 tests use a second android.media.dolby.DsClient.
 */
package com.zalsalin.dap;

import static com.zalsalin.dap.DolbyAudioProcessingTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.zalsalin.api.DsFocus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DsDevice;

/**
 * The factory picks the wrapper for the client class present, and the client layer
 * works when used directly, each wrapper against its own stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DsClientLayerTest {

	/**
	 * Each listener method appends one string, for example "name 2 Cinema", and the tests wait for
	 * or compare against these strings.
	 */
	final List<String> events = new ArrayList<String>();
	final DsClientEventListener listener = new DsClientEventListener() {
		public void onClientConnected() { events.add("connected"); }
		public void onClientDisconnected() { events.add("disconnected"); }
		public void onDolbySurroundOn(boolean on) { events.add("on " + on); }
		public void onProfileSelected(int profile) { events.add("profile " + profile); }
		public void onProfileSettingsChanged(int profile) { events.add("settings " + profile); }
		public void onProfileNameChanged(int profile, String name) { events.add("name " + profile + " " + name); }
	};
	final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		DsDevice.stopAll();
	}

	/**
	 * init only starts the connection; the wrapper cannot be used until the "connected" event has
	 * run on the main looper.
	 */
	IDsClient connected(IDsClient client) {
		client.init();
		waitFor(() -> events.contains("connected"));
		return client;
	}

	/** Loads the library's classes itself and refuses the hidden class names, as a device without them. */
	static class Without extends ClassLoader {
		final List<String> hidden;

		Without(String... hidden) {
			// The test's loader is the parent, so everything outside the library package,
			// including the client classes not hidden, comes from it.
			super(DsClientLayerTest.class.getClassLoader());
			this.hidden = Arrays.asList(hidden);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// A hidden name fails as it would on a device without that class.
			if (hidden.contains(name))
				throw new ClassNotFoundException(name);
			if (!name.startsWith("com.zalsalin.dap."))
				return super.loadClass(name, resolve);
			// The lock and findLoadedClass keep each class defined only once in this loader;
			// defining the same name twice would throw LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				// Defining the library's bytecode here makes this loader the defining loader, so
				// the JVM resolves the classes those classes name through loadClass above, and the
				// hidden names fail there.
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] b = in.readAllBytes();
					return defineClass(name, b, 0, b.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}

		/**
		 * The classes loaded here differ from the test's own, so the factory is reached by
		 * reflection; the listener passed is null.
		 */
		String created() throws Exception {
			Class<?> factory = loadClass("com.zalsalin.dap.DsClientFactory");
			Object client = factory.getMethod("createDsClient", Context.class, loadClass("com.zalsalin.dap.DsClientEventListener"))
					.invoke(null, RuntimeEnvironment.getApplication(), null);
			// The factory's availability check must agree with whether it created a client.
			assertEquals(client != null, factory.getMethod("isDsClientAvailable").invoke(null));
			return client == null ? null : client.getClass().getSimpleName();
		}
	}

	@Test
	public void factoryPicksTheNewestClientPresent() throws Exception {
		assertTrue(DsClientFactory.createDsClient(context, listener) instanceof DsClient20Wrapper);
		// The order checked is DsFocus (2.0), then android.dolby.DsClient (1.3), then
		// DolbySurroundClient (0.7), then android.media.dolby.DsClient (1.0), and null when none
		// of them loads.
		String focus = "com.zalsalin.api.DsFocus", ds13 = "android.dolby.DsClient";
		String ds07 = "android.media.dolby.DolbySurroundClient", ds10 = "android.media.dolby.DsClient";
		assertEquals("DsClient13Wrapper", new Without(focus).created());
		assertEquals("DsClient07Wrapper", new Without(focus, ds13).created());
		assertEquals("DsClient10Wrapper", new Without(focus, ds13, ds07).created());
		assertNull(new Without(focus, ds13, ds07, ds10).created());
	}

	@Test
	public void client20WorksThroughTheFactory() {
		IDsClient client = connected(DsClientFactory.createDsClient(context, listener));
		assertEquals(IDsClient.DS_NO_ERROR, client.setDsOn(false));
		assertFalse(client.getDsOn());
		// Six profiles, with "Music" at index 1.
		assertEquals(6, client.getProfileCount());
		assertEquals("Music", client.getProfileNames()[1]);
		assertTrue(client.setSelectedProfile(3));
		assertEquals(3, client.getSelectedProfile());
		// Choosing a profile with its tuning sets the parameter named dhsb to 48 and marks the
		// profile as modified; resetProfile clears the mark.
		assertTrue(client.setSelectedDolbyProfile(1));
		assertEquals(48, client.getDsApParam("dhsb")[0]);
		assertTrue(client.isProfileModified(1));
		client.resetProfile(1);
		assertFalse(client.isProfileModified(1));
		client.setIeqPreset(1, 2);
		assertEquals(2, client.getIeqPreset(1));
		float[] gains = new float[client.getBandCount()];
		gains[3] = 6;
		client.setGeq(1, 0, gains);
		assertArrayEquals(gains, client.getGeq(1, 0), 0);
		assertEquals("2.0.0", client.getDsVersion());

		// This second client changes the device, and the wrapper reports this as "on true" and
		// "profile 0".
		DsFocus other = new DsFocus();
		other.setState(true);
		other.setProfile(0);
		waitFor(() -> events.contains("profile 0"));
		assertTrue(events.contains("on true"));
		((DsClient20Wrapper) client).onAccessRequested("another app", 0);
		assertTrue(client.setSelectedProfile(1));
		// After release the right is free and the wrapper reports no more events, which the empty
		// list after idling proves.
		client.release();
		assertEquals(0, other.checkAccessRight());
		events.clear();
		other.setProfile(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), events);

		// Released straight after init, before any connection: AudioManager's last abandoned focus
		// listener is the wrapper itself, and the later change still produces no event.
		client = DsClientFactory.createDsClient(context, listener);
		client.init();
		client.release();
		assertSame(client, shadowOf(context.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
		other.setProfile(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), events);
	}

	@Test
	public void client20RefusesChangesWithoutTheAccessRight() {
		DsFocus other = new DsFocus();
		// The right is held by other, so every change fails (DS_ERROR or false) and the device
		// keeps its state: on, profile 0.
		assertEquals(0, other.requestAccessRight());
		IDsClient client = connected(DsClientFactory.createDsClient(context, listener));
		assertEquals(IDsClient.DS_ERROR, client.setDsOn(false));
		assertFalse(client.setSelectedProfile(1));
		assertFalse(client.setSelectedDolbyProfile(1));
		assertTrue(client.getDsOn());
		assertEquals(0, client.getSelectedProfile());
	}

	@Test
	public void client13WorksOnItsOwnService() {
		IDsClient client = connected(new DsClient13Wrapper(context, listener));
		assertEquals(IDsClient.DS_NO_ERROR, client.setDsOn(false));
		assertFalse(client.getDsOn());
		assertTrue(client.setSelectedDolbyProfile(1));
		assertEquals(48, client.getDsApParam("dhsb")[0]);
		// On 1.3 a name change is stored, read back and reported as an event.
		client.setProfileName(2, "Cinema");
		assertEquals("Cinema", client.getProfileNames()[2]);
		waitFor(() -> events.contains("name 2 Cinema"));

		// The settings read here are a snapshot; writing it back restores IEQ preset 0 and clears
		// the modified mark.
		Object settings = client.getProfileSettings(0);
		client.setIeqPreset(0, 3);
		assertTrue(client.isProfileModified(0));
		client.setProfileSettings(0, settings);
		assertEquals(0, client.getIeqPreset(0));
		assertFalse(client.isProfileModified(0));
		float[] gains = new float[client.getBandCount()];
		gains[0] = -4;
		client.setGeq(0, 1, gains);
		assertArrayEquals(gains, client.getGeq(0, 1), 0);
		assertEquals(client.getBandCount(), client.getBandFrequencies().length);

		android.dolby.DsClient other = new android.dolby.DsClient();
		other.setSelectedProfile(3);
		waitFor(() -> events.contains("profile 3"));
		// Changes made in non-persistent mode are undone at release: the other client then sees
		// the device off on profile 3, its own last choice.
		client.setNonPersistentMode(true);
		client.setDsOn(true);
		client.setSelectedProfile(0);
		client.release();
		assertFalse(other.getDsOn());
		assertEquals(3, other.getSelectedProfile());
	}

	@Test
	public void clients07And10WorkOnTheirOwnService() {
		// Runs version 7, then 10 (7 + 3). setUp and events.clear are called by hand so that the
		// second client starts on a fresh device and waits for its own "connected".
		for (int version = 7; version <= 10; version += 3) {
			setUp();
			events.clear();
			IDsClient client = connected(version == 7 ? new DsClient07Wrapper(context, listener)
					: new DsClient10Wrapper(context, listener));
			assertEquals(IDsClient.DS_NO_ERROR, client.setDsOn(false));
			assertFalse(client.getDsOn());
			assertEquals(6, client.getProfileCount());
			assertTrue(client.setSelectedDolbyProfile(2));
			assertEquals(2, client.getSelectedProfile());
			Object settings = client.getProfileSettings(2);
			client.setIeqPreset(2, 1);
			assertEquals(1, client.getIeqPreset(2));
			assertTrue(client.isProfileModified(2));
			client.setProfileSettings(2, settings);
			assertEquals(0, client.getIeqPreset(2));
			client.setIeqPreset(2, 1);
			client.resetProfile(2);
			assertFalse(client.isProfileModified(2));
			client.setProfileName(2, "Cinema");
			// On these versions the rename has no effect, so profile 2 stays "Game".
			assertEquals("Game", client.getProfileNames()[2]);
			// These wrappers report 0 bands and null for parameters.
			assertEquals(0, client.getBandCount());
			assertNull(client.getDsApParam("dhsb"));

			// A change made through another client of the same service reaches this wrapper as "on
			// true".
			new android.media.dolby.DsClient().setDsOn(true);
			waitFor(() -> events.contains("on true"));
			client.release();
		}
	}
}
