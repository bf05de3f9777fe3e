/*
 * Stand-in for the device's sound-processing service client (1.3): a copy of one profile's
 * settings, handed back to the service as it was read. Not shipped in the library.
 */
package android.dolby;

import stubs.DsDevice;

public class DsClientSettings {
	final DsDevice.Settings mValues;

	DsClientSettings(DsDevice.Settings values) {
		mValues = values;
	}
}
