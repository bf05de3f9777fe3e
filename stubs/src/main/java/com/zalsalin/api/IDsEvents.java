/*
 * Stand-in for the device's sound-processing service client (2.0): the changes that the service
 * posts to a client that registered for them. Not shipped in the library.
 */
package com.zalsalin.api;

public interface IDsEvents {
	void onDsOn(boolean on);
	void onProfileSelected(int profile);
	void onProfileSettingsChanged(int profile);
}
