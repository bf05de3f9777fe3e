/*
 * Stand-in for the device's sound-processing service client (0.7 and 1.0): a copy of one
 * profile's settings, handed back to the service as it was read. Not shipped in the library.
 */
package android.media.dolby;

import stubs.DsDevice;

public class DsClientSettings {
	final DsDevice.Settings mValues;

	DsClientSettings(DsDevice.Settings values) {
		mValues = values;
	}
}
