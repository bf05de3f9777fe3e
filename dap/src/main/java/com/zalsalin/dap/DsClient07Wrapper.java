/*
 * Adapts the platform DolbySurroundClient to the IDsClient interface and relays the
 * IDsClientEvents callbacks it implements to a DsClientEventListener. The constructor only creates
 * the client. init() must follow to register this object as the client's event listener and bind
 * to the remote service, and release() detaches the listener and unbinds. Each client call outside
 * release() sits in its own try block, so a failure is logged and becomes a fallback result such
 * as false, 0 or null, or is only logged for void methods. The connection flag is the only field
 * the callbacks change.
 */
package com.zalsalin.dap;

import android.content.Context;
import android.media.dolby.DolbySurroundClient;
import android.media.dolby.DsClientSettings;
import android.media.dolby.IDsClientEvents;
import android.util.Log;

class DsClient07Wrapper implements IDsClient, IDsClientEvents {
	
	private static final String TAG = "DsClient07Wrapper";

	private static final String VERSION_DS = "DS.0.7";

	private static final String VERSION_DS_DAP			= "APPv1 version v1.0.2";

	/**
	 * Stays null if creation in the constructor throws; calls inside a try block then catch the
	 * resulting NullPointerException and return their fallback.
	 */
	private DolbySurroundClient mDsClient = null;
	/**
	 * Set by onClientConnected and cleared by onClientDisconnected and release; within this class
	 * it is read only by release.
	 */
	private boolean mDsClientConnected = false;
	
	private Context mContext = null;
	
	/**
	 * Receives every forwarded event; the callbacks call it without a null check, so it must be
	 * non-null once events can arrive.
	 */
	private DsClientEventListener mListener = null;

    public DsClient07Wrapper(Context context, DsClientEventListener listener) 
    {
		super();
		mDsClientConnected = false;
		
		mContext = context;
		mListener = listener;
		
		try {
			// A creation failure is logged and swallowed, so the wrapper is still constructed and
			// later problems show up only as fallback values.
			mDsClient = new DolbySurroundClient();
			Log.i(TAG, "DS client0.7 created, thread:" + Thread.currentThread().getName() + " id:"+ Thread.currentThread().getId());
    	} catch (Exception e) {
    		Log.e(TAG, "Exception creating DS client: " + e.getMessage() );
    		e.printStackTrace();
    	}
	}
    
    @Override
	public void init() {
		try {
			Log.i(TAG, "Binding DS0.7 Service");
			// Both steps share one try block, so if registering the listener throws, binding is
			// skipped as well.
			mDsClient.setEventListener(this);
			mDsClient.bindToRemoteRunningService(mContext);
    	} catch (Exception e) {
    		Log.e(TAG, "Exception binding DS client: " + e.getMessage() );
    		e.printStackTrace();
    	}
    }
    
	@Override
	public void onClientConnected() {
		Log.d(TAG, "-> onClientConnected " + Thread.currentThread().getName() + " id:"+ Thread.currentThread().getId());
		// Only this callback sets the flag; release() clears it and unbinds either way.
		mDsClientConnected = true;
        mListener.onClientConnected();
		DLog.d(TAG, "<- onClientConnected:" + mDsClientConnected );
	}

    @Override
	public void onClientDisconnected() {
    	DLog.d(TAG, "-> onClientDisconnected");
    	mDsClientConnected = false;
    	mListener.onClientDisconnected();
    	DLog.d(TAG, "<- onClientDisconnected:" + mDsClientConnected);
 	}
	
 	@Override
	public void onDolbySurroundOn(boolean onState) {
		DLog.d(TAG, "-> onDolbySurroundOn");
		mListener.onDolbySurroundOn(onState);
 	}
 	
 	@Override
	public void onProfileNameChanged(int profileIndex, String newprofileName) {
 		mListener.onProfileNameChanged(profileIndex, newprofileName);
 		
 	}
 	
 	@Override
	public void onProfileSelected(int profileIndex) {
 		DLog.d(TAG, "-> onProfileSelected");
 		mListener.onProfileSelected(profileIndex);

 	}
 	
 	@Override
	public void onProfileSettingsChanged(int profileIndex) {
 		DLog.d(TAG, "-> onProfileSettingsChanged");
 		mListener.onProfileSettingsChanged(profileIndex); 		
 	}

 	/*
	 * Returns 0 if the DS on state matches the requested state, 1 otherwise.
	 */
 	@Override
	public int setDsOn(boolean newState) {
		boolean state = !newState;
		try {
			// The log line itself reads the current state before the change; if that read throws,
			// the set is never attempted and the method reports DS_ERROR.
			DLog.d(TAG, "->setDsOn on/off:" + mDsClient.getDolbySurroundOn() + " changed to:" + newState);
			// The state is read back after setting it. If an exception occurs, state stays the
			// opposite of the request, so a failed request returns 1.
			mDsClient.setDolbySurroundOn(newState);
			state = mDsClient.getDolbySurroundOn();
    	} catch (Exception e) {
    		Log.e(TAG, "Exception setting DS client " + (newState?"on":"off") + " : " + e.getMessage() );
    	}
		
		if( state != newState ){
			return DS_ERROR;
		}else{
			return DS_NO_ERROR;
		}
		
	}
 	
