/*
 * Stand-in for the device's sound-processing service, which lives in the device's firmware and is
 * in no registry: the state that every client object of one service shares, and the events that
 * the service posts to its bound clients. The client stand-ins in com.zalsalin.api, android.dolby
 * and android.media.dolby run on it. Not shipped in the library.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class DsDevice {

	/** What the service tells a bound client; each client stand-in forwards what its listener has. */
	public interface Client {
		default void connected() {}
		default void disconnected() {}
		default void dsOn(boolean on) {}
		default void profileSelected(int profile) {}
		default void settingsChanged(int profile) {}
		default void nameChanged(int profile, String name) {}
		default void eqChanged(int profile, int preset) {}
		default void accessAvailable() {}
	}

	/** The values of one profile: IEQ preset, GEQ gains per preset, internal parameters. */
	public static final class Settings {
		int ieq;
		final Map<Integer, float[]> geq = new HashMap<Integer, float[]>();
		final Map<String, int[]> params = new HashMap<String, int[]>();
		boolean modified;

		Settings copy() {
			Settings s = new Settings();
			s.ieq = ieq;
			for (Map.Entry<Integer, float[]> e : geq.entrySet())
				s.geq.put(e.getKey(), e.getValue().clone());
			for (Map.Entry<String, int[]> e : params.entrySet())
				s.params.put(e.getKey(), e.getValue().clone());
			s.modified = modified;
			return s;
		}
	}

	private static final String[] DEFAULT_NAMES = {"Movie", "Music", "Game", "Voice", "Custom 1", "Custom 2"};
	/** Internal parameters by id: a parameter's id is its index here. "gebg" holds the GEQ band gains. */
	private static final String[] PARAMS = {"aoon", "dea", "ded", "deon", "dhrg", "dhsb", "dssa", "dssb",
			"dssf", "dvla", "dvle", "dvme", "geon", "iea", "ieon", "ngon", "plb", "plmd", "vdhe", "vmb", "vmon",
			"vspe", "gebg"};
	private static final int BANDS = 20;

	private static final Map<String, DsDevice> sServices = new HashMap<String, DsDevice>();

	private boolean mOn = true;
	private int mSelected = 0;
	private final String[] mNames = DEFAULT_NAMES.clone();
	private final Settings[] mProfiles = new Settings[DEFAULT_NAMES.length];
	private final List<Client> mBound = new ArrayList<Client>();
	private final Map<Client, DsDevice> mSavedForClient = new HashMap<Client, DsDevice>();
	private Client mAccessHolder = null;

	private DsDevice() {
		for (int p = 0; p < mProfiles.length; p++)
			mProfiles[p] = defaults();
	}

	/** The state of the named service, shared by all its client objects. */
	public static synchronized DsDevice get(String service) {
		DsDevice device = sServices.get(service);
		if (device == null) {
			device = new DsDevice();
			sServices.put(service, device);
		}
		return device;
	}

	/** Every service stops: its bound clients are told they are disconnected, and its state is gone. */
	public static synchronized void stopAll() {
		for (DsDevice device : sServices.values()) {
			synchronized (device) {
				for (Client c : device.mBound)
					onMain(c::disconnected);
				device.mBound.clear();
			}
		}
		sServices.clear();
	}

	public static int paramId(String key) {
		int id = Arrays.asList(PARAMS).indexOf(key);
		if (id < 0)
			throw new IllegalArgumentException("Unknown parameter " + key);
		return id;
	}

	public static String paramKey(int id) {
		if (id < 0 || id >= PARAMS.length)
			throw new IllegalArgumentException("Unknown parameter id " + id);
		return PARAMS[id];
	}

	public static int bandCount() {
		return BANDS;
	}

	/** Centre frequencies of the GEQ bands, half an octave apart from 32 Hz. */
	public static int[] bandFrequencies() {
		int[] freqs = new int[BANDS];
		for (int b = 0; b < BANDS; b++)
			freqs[b] = (int) Math.round(32 * Math.pow(2, b / 2.0));
		return freqs;
	}

	private static Settings defaults() {
		Settings s = new Settings();
		for (String key : PARAMS)
			s.params.put(key, new int[key.equals("gebg") ? BANDS : 1]);
		return s;
	}

	private static void onMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Posts the event to the client; a client unbound before it runs does not get it. */
	private void deliver(Client c, Runnable event) {
		onMain(() -> {
			synchronized (DsDevice.this) {
				if (!mBound.contains(c))
					return;
			}
			event.run();
		});
	}

	/** Posts the event to every bound client. */
	private void post(Consumer<Client> event) {
		for (Client c : mBound)
			deliver(c, () -> event.accept(c));
	}

	private Settings profile(int p) {
		if (p < 0 || p >= mProfiles.length)
			throw new IllegalArgumentException("Invalid profile " + p);
		return mProfiles[p];
	}

	public synchronized void bind(Client c) {
		if (!mBound.contains(c))
			mBound.add(c);
		deliver(c, c::connected);
	}

	/** Unbinds the client; what it changed in non-persistent mode is put back. */
	public synchronized void unbind(Client c) {
		mBound.remove(c);
		DsDevice saved = mSavedForClient.remove(c);
		if (saved != null) {
			for (int p = 0; p < mProfiles.length; p++)
				setSettings(p, saved.mProfiles[p]);
			select(saved.mSelected);
			setOn(saved.mOn);
		}
	}

	/** In non-persistent mode the state from now on is put back when the client unbinds. */
	public synchronized void setNonPersistent(Client c, boolean on) {
		if (!on) {
			mSavedForClient.remove(c);
		} else if (!mSavedForClient.containsKey(c)) {
			DsDevice saved = new DsDevice();
			saved.mOn = mOn;
			saved.mSelected = mSelected;
			for (int p = 0; p < mProfiles.length; p++)
				saved.mProfiles[p] = mProfiles[p].copy();
			mSavedForClient.put(c, saved);
		}
	}

	public synchronized boolean isOn() {
		return mOn;
	}

	public synchronized void setOn(boolean on) {
		if (mOn != on) {
			mOn = on;
			post(c -> c.dsOn(on));
		}
	}

	public synchronized int profileCount() {
		return mProfiles.length;
	}

	public synchronized String[] names() {
		return mNames.clone();
	}

	public synchronized void setName(int p, String name) {
		profile(p);
		mNames[p] = name;
		post(c -> c.nameChanged(p, name));
	}

	public synchronized int selected() {
		return mSelected;
	}

	public synchronized void select(int p) {
		profile(p);
		if (mSelected != p) {
			mSelected = p;
			post(c -> c.profileSelected(p));
		}
	}

	public synchronized Settings settings(int p) {
		return profile(p).copy();
	}

	public synchronized void setSettings(int p, Settings s) {
		profile(p);
		mProfiles[p] = s.copy();
		post(c -> c.settingsChanged(p));
	}

	/** Puts the profile's default values back and clears its modified flag. */
	public synchronized void reset(int p) {
		if (profile(p).modified) {
			mProfiles[p] = defaults();
			post(c -> c.settingsChanged(p));
		}
	}

	public synchronized boolean isModified(int p) {
		return profile(p).modified;
	}

	public synchronized int ieq(int p) {
		return profile(p).ieq;
	}

	public synchronized void setIeq(int p, int preset) {
		Settings s = profile(p);
		if (s.ieq != preset) {
			s.ieq = preset;
			s.modified = true;
			post(c -> c.settingsChanged(p));
		}
	}

	public synchronized int[] param(int p, String key) {
		paramId(key);
		return profile(p).params.get(key).clone();
	}

	/** Sets a parameter of the profile; the values must have the parameter's length. */
	public synchronized void setParam(int p, String key, int[] values) {
		int[] old = param(p, key);
		if (values.length != old.length)
			throw new IllegalArgumentException(key + " takes " + old.length + " values");
		if (!Arrays.equals(old, values)) {
			Settings s = profile(p);
			s.params.put(key, values.clone());
			s.modified = true;
			post(c -> c.settingsChanged(p));
		}
	}

	public synchronized float[] geq(int p, int preset) {
		float[] gains = profile(p).geq.get(preset);
		return gains == null ? new float[BANDS] : gains.clone();
	}

	/** Sets the GEQ gains of a preset of the profile, one for each band. */
	public synchronized void setGeq(int p, int preset, float[] gains) {
		if (gains.length != BANDS)
			throw new IllegalArgumentException("GEQ takes " + BANDS + " gains");
		if (!Arrays.equals(geq(p, preset), gains)) {
			Settings s = profile(p);
			s.geq.put(preset, gains.clone());
			s.modified = true;
			post(c -> c.eqChanged(p, preset));
		}
	}

	/** 0 while nobody holds the access right, 1 while a client holds it. */
	public synchronized int checkAccess() {
		return mAccessHolder == null ? 0 : 1;
	}

	/** Grants the access right when it is free or already the client's: 0; else 1. */
	public synchronized int requestAccess(Client c) {
		if (mAccessHolder != null && mAccessHolder != c)
			return 1;
		mAccessHolder = c;
		return 0;
	}

	/** Frees the access right if the client holds it, and tells the other bound clients. */
	public synchronized void abandonAccess(Client c) {
		if (mAccessHolder == c) {
			mAccessHolder = null;
			post(other -> { if (other != c) other.accessAvailable(); });
		}
	}
}
