/*
 * Stand-in for the device's sound-processing service client (1.3): the events that the service
 * posts to a bound client. Not shipped in the library.
 */
package android.dolby;

public interface IDsClientEvents {
	void onClientConnected();
	void onClientDisconnected();
	void onDsOn(boolean on);
	void onProfileSelected(int profile);
	void onProfileSettingsChanged(int profile);
	void onProfileNameChanged(int profile, String name);
	void onEqSettingsChanged(int profile, int preset);
}
