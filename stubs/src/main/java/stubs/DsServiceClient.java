/*
 * Stand-in for the device's sound-processing service client: the members that the 1.3 and the
 * 0.7/1.0 client stand-ins share, L being their event listener. Each object is one client of the
 * service's shared state. Not shipped in the library.
 */
package stubs;

import java.util.function.Consumer;

public abstract class DsServiceClient<L> {

	protected final DsDevice mDevice;
	private volatile L mListener = null;

	protected DsServiceClient(String service) {
		mDevice = DsDevice.get(service);
	}

	public void setEventListener(L listener) {
		mListener = listener;
	}

	/** Tells the event to the listener set now, if any. */
	protected void tell(Consumer<L> event) {
		L l = mListener;
		if (l != null)
			event.accept(l);
	}

	public boolean getDsOn() {
		return mDevice.isOn();
	}

	public void setDsOn(boolean on) {
		mDevice.setOn(on);
	}

	public int getProfileCount() {
		return mDevice.profileCount();
	}

	public String[] getProfileNames() {
		return mDevice.names();
	}

	public void setSelectedProfile(int profile) {
		mDevice.select(profile);
	}

	public int getSelectedProfile() {
		return mDevice.selected();
	}

	public void resetProfile(int profile) {
		mDevice.reset(profile);
	}

	public boolean isProfileModified(int profile) {
		return mDevice.isModified(profile);
	}

	public void setIeqPreset(int profile, int preset) {
		mDevice.setIeq(profile, preset);
	}

	public int getIeqPreset(int profile) {
		return mDevice.ieq(profile);
	}
}
