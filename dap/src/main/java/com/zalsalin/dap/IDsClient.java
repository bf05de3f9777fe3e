package com.zalsalin.dap;

/**
 * Dolby Sound service interface
 * Provides control functions for DS Parameters.
 */
public interface IDsClient {
	/**
	 * DS client return codes
	 */
	static final int DS_NO_ERROR = 0;
	/**
	 * setDsOn returns these plain ints. DS_ERROR comes back when isUncontrollable is true
	 * (suspended or no access right), and when the state read back from the service differs from
	 * the requested one. A service exception in setDsOn is not mapped to DS_ERROR; it is thrown as
	 * IllegalStateException. Callers should compare with DS_NO_ERROR rather than treat any nonzero
	 * value as a specific cause. Other methods report failure their own way: false, null, or 0,
	 * which cannot be told apart from a real profile 0 or IEQ level 0.
	 */
	static final int DS_ERROR = 1;

	/**
	 * Initialize DS client
	 */
	public void init();
	/**
	 * Set Dolby Sound on/off
	 *
	 * @param on - true to turn on Dolby Sound
	 */
	public int setDsOn(boolean on);
	/**
	 * Check whether Dolby Sound is on
	 *
	 * @return on - true if Dolby Sound is on
	 */
	public boolean getDsOn();
	/**
	 * Gets the number of profiles supported
	 *
	 * @return the number of profiles supported
	 */
	public int getProfileCount();
	/**
	 * Gets DS names for preset profiles
	 *
	 * @return DS names for preset profiles
	 */
	public String [] getProfileNames();
	/**
	 * Select profile for use
	 *
	 * @param profile - the number of the profile to use (0=Movie, 1=Music, 2=Game, 3=Voice)
     *
	 */
	public boolean setSelectedProfile(int profile);

	/**
	 * Select profile for use
	 *
	 * @param profile - the number of the profile to use (0=Movie, 1=Music, 2=Game, 3=Voice)
	 *
	 */
	public boolean setSelectedDolbyProfile(int profile);

	/**
	 * Gets selected profile index
	 *
	 * @return the index of the profile in use
	 */
	public int getSelectedProfile();
	/**
	 * Set the profile settings
	 *
	 * @param profile - the number of the profile
	 * @param settings - Object containing new profile settings
	 */
	public void setProfileSettings(int profile, Object settings);
	/**
	 * Get the profile settings
	 *
	 * @param profile - the number of the profile
	 * @return Object containing profile settings or null on error
	 */
	public Object getProfileSettings(int profile);
	/**
	 * Reset the profile settings to default
	 *
	 * @param profile - the number of the profile
	 */
	public void resetProfile(int profile);
	/**
	 * Set the name of a profile
	 *
	 * @param profile - the number of the profile
	 * @param name - the new name of the profile
	 */
	public void setProfileName(int profile, String name);
	/**
	 * Get DS PP version
	 *
	 * @return DS PP version
	 */
	public String getDsVersion();
	/**
	 * Get DS AP version
	 *
	 * @return DS AP version
	 */
	public String getDsApVersion();
	/**
	 * Check whether the profile settings are changed
	 *
	 * @param profile - the number of the selected profile
	 * @return true if the profile settings are changed
	 */
	public boolean isProfileModified(int profile);
	/**
	 * Set the non-persistent mode
	 *
	 * @param value - true to turn the non-persistent mode on
	 */
	public void setNonPersistentMode(boolean value);
	/**
	 * set the level of IEQ for the designated profile
	 *
	 * @param profile - the number of the profile
	 * @param level - the value of IEQ level to set
	 */
	public void setIeqPreset(int profile, int level);
	/**
	 * get the level of IEQ for the designated profile
	 *
	 * @param profile - the number of the profile
	 *
	 * @return int the value of IEQ level
	 */
	public int getIeqPreset(int profile);
	/**
	 * Unbinds and releases the Dolby service
	 */
	public void release();
	/**
	 * Gets the count of the supported equalizer bands.
	 *
	 * @return int The count of the supported equalizer bands
	 */
	public int getBandCount();
	/**
	 * Gets the band center frequencies.
	 *
	 * @return int[] The array of supported frequencies
	 */
	public int[] getBandFrequencies();
	/**
	 * Sets the equalizer band gains directly
	 *
	 * @param profile - the index of the profile to change
	 * @param preset - the preset index
	 * @param dbGains - the array of gains to set in dB
	 */
	public void setGeq(int profile, int preset, float[] dbGains);
	/**
	 * Gets the equalizer band gains directly
	 *
	 * @param profile - the index of the profile
	 * @param preset - the preset index
	 * @return float[] - the array of gains in dB
	 */
	public float[] getGeq(int profile, int preset);
	/**
	 * Set the DS Internal parameters for debug and tuning
	 *
	 * @param paramName - the name of the parameter
	 * @param values - the array of values
	 */
	public void setDsApParam(String paramName, int[] values);
	/**
	 * Get the DS Internal parameters for debug and tuning
	 *
	 * @param paramName - the name of the parameter
	 * @return int[] - the array of values
	 */
	public int[] getDsApParam(String paramName);
	/**
	 * Abandon the audio/video access right
	 */
	public void abandonAccessRight();
	/**
	 * Request the audio/video access right
	 *
	 * @param needFocus - whether the audio focus must be obtained before acquiring the access right
	 */
	public void requestAccessRight(boolean needFocus);
}
