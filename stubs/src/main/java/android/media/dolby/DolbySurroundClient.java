/*
 * Stand-in for the device's sound-processing service client (0.7): the 1.0 client's service under
 * the older names for on and off. Not shipped in the library.
 */
package android.media.dolby;

public class DolbySurroundClient extends DsClient {

	public boolean getDolbySurroundOn() {
		return getDsOn();
	}

	public void setDolbySurroundOn(boolean on) {
		setDsOn(on);
	}
}
