/*
 * Stand-in for the device's sound-processing service client (1.3): each object is one client of
 * the service's shared state (stubs.DsDevice). Not shipped in the library.
 */
package android.dolby;

import android.content.Context;

import stubs.DsDevice;
import stubs.DsServiceClient;

public class DsClient extends DsServiceClient<IDsClientEvents> {

	private static final String VERSION = "1.3.0";

	private final DsDevice.Client mClient = new DsDevice.Client() {
		@Override
		public void connected() { tell(l -> l.onClientConnected()); }
		@Override
		public void disconnected() { tell(l -> l.onClientDisconnected()); }
		@Override
		public void dsOn(boolean on) { tell(l -> l.onDsOn(on)); }
		@Override
		public void profileSelected(int profile) { tell(l -> l.onProfileSelected(profile)); }
		@Override
		public void settingsChanged(int profile) { tell(l -> l.onProfileSettingsChanged(profile)); }
		@Override
		public void nameChanged(int profile, String name) { tell(l -> l.onProfileNameChanged(profile, name)); }
		@Override
		public void eqChanged(int profile, int preset) { tell(l -> l.onEqSettingsChanged(profile, preset)); }
	};

	public DsClient() {
		super("android.dolby");
	}

	public void bindDsService(Context context) {
		mDevice.bind(mClient);
	}

	public void unBindDsService(Context context) {
		mDevice.unbind(mClient);
	}

	public void setProfileSettings(int profile, DsClientSettings settings) {
		mDevice.setSettings(profile, settings.mValues);
	}

	public DsClientSettings getProfileSettings(int profile) {
		return new DsClientSettings(mDevice.settings(profile));
	}

	public void setProfileName(int profile, String name) {
		mDevice.setName(profile, name);
	}

	public void setNonPersistentMode(boolean on) {
		mDevice.setNonPersistent(mClient, on);
	}

	public int[] getDsApParam(String key) {
		return mDevice.param(mDevice.selected(), key);
	}

	public void setDsApParam(String key, int[] values) {
		mDevice.setParam(mDevice.selected(), key, values);
	}

	public int getBandCount() {
		return DsDevice.bandCount();
	}

	public int[] getBandFrequencies() {
		return DsDevice.bandFrequencies();
	}

	public void setGeq(int profile, int preset, float[] gains) {
		mDevice.setGeq(profile, preset, gains);
	}

	public float[] getGeq(int profile, int preset) {
		return mDevice.geq(profile, preset);
	}

	public String getDsVersion() {
		return VERSION;
	}

	public String getDsApVersion() {
		return VERSION;
	}
}
