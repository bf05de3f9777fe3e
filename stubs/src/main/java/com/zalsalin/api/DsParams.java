/*
 * Stand-in for the device's sound-processing service client (2.0): an internal parameter, found by
 * its short name, with the id the service knows it by. Not shipped in the library.
 */
package com.zalsalin.api;

import stubs.DsDevice;

public final class DsParams {

	public static final DsParams GraphicEqualizerBandGains = new DsParams(DsDevice.paramId("gebg"));

	private final int mId;

	private DsParams(int id) {
		mId = id;
	}

	/** The parameter of that name; IllegalArgumentException for a name the service does not know. */
	public static DsParams FromString(String name) {
		return new DsParams(DsDevice.paramId(name));
	}

	public int toInt() {
		return mId;
	}
}
