/*
 * Stand-in for the device's sound-processing service client (2.0): what the service tells a
 * registered client about its connection and the access right. Not shipped in the library.
 */
package com.zalsalin.api;

public interface IDsAccessEvents {
	void onClientConnected();
	void onClientDisconnected();
	void onAccessAvailable();
}
