package com.zalsalin.dap;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.zalsalin.api.DsFocus;
import com.zalsalin.api.DsParams;
import com.zalsalin.api.IDsAccessEvents;
import com.zalsalin.api.IDsEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for AOSP DS 2.0+ Client interface
 *
 */

class DsClient20Wrapper implements IDsClient, IDsEvents, IDsAccessEvents,
        AudioManager.OnAudioFocusChangeListener {
	/**
	 * Loaded by name at run time; if the class or any table step fails, the catch below leaves
	 * mDsClient null, and later calls fail inside their own try blocks.
	 */
	private static final String TAG = "DsClient20Wrapper";

	private DsFocus mDsClient = null;
	private Class<?> mClientClass = null;
	private Object mClientInstance = null;
	private boolean mDsClientConnected = false;
	private boolean mRightGranted = false;
	private boolean mSuspended = false;
	private Context mContext = null;
	private DsClientEventListener mListener = null;
	private AudioManager mAudioManager = null;
	/**
	 * The list index is the profile number, so the add() order below matters. Each key must
	 * resolve through DsParams.FromString. Four entries cover profiles 0 to 3. Profiles 4 and 5
	 * have no entry, so setSelectedDolbyProfile only selects them.
	 */
	private ArrayList<HashMap<String,Integer>> mDsApParams = new ArrayList<HashMap<String,Integer>>();

	/**
	 * Constructor
	 */
	public DsClient20Wrapper(Context context, DsClientEventListener listener) {
		mDsClientConnected = false;
		mContext = context;
		mListener = listener;
		try {
			mClientClass = Class.forName("com.zalsalin.api.DsFocus");
			mClientInstance = mClientClass.newInstance();
			mDsClient = (DsFocus) mClientInstance;

			// Entry 0, applied when profile 0 is selected.
			HashMap<String,Integer> m = new HashMap<String, Integer>();
			m.put("aoon",2);
			m.put("dea",5);
			m.put("ded",0);
			m.put("deon",1);
			m.put("dhrg",0);
			m.put("dhsb",96);
			m.put("dssa",10);
			m.put("dssb",96);
			m.put("dssf",200);
			m.put("dvla",7);
			m.put("dvle",1);
			m.put("dvme",0);
			m.put("geon",0);
			m.put("iea",10);
			m.put("ieon",0);
			m.put("ngon",2);
			m.put("plb",0);
			m.put("plmd",4);
			m.put("vdhe",2);
			m.put("vmb",144);
			m.put("vmon",2);
			m.put("vspe",2);
			mDsApParams.add(m);

			m = new HashMap<String, Integer>();
			m.put("aoon",2);
			m.put("dea",7);
			m.put("ded",0);
			m.put("deon",0);
			m.put("dhrg",0);
			m.put("dhsb",48);
			m.put("dssa",10);
			m.put("dssb",0);
			m.put("dssf",200);
			m.put("dvla",4);
			m.put("dvle",1);
			m.put("dvme",0);
			m.put("geon",0);
			m.put("iea",10);
			m.put("ieon",1);
			m.put("ngon",2);
			m.put("plb",0);
			m.put("plmd",4);
			m.put("vdhe",2);
			m.put("vmb",144);
			m.put("vmon",2);
			m.put("vspe",2);
			mDsApParams.add(m);

			m = new HashMap<String, Integer>();
			m.put("aoon",2);
			m.put("dea",7);
			m.put("ded",0);
			m.put("deon",0);
			m.put("dhrg",0);
			m.put("dhsb",0);
			m.put("dssa",10);
			m.put("dssb",0);
			m.put("dssf",200);
			m.put("dvla",0);
			m.put("dvle",1);
			m.put("dvme",0);
			m.put("geon",0);
			m.put("iea",10);
			m.put("ieon",0);
			m.put("ngon",2);
			m.put("plb",0);
			m.put("plmd",4);
			m.put("vdhe",2);
			m.put("vmb",144);
			m.put("vmon",2);
			m.put("vspe",2);
			mDsApParams.add(m);

			m = new HashMap<String, Integer>();
			m.put("aoon",2);
			m.put("dea",10);
			m.put("ded",0);
			m.put("deon",1);
			m.put("dhrg",0);
			m.put("dhsb",0);
			m.put("dssa",10);
			m.put("dssb",0);
			m.put("dssf",200);
			m.put("dvla",0);
			m.put("dvle",0);
			m.put("dvme",0);
			m.put("geon",0);
			m.put("iea",10);
			m.put("ieon",0);
			m.put("ngon",2);
			m.put("plb",0);
			m.put("plmd",4);
			m.put("vdhe",0);
			m.put("vmb",144);
			m.put("vmon",0);
			m.put("vspe",0);
			mDsApParams.add(m);

			// Fetched after the table, so any earlier exception leaves it null. requestAudioFocus
			// and release both check for null.
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		}
		catch (Exception e) {
			Log.e(TAG, "Exception creating DS client: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Set up the connection
	 */
	@Override
	public void init() {
		try {
			// Bind to DsClient service here
			Log.i(TAG, "Binding DsFocus Service");
			// mDsClientConnected stays false until onClientConnected runs. Until then
			// requestAccessRight returns at once and abandonAccessRight does nothing.
			mDsClient.registerClient(mContext, this);
			// Audio focus is requested here, before any connection. The access right is requested
			// later, from onClientConnected.
			requestAudioFocus();
		}
		catch (Exception e) {
			Log.e(TAG, "Exception initializing DS client: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Turn Dolby Sound on or off
	 *
	 * @param  on new on state
	 * @return int DS_NO_ERROR if OK
	 */
	@Override
	public int setDsOn(boolean on) {
		int err = DS_ERROR;

		// Refused while suspended or without the access right. This path returns DS_ERROR and
		// never throws.
		if(isUncontrollable()){
			Log.i(TAG, "setDsOn failed. Invalid internal state.");
			return DS_ERROR;
		}
		try {
			DLog.d(TAG, "->setDsOn on/off:" + mDsClient.getState() + " changed to:" + on);
			mDsClient.setState(on);

			// The state is read back after the write. A mismatch with the requested value is
			// reported as DS_ERROR, not thrown.
			boolean sensed = (0 != mDsClient.getState());

			if (sensed != on) {
				err = DS_ERROR;
			} else {
				err = DS_NO_ERROR;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Exception setting DS client " + (on ? "on" : "off") + " : " + e.getMessage());
			e.printStackTrace();
			// Unlike most methods here, a service exception reaches the caller as
			// IllegalStateException.
			throw new IllegalStateException("setDsOn failed. Invalid internal state.");
		}
		return err;
	}

	/**
	 * Check if Dolby Sound is on
	 *
	 * @return boolean  true if Dolby Sound is on
	 */
	@Override
	public boolean getDsOn() {
		boolean on = false;
		try {
			on = (0 != mDsClient.getState());
			DLog.d(TAG, "->getDsOn: " + on);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting DS client on state : " + e.getMessage());
			e.printStackTrace();
		}
		return on;
	}

	/**
	 * Enquires the number of records in the profile table
	 *
	 * @return number of records on success, 0 otherwise
	 */
	@Override
	public int getProfileCount() {
		int count = 0;
		try {
			count = mDsClient.getProfileCount();
			DLog.d(TAG, "->getProfileCount: " + count);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting number of DS profiles : " + e.getMessage());
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Fixed default names of the profiles.
	 */
	private static final String[] PROFILE_NAMES = {
		"Movie",
		"Music",
		"Game",
		"Voice",
		"Custom 1",
		"Custom 2",
	};

	/**
	 *  Get the fixed default names of the profiles.
	 */
	@Override
	public String[] getProfileNames() {
		// Returns the shared static array, so callers must not modify it.
		return PROFILE_NAMES;
	}

	/**
	 * Select the DS profile to use.
	 *
	 * @param  profile number of the profile selected
	 * @return true  true if the profile is selected properly
	 */
	@Override
	public boolean setSelectedProfile(int profile) {

		// Same gate as setDsOn. Failure returns false; an exception from setProfile is also turned
		// into false.
		if(isUncontrollable()){
			Log.i(TAG, "setProfile failed. Invalid internal state.");
			return false;
		}
		try {
			mDsClient.setProfile(profile);
			DLog.d(TAG, "->setSelectedProfile : " + profile);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Exception selecting DS profile '" + profile + "' : " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Select the DS profile to use and apply the Dolby default parameters
	 * for profiles that have an entry in the default parameter table
	 *
	 * @param  profile number of the profile selected
	 * @return true  true if the profile is selected properly
	 */
	@Override
	public boolean setSelectedDolbyProfile(int profile) {

		if(isUncontrollable()){
			Log.i(TAG, "setProfile failed. Invalid internal state.");
			return false;
		}
		try {

			mDsClient.setProfile(profile);

			// Defaults apply only to indexes with a table entry. Negative or larger profiles are
			// selected but keep their stored parameters.
			if(profile >=0 && profile < mDsApParams.size()){

				for(Map.Entry<String, Integer> entry : mDsApParams.get(profile).entrySet()){
					String key =  entry.getKey();
					Integer value = entry.getValue();

					int[] val = mDsClient.getParameter(DsParams.FromString(key).toInt());
					// Only single-valued parameters are compared and overwritten. Any other length
					// is skipped.
					if(val.length != 1){
						continue;
					}
					DLog.d(TAG, "ak params, profile: " + profile + " key: " + key
							+ " OEM setting:" + val[0] + " Dolby setting:" + value);
					// Integer is unboxed, so this compares numbers. Example: profile 0 stores
					// "dea" 5; if the service reports 3, 5 is written back. Equal values cause no
					// setParameter call.
					if(value != val[0]){
						val[0] = value;
						mDsClient.setParameter(DsParams.FromString(key).toInt(), val);
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Exception selecting Dolby Default DS profile '" + profile + "' : " + e.getMessage());
			e.printStackTrace();
			// The profile may already be switched and some parameters written when this is thrown.
			throw new IllegalStateException("SetProfile() failed. Invalid internal state.");
		}
	}

	/**
	 * Check which profile is in use.
	 *
	 * @return int  number of the profile in use, 0 on error
	 */
	@Override
	public int getSelectedProfile() {
		// 0 on error is the same as a real profile 0.
		int profile = 0;
		try {
			profile = mDsClient.getProfile();
			DLog.d(TAG, "->getSelectedProfile : " + profile);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting DS profile : " + e.getMessage());
			e.printStackTrace();
		}
		return profile;
	}

	/**
	 * Send profile settings; not supported, does nothing
	 *
	 * @param  profile   number of the profile
	 * @param  settings  profile settings
	 */
	@Override
	public void setProfileSettings(int profile, Object settings) {
	}

	/**
	 * Get profile settings; not supported
	 *
	 * @param  profile  number of the profile
	 * @return Object   always null
	 */
	@Override
	public Object getProfileSettings(int profile) {
		return null;
	}

	/**
	 * Reset profile to default settings
	 *
	 * @param  profile number of the profile
	 */
	@Override
	public void resetProfile(int profile) {
		// Not gated by isUncontrollable; errors are only logged.
		try {
			mDsClient.resetProfile(profile);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception resetting DS profile '" + profile + "' : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rename a profile; not supported, does nothing
	 *
	 * @param  profile number of the profile
	 * @param  name    new name of the profile
	 */
	@Override
	public void setProfileName(int profile, String name) {
	}

	/**
	 * Return PP version
	 *
	 * @return PP version
	 */
	@Override
	public String getDsVersion() {
		String version = null;
		try {
			version = mDsClient.getDsVersion();
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting DS version : " + e.getMessage());
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Return AP version
	 *
	 * @return always null
	 */
	@Override
	public String getDsApVersion() {
		return null;
	}

	/**
	 * Check if profile is modified
	 *
	 * @param  profile number of the profile
	 * @return true  true if the profile is modified
	 */
	@Override
	public boolean isProfileModified(int profile) {
		boolean b = false;
		try {
			b = mDsClient.isProfileSettingsModified(profile);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception checking DS profile '" + profile + "' is modified: " + e.getMessage());
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Set the non-persistent mode; not supported, does nothing
	 *
	 * @param  value true for the non-persistent mode
	 */
	@Override
	public void setNonPersistentMode(boolean value) {
	}

	/**
	 * set IEQ level
	 *
	 * @param profile n/a
	 * @param level value of the IEQ level to set
	 */
	@Override
	public void setIeqPreset(int profile, int level) {
		try {
			mDsClient.setIeqPreset(level);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception setting DS IEQ preset '" + level + "' : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * get the IEQ level
	 *
	 * @param profile n/a
	 * @return the IEQ level, 0 on error
	 */
	@Override
	public int getIeqPreset(int profile) {
		int level = 0;
		try {
			level = mDsClient.getIeqPreset();
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting DS IEQ preset : " + e.getMessage());
			e.printStackTrace();
		}
		return level;
	}

	/**
	 * Unbind from the Dolby service
	 */
	@Override
	public void release() {
		// The access right is given back only while connected; the audio focus and the
		// registration that init made are dropped even before the connection or after a disconnect.
		if (mDsClientConnected) {
			// Unbind from DsClient service here
			DLog.d(TAG, "Unbinding DS1.3+ client");

			abandonAccessRight();
			mDsClientConnected = false;
		}
		if(mAudioManager != null)
			mAudioManager.abandonAudioFocus(this);
		mDsClient.unregisterDsEvents();
		mDsClient.unregisterClient();
	}

	/**
	 * Get the count of the supported equalizer bands.
	 *
	 * @return int The count of the supported equalizer bands
	 */
	@Override
	public int getBandCount() {
		// Fixed count, not read from the service. setGeq does not check the gain array against it.
		return 20;
	}

	/**
	 * Get the band center frequencies.
	 *
	 * @return always null
	 */
	@Override
	public int[] getBandFrequencies() {
		return null;
	}

	/**
	 * Set the equalizer band gains directly
	 *
	 * @param profile n/a
	 * @param preset n/a
	 * @param dbGains - the array of gains to set in dB
	 */
	@Override
	public void setGeq(int profile, int preset, float[] dbGains) {
		try {
			int[] newValue = new int[dbGains.length];
			for (int i = 0; i < dbGains.length; i++)
				newValue[i] = (int)dbGains[i];
			mDsClient.setParameter(DsParams.GraphicEqualizerBandGains.toInt(), newValue);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception setting DS GEQ: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Get the equalizer band gains directly
	 *
	 * @param profile n/a
	 * @param preset n/a
	 * @return float[] - the array of gains in dB, null on error
	 */
	@Override
	public float[] getGeq(int profile, int preset) {
		// Stays null if the read throws. The returned array has whatever length the service
		// reports.
		float[] bands = null;
		try {
			int[] values = mDsClient.getParameter(DsParams.GraphicEqualizerBandGains.toInt());
			bands = new float[values.length];
			for (int i = 0; i < values.length; i++)
				bands[i] = values[i];
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting DS GEQ: " + e.getMessage());
			e.printStackTrace();
		}
		return bands;
	}

	/**
	 * Set the DS Internal parameters for debug and tuning
	 *
	 * @param paramName - the name of the parameter
	 * @param values - the array of values
	 */
	@Override
	public void setDsApParam(String paramName, int[] values) {
		try {
			mDsClient.setParameter(DsParams.FromString(paramName).toInt(), values);
		}
		catch (Exception e) {
			Log.e(TAG, "Exception setting DS internal parameteres: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Get the DS Internal parameters for debug and tuning
	 *
	 * @param paramName - the name of the parameter
	 * @return int[] - the array of values
	 */
	@Override
	public int[] getDsApParam(String paramName) {
		int[] values = null;
		try {
			values = mDsClient.getParameter(DsParams.FromString(paramName).toInt());
		}
		catch (Exception e) {
			Log.e(TAG, "Exception getting DS internal parameteres: " + e.getMessage());
			e.printStackTrace();
		}
		return values;
	}

	/*
	 * DsClient event handlers
	 */

	/**
	 * DS client is successfully connected
	 */
	public void onClientConnected() {
		Log.i(TAG, "onClientConnected " + Thread.currentThread().getName()
				+ " id:" + Thread.currentThread().getId());
		// Must be set before requestAccessRight, which returns early while this flag is false.
		mDsClientConnected = true;
		try {
			mDsClient.registerDsEvents(this);
			requestAccessRight(true);
		} catch (Exception e) {
			Log.e(TAG, "Exception of requesting access right: " + e.getMessage());
			e.printStackTrace();
		}
		// Called even when event registration or the access request threw.
		mListener.onClientConnected();

		DLog.d(TAG, "<- onClientConnected:" + mDsClientConnected);
	}

	/**
	 * DS client is successfully disconnected
	 */
	public void onClientDisconnected() {
		Log.i(TAG, "onClientDisconnected");
		mDsClientConnected = false;
		mListener.onClientDisconnected();

		DLog.d(TAG, "<- onClientDisconnected:" + mDsClientConnected);
	}

	/**
	 * Notify the host the change of DS enabling
	 *
	 * @param dsOn - true if DS is enabled
	 */
	public void onDsOn(boolean dsOn) {
		DLog.d(TAG, "-> onDolbySurroundOn");
		mListener.onDolbySurroundOn(dsOn);
	}

	/**
	 * Notify the host the change of profile selecting
	 *
	 * @param profile - the number of the selected profile
	 */
	public void onProfileSelected(int profile) {
		DLog.d(TAG, "-> onProfileSelected");
		mListener.onProfileSelected(profile);
	}

	/**
	 * Notify the host the change of profile settings
	 *
	 * @param profile - the number of the profile changed
	 */
	public void onProfileSettingsChanged(int profile) {
		DLog.d(TAG, "-> onProfileSettingsChanged");
		mListener.onProfileSettingsChanged(profile);
	}

	/**
	 * True while suspended or without the access right. Only setDsOn and the two profile setters
	 * check it.
	 */
	private boolean isUncontrollable(){
		return (mSuspended || !mRightGranted);
	}

	/**
	 * Notify the host audio effects in the media framework or other processs
	 * are changed by AudioManager.
	 *
	 * @param suspended - true when other process gets the audio focus
	 */
	public void onDsSuspended(boolean suspended) {
		// Only stored; the next gated call reads it.
		mSuspended = suspended;
	}

	/*
	 * AudioManager.OnAudioFocusChangeListener callback function
	 */
	public void onAudioFocusChange(int focusChange) {
		// Focus changes are only logged. Losing focus neither clears mRightGranted nor abandons
		// the access right.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.d(TAG, "AudioFocus is gained.");
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			Log.d(TAG, "AudioFocus is lost.");
			break;
		}
	}

	@Override
	public void abandonAccessRight() {
		if (mDsClientConnected) {
			Log.i(TAG, "Abandoning the AccessRight.");
			mDsClient.abandonAccessRight();
			mRightGranted = false;
		}
	}

	public boolean requestAudioFocus() {
		if(mAudioManager != null){
			// Requests STREAM_MUSIC with AUDIOFOCUS_GAIN. Also returns false when mAudioManager is
			// null.
			if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED !=
					mAudioManager.requestAudioFocus(this,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
				Log.i(TAG, "Failed to request AudioFocus.");
				return false;
			}
			else return true;
		}
		else return false;
	}

	/**
	 * Post a request to get AccessRight no mater when the client obtained
	 * events callbacks or not.
	 */
	@Override
	public void requestAccessRight(boolean needFocus) {
		if (!mDsClientConnected) {
			return;
		}
		// A positive result returns here and leaves mRightGranted as it was.
		if (0 < mDsClient.checkAccessRight()) {
			return;
		}
		// Without focus, no request is made and mRightGranted keeps its previous value.
		if(needFocus && !requestAudioFocus())
			return;

		Log.i(TAG, "Requesting the AccessRight.");

		// Only a 0 result counts as granted; any other value clears the flag.
		if (0 == mDsClient.requestAccessRight()){
			mRightGranted = true;
		}else{
			mRightGranted = false;
		}
	}

	/*
	 * IDsAccessEvents interface functions
	 */

	/**
	 * Callback called when access right is force released
	 *
	 * @param requester Identification of entity that got the access right
	 * @param emergent Emergent event causing forced release of access right
	 */
	public void onAccessForceReleased(String requester, int emergent) {
		Log.i(TAG, "Access right is granted to " + requester);
		// Gated calls fail from here until a later requestAccessRight gets 0.
		mRightGranted = false;
	}

	/**
	 * Callback called when access right is available
	 */
	public void onAccessAvailable() {
		Log.i(TAG, "Access right is available now.");
		// Reacquires with needFocus true, so audio focus must be granted first.
		requestAccessRight(true);
	}

	/**
	 * DSClient requests the access right for Smart Device Service
	 *
	 * @param requester Identification of entity requesting the access right
	 * @param decline Suggested if requester is in emergent event or not
	 * @return true to decline to transfer access right to requester
	 */
	public boolean onAccessRequested(String requester, int decline) {
		Log.i(TAG, requester + " is requesting the access right." + requester);
		// Every request is declined by returning true, so the right and mRightGranted are kept.
		return true;
	}
}
