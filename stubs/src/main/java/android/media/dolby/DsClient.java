/*
 * Stand-in for the device's sound-processing service client (1.0): each object is one client of
 * the service's shared state (stubs.DsDevice). Not shipped in the library.
 */
package android.media.dolby;

import android.content.Context;

import stubs.DsDevice;
import stubs.DsServiceClient;

public class DsClient extends DsServiceClient<IDsClientEvents> {

	private final DsDevice.Client mClient = new DsDevice.Client() {
		@Override
		public void connected() { tell(l -> l.onClientConnected()); }
		@Override
		public void disconnected() { tell(l -> l.onClientDisconnected()); }
		@Override
		public void dsOn(boolean on) { tell(l -> l.onDolbySurroundOn(on)); }
		@Override
		public void profileSelected(int profile) { tell(l -> l.onProfileSelected(profile)); }
		@Override
		public void settingsChanged(int profile) { tell(l -> l.onProfileSettingsChanged(profile)); }
	};

	public DsClient() {
		super("android.media.dolby");
	}

	public void bindToRemoteRunningService(Context context) {
		mDevice.bind(mClient);
	}

	public void unBindFromRemoteRunningService(Context context) {
		mDevice.unbind(mClient);
	}

	public void setProfileSettings(int profile, DsClientSettings settings) {
		mDevice.setSettings(profile, settings.mValues);
	}

	public DsClientSettings getProfileSettings(int profile) {
		return new DsClientSettings(mDevice.settings(profile));
	}
}
