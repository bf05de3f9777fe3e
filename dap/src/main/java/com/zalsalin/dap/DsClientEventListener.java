package com.zalsalin.dap;

/**
 * Dolby Sound event listener interface
 * Provides callback functions to notify DS settings change.
 */
public interface DsClientEventListener {
	/**
	 * Notify the host the connection to the client is opened
	 */
	public void onClientConnected();
	/**
	 * Notify the host the connection to the client is disrupted
	 */
	public void onClientDisconnected();
	/**
	 * Notify the host the change of DS enabling
	 *
	 * @param dsOn - true if DS is enabled
	 */
	public void onDolbySurroundOn(boolean dsOn);
	/**
	 * Notify the host the change of profile selecting
	 *
	 * @param profile - the number of the selected profile
	 */
	public void onProfileSelected(int profile);
	/**
	 * Notify the host the change of profile settings
	 *
	 * @param profile - the number of the profile changed
	 */
	public void onProfileSettingsChanged(int profile);
	/**
	 * Notify the host the change of profile name
	 *
	 * @param profile - the number of the profile changed
	 * @param name - the new name of the profile
	 */
	public void onProfileNameChanged(int profile, String name);
}
