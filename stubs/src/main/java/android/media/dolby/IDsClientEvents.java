/*
 * Stand-in for the device's sound-processing service client (0.7 and 1.0): the events that the
 * service posts to a bound client. Not shipped in the library.
 */
package android.media.dolby;

public interface IDsClientEvents {
	void onClientConnected();
	void onClientDisconnected();
	void onDolbySurroundOn(boolean on);
	void onProfileSelected(int profile);
	void onProfileSettingsChanged(int profile);
	void onProfileNameChanged(int profile, String name);
}