 	@Override
	public boolean getDsOn() {
		try {
			// A failed read reports false, the same as a genuine off state.
			return mDsClient.getDolbySurroundOn();
    	} catch (Exception e) {
    		Log.e(TAG, "Exception getting DS client on state : " + e.getMessage() );
    		e.printStackTrace();
    		return false;
    	}
	}

	@Override
	public int getProfileCount() {
		try {
			// On failure 0 is returned, which callers cannot tell apart from a client that reports
			// no profiles.
			return mDsClient.getProfileCount();
    	} catch (Exception e) {
    		Log.e(TAG, "Exception getting number of DS profiles : " + e.getMessage() );
    		e.printStackTrace();
    		return 0;
    	}
	}

	@Override
	public String[] getProfileNames() {
		try {
			// On failure null is returned, so callers must check the array before using it.
			return mDsClient.getProfileNames();
    	} catch (Exception e) {
    		Log.e(TAG, "Exception getting DS profile names : " + e.getMessage() );
    		e.printStackTrace();
    		return null;
    	}
	}


	@Override
	public boolean setSelectedProfile(int profileIndex) {
		try {
			// Success means only that the call did not throw; unlike setDsOn, the selection is not
			// read back.
			mDsClient.setSelectedProfile(profileIndex);
			return true;
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception selecting DS profile '" +  profileIndex  + "' : " + e.getMessage() );
    		return false;
    	}
	}
    
    @Override
	public boolean setSelectedDolbyProfile(int profileIndex) {
    	// Delegates with the same index, so both selection methods behave identically in this
    	// wrapper.
    	return setSelectedProfile(profileIndex);
    }

	
	@Override
	public int getSelectedProfile() {
		
		try {
			// On failure 0 is returned, which callers cannot distinguish from a real selection of
			// index 0.
			return mDsClient.getSelectedProfile();
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception getting DS profile : " + e.getMessage() );
	    	e.printStackTrace();
    		return 0;
    	}
		
	}

	
	@Override
	public void setProfileSettings(int profileIndex, Object settings) {	
		// Any other type, including null (instanceof is false for null), is ignored without
		// logging.
		if (settings instanceof DsClientSettings) {
			try {
				mDsClient.setProfileSettings(profileIndex, (DsClientSettings) settings);
			} catch (Exception e) {
				Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage() );
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public Object getProfileSettings(int profileIndex) {
		
		try {
			// Returned as Object to fit the interface; callers cast it to DsClientSettings and
			// treat null as failure.
			return mDsClient.getProfileSettings(profileIndex);
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage() );
	    	e.printStackTrace();
    		return null;
    	}
	}

	
	@Override
	public void resetProfile(int profileIndex) {
		
		try {
			mDsClient.resetProfile(profileIndex);
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception resetting DS profile '" + profileIndex + "' : " + e.getMessage() );
	    	e.printStackTrace();
    	}
	}

	@Override
	public void setProfileName(int profileIndex, String name) {
		
	}

	@Override
	public String getDsVersion() {
		// new String hands each caller a distinct object with the same contents as the constant.
		return new String(VERSION_DS);
	}

	@Override
	public String getDsApVersion() {
		return new String(VERSION_DS_DAP);
	}

	
	
	@Override
	public boolean isProfileModified(int profileIndex) {
		try {
			// On failure false is returned, reported the same as an unmodified profile.
			return mDsClient.isProfileModified(profileIndex);
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception checking DS profile '" +  profileIndex  + "' is modified: " + e.getMessage() );
	    	e.printStackTrace();
    		return false;
    	}
	}

	
	@Override
	public void setNonPersistentMode(boolean value) {
		
	}

	@Override
	public void setIeqPreset(int profileIndex, int presetIndex) {
		try {
			// A failure is only logged; the caller gets no indication that the preset was not
			// applied.
			mDsClient.setIeqPreset(profileIndex, presetIndex);
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception setting DS IEQ preset '" +  presetIndex  + "' : " + e.getMessage() );
	    	e.printStackTrace();
	    }
    }
 	
 	@Override
	public int getIeqPreset(int profileIndex) {
		try {
			// On failure 0 is returned, indistinguishable from preset index 0.
			return mDsClient.getIeqPreset(profileIndex);
	    } catch (Exception e) {
	    	Log.e(TAG, "Exception getting DS IEQ preset : " + e.getMessage() );
	    	e.printStackTrace();
    		return 0;
    	}
    }
 	
 	@Override
	public void release() {
 		// Unbinds also before the connection arrives or after a disconnect.
 		if(mDsClientConnected){
 			DLog.d(TAG, "Unbinding DS0.7 client");
 			mDsClientConnected = false;
 		}
 		// These two calls are outside any try block, so an exception from either propagates to the
 		// caller of release.
 		mDsClient.setEventListener(null);
 		mDsClient.unBindFromRemoteRunningService(mContext);
 	}

	@Override
	public int getBandCount() {
		return 0;
	}

	@Override
	public int[] getBandFrequencies() {
		return null;
	}

	@Override
	public void setGeq(int profileIndex, int preset, float[] bandLevels) {
		
	}

	@Override
	public float[] getGeq(int profileIndex, int preset) {
		return null;
	}

	@Override
	public void setDsApParam(String key, int[] values) {
		
	}

	@Override
	public int[] getDsApParam(String key) {
		return null;
	}

	@Override
	public void abandonAccessRight() {
		
	}

	@Override
	public void requestAccessRight(boolean needFocus) {
		
	}

}
