package com.zalsalin.dap;

/**
 * OnDolbyAudioProcessingEventListener interface
 * Provides callback functions to notify DAP settings change.
 *
 */

public interface OnDolbyAudioProcessingEventListener {
	/**
	 * The method is called when the connection with Dolby audio processing interface is done
	 */
	void onDolbyAudioProcessingClientConnected();

	/**
	 * The method is called when the connection with Dolby audio processing interface is not available
	 */
	void onDolbyAudioProcessingClientDisconnected();

	/**
	 * The method is called when Dolby Surround is turned on or off
	 *
	 * @param on - true if Dolby audio processing is enabled
	 */
	void onDolbyAudioProcessingEnabled (boolean on);

	/**
	 * The method is called when Dolby Surround profile is selected
	 *
	 * @param parm - the selected sound profile
	 */
	void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE parm);
}
