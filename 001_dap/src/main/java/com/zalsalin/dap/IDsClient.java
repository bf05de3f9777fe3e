package com.zalsalin.dap;

/**
 * Version-neutral view of the DS client. Settings are passed as Object, so each wrapper can use
 * its own platform settings type.
 */
public interface IDsClient {
	public void init();
    public void setDsOn(boolean on);
	public boolean getDsOn();
	public int getProfileCount();
	public String[] getProfileNames();
	public void setSelectedProfile(int num);
    /**
     * Selects the profile and also applies the wrapper's stored parameter set for it, unlike
     * setSelectedProfile.
     */
    public void setSelectedDolbyProfile(int num);
	public int getSelectedProfile();
	/**
	 * Settings of a type the wrapper does not recognise may be ignored.
	 */
	public void setProfileSettings(int num, Object settings);
	public Object getProfileSettings(int num);
	public void resetProfile(int num);
	public void setProfileName(int num, String name);
	public String getDsVersion();
	public boolean isProfileModified(int num);
	public void setNonPersistentMode(boolean value);
	public int getBandCount();
	public int[] getBandFrequencies();
	public String getDsApVersion();
	public void setIeqPreset(int profile, int value);
	public void setGeq(int profile, int band, float[] values);
	public int getIeqPreset(int profile);
	public float[] getGeq(int profile, int band);
	public void setDsApParam(String key, int[] params);
	public int[] getDsApParam(String key);
	public void release();    
}
