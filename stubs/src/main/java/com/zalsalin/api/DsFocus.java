/*
 * Stand-in for the device's sound-processing service client (2.0): each object is one client of
 * the service's shared state (stubs.DsDevice), which holds the access right for one client at a
 * time. Not shipped in the library.
 */
package com.zalsalin.api;

import android.content.Context;

import java.util.function.Consumer;

import stubs.DsDevice;

public class DsFocus {

	private static final String VERSION = "2.0.0";

	private final DsDevice mDevice = DsDevice.get("com.zalsalin.api");
	private volatile IDsAccessEvents mAccessEvents = null;
	private volatile IDsEvents mEvents = null;

	private final DsDevice.Client mClient = new DsDevice.Client() {
		@Override
		public void connected() { access(l -> l.onClientConnected()); }
		@Override
		public void disconnected() { access(l -> l.onClientDisconnected()); }
		@Override
		public void accessAvailable() { access(l -> l.onAccessAvailable()); }
		@Override
		public void dsOn(boolean on) { tell(l -> l.onDsOn(on)); }
		@Override
		public void profileSelected(int profile) { tell(l -> l.onProfileSelected(profile)); }
		@Override
		public void settingsChanged(int profile) { tell(l -> l.onProfileSettingsChanged(profile)); }
	};

	private void access(Consumer<IDsAccessEvents> event) {
		IDsAccessEvents l = mAccessEvents;
		if (l != null)
			event.accept(l);
	}

	private void tell(Consumer<IDsEvents> event) {
		IDsEvents l = mEvents;
		if (l != null)
			event.accept(l);
	}

	public void registerClient(Context context, IDsAccessEvents listener) {
		mAccessEvents = listener;
		mDevice.bind(mClient);
	}

	public void unregisterClient() {
		mDevice.unbind(mClient);
		mAccessEvents = null;
	}

	public void registerDsEvents(IDsEvents listener) {
		mEvents = listener;
	}

	public void unregisterDsEvents() {
		mEvents = null;
	}

	public int getState() {
		return mDevice.isOn() ? 1 : 0;
	}

	public void setState(boolean on) {
		mDevice.setOn(on);
	}

	public int getProfileCount() {
		return mDevice.profileCount();
	}

	public void setProfile(int profile) {
		mDevice.select(profile);
	}

	public int getProfile() {
		return mDevice.selected();
	}

	public void resetProfile(int profile) {
		mDevice.reset(profile);
	}

	public boolean isProfileSettingsModified(int profile) {
		return mDevice.isModified(profile);
	}

	/** Parameters, the IEQ preset and the GEQ belong to the selected profile. */
	public int[] getParameter(int id) {
		return mDevice.param(mDevice.selected(), DsDevice.paramKey(id));
	}

	public void setParameter(int id, int[] values) {
		mDevice.setParam(mDevice.selected(), DsDevice.paramKey(id), values);
	}

	public void setIeqPreset(int preset) {
		mDevice.setIeq(mDevice.selected(), preset);
	}

	public int getIeqPreset() {
		return mDevice.ieq(mDevice.selected());
	}

	public String getDsVersion() {
		return VERSION;
	}

	public int checkAccessRight() {
		return mDevice.checkAccess();
	}

	public int requestAccessRight() {
		return mDevice.requestAccess(mClient);
	}

	public void abandonAccessRight() {
		mDevice.abandonAccess(mClient);
	}
}
