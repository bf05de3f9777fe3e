/*
 * Wraps a DS client so that an app can switch audio processing on or off and pick a profile, and
 * keeps the app's choices in force while it is in the foreground. The constructor checks that DS
 * is present, starts a handler thread that creates and initialises the client, and registers
 * activity lifecycle callbacks. Those callbacks track visible activities to request or abandon the
 * access right. When onClientConnected arrives, it maps profile names to indexes, snapshots the
 * system state, applies the app state and only then marks the manager initialised; until that
 * point every public setter or getter throws IllegalStateException. When the client reports an
 * on/off or profile change, the app's value is re-imposed while the app is visible; otherwise the
 * change is forwarded to the listener.
 */
package com.zalsalin.dap;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.zalsalin.dap.DolbyAudioProcessing.PROFILE;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the listener so that the client created on the handler thread reports connection,
 * on/off and profile changes back to this manager.
 */
class DsClientManager implements DsClientEventListener
{
	private static final String TAG = "DolbyClientManager";

	/**
	 * Dolby Surround integration specific constants
	 */
	public static final int DSOK = 0;
	/**
	 * Result codes of getDolbySurroundConfig and setDolbySurroundConfig; DSERR is returned only
	 * for a config selector other than the two below.
	 */
	public static final int DSERR = -1;
	/**
	 * Index used for any profile outside the mapped range; getProfileIndex returns it for unknown
	 * names, and validateProfileIndex rejects it.
	 */
	public static final int DS_PRIVATE_PROFILE = -1;
	private final static int DEFAULT_PROFILE_INDEX = 0; //DS Load initial default profile index as 0
	private final static boolean DEFAULT_DS_ENABLE_STATE = true; //DS Load initial audio effect enabled as TRUE

	/**
	 * Profile requested at construction and applied in onClientConnected; resetState puts it back
	 * to MOVIE.
	 */
	private PROFILE mUserProfile = null;

	/**
	 * Dolby Surround integration specific variables
	 */
	private Map<String, Integer> mProfileIndex = new HashMap<String, Integer>();
	/**
	 * Caps how many client profiles are mapped. For example, if the client reports 6 names, only
	 * indexes 0 to 3 are kept, and a selected index of 5 is treated as the private profile.
	 */
	private final static int MAX_AVAILABLE_PROFILES = 4;
	/**
	 * Selectors passed to getDolbySurroundConfig and setDolbySurroundConfig to choose the system
	 * snapshot or the app state.
	 */
	private final static int SYSTEM_DS_CONFIG = 0;
	private final static int APP_DS_CONFIG = 1;
	/**
	 * Message codes handled by DsClientHandlerThread.handleMessage; any other code is accepted and
	 * ignored.
	 */
	public static final int MSG_CREATE_DS_CLIENT = 0;
	public static final int MSG_ON_ENABLED = 1;
	public static final int MSG_PROFILE_CHANGED = 10;

	/**
	 * Dolby Surround integration private
	 */
	private IDsClient mDolbyClient = null;

	/**
	 * Receives the forwarded events; releaseDolbySurround nulls it, so no events arrive after
	 * teardown.
	 */
	private OnDolbyAudioProcessingEventListener mApplicationCallback = null;

	/**
	 * Set only in the constructor, and only when checkDolbySurroundIntegrationAvailable succeeds.
	 */
	private boolean mDsIntegrationAvailable = false;
	/**
	 * Set only as the last step of a successful onClientConnected; validateInitialised tests it,
	 * so it gates every public API.
	 */
	private boolean mDsInitialised = false;
	/**
	 * Profile names in client order, so a position in this list equals the client's profile index;
	 * its size bounds validateProfileIndex.
	 */
	ArrayList<String> mDsProfileNames = null;

	/**
	 * The mApplication fields hold the state the app wants. The onDolbySurroundOn and
	 * onProfileSelected overrides push it back, and setDolbySurroundConfig(APP_DS_CONFIG)
	 * reapplies it.
	 */
	private Object mApplicationDsSettings = null;
	private int mApplicationDsProfileIndex = DEFAULT_PROFILE_INDEX;
	private boolean mApplicationDsEnabled = true;
	/**
	 * Snapshot of the device state taken before the app changed anything, written back by
	 * setDolbySurroundConfig(SYSTEM_DS_CONFIG) on restore and release.
	 */
	private boolean mSystemDsEnabled;
	private int     mSystemDsProfileIndex;
	private Object  mSystemDsSettings = null;
	/**
	 * True while the system snapshot is held and the app state is applied; it makes repeated save
	 * or restore calls return early.
	 */
	private boolean mCachedSettingsSystem = false;

	/**
	 * Set by restoreSystemConfiguration and cleared by saveSystemConfiguration. While it is true,
	 * setters throw UnsupportedOperationException and client changes are not overridden.
	 */
	private boolean mAppSessionPaused = false;

	/**
	 * The handler runs handleMessage on this thread, so client creation and the override calls
	 * happen off the caller's thread.
	 */
	DsClientHandlerThread mHdlThread = null;
	Handler mHandler = null;

	/**
	 * Class names of activities that are resumed and not yet stopped; an empty list is what
	 * isAppInBackground reports as background.
	 */
	private final List<String> mActList = new ArrayList<String>();
	/**
	 * Records which kind of context registered the lifecycle callbacks, so that
	 * releaseDolbySurround unregisters through the same route.
	 */
	private boolean mIsActivity = false;
	private boolean mIsService = false;
	private boolean mIsApplication = false;
	private boolean mIsBaseContext = false;

	private Context mClientContext = null;

	/**
	 * Monitor that guards mActList and the callback registration across lifecycle callbacks and
	 * the manager's own calls.
	 */
	private Object mLock = null;
	
	/**
	 * Model, release and display-build strings compared by isUnSupportedDevices.
	 */
	private final String GALAXY_TAB3_8 = "SM-T310";
	private final String GALAXY_TAB3_10 = "GT-P5210";
	private final String Android_Version = "4.2.2";
	private final String Samsung_Supported_Build_1 = "ZZZ";
	private final String Samsung_Supported_Build_2 = "ZZZ";

	/**
	 * Application.ActivityLifecycleCallbacks exists from API 14, so tracking is skipped on older
	 * releases and mActList stays empty.
	 */
	private final int ICS_API_LEVEL = 14;
	
	/**
	 * True when setDsOn returned a positive value during connection or app-config restore; while
	 * it is true, client changes are forwarded instead of overridden.
	 */
	private boolean mDsSuspended = false;

	
	/**
	 *  Constructor of DsClientManager. Please Note that accessing any other 
	 *  public APIs without intializing the ds client will be throwing IllegalStateException.
	 *  <p>
	 * @param clientContext
	 *        <p>
	 * Context of the calling object
	 * @param profile
	 *        <p>
	 * Profile to select on initialisation, MOVIE if null
	 * @param callback
	 *        <p>
	 * Interface for retreiving the callback
	 */
	public DsClientManager(Context clientContext, PROFILE profile, OnDolbyAudioProcessingEventListener callback) 
	{
		DLog.d(TAG, "DsClientManager()");

		// Uses the manager itself as the monitor, so the synchronized blocks here and in the
		// lifecycle callbacks exclude each other.
		mLock = this;

		if (clientContext == null)
			throw new IllegalArgumentException("Context argument is null");

		if (callback == null)
			throw new IllegalArgumentException("OnDolbyAudioProcessingEventListener argument is null");

		// Runs while mDsProfileNames is still null, so its clear is skipped; the list is allocated
		// on the next line.
		resetState();
		mDsProfileNames = new ArrayList<String>();

		// When DS is absent, no thread is started and the callback is not kept, so every later
		// public call fails validateInitialised.
		if (checkDolbySurroundIntegrationAvailable())
		{
			mDsIntegrationAvailable = true;
			mApplicationCallback = callback;

			// The thread must be started before getLooper, which waits for the looper to be
			// prepared; passing the thread as the callback routes messages to its handleMessage.
			mHdlThread  = new DsClientHandlerThread("DsClientHandlerThread", clientContext);
			mHdlThread.start();
			mHandler = new Handler(mHdlThread.getLooper(), mHdlThread);

			if(mHdlThread == null || !mHdlThread.isAlive())
				throw new RuntimeException("DsClientHandlerThread thread creation failed");

			// The client is created asynchronously, so the constructor returns before
			// onClientConnected, and the manager is not yet usable.
			mHandler.sendEmptyMessage(MSG_CREATE_DS_CLIENT);

			if (Build.VERSION.SDK_INT >= ICS_API_LEVEL) {
				synchronized (mLock) {
					try {
						// The creating activity is recorded now so that it counts as visible; the
						// contains check in onActivityResumed prevents a duplicate entry.
						if (clientContext instanceof Activity) {
							((Activity)clientContext).getApplication().registerActivityLifecycleCallbacks(mAppCallback);   
							mActList.add(clientContext.getClass().getName());
							mIsActivity = true;
							mClientContext = clientContext;
							DLog.d(TAG, "registerActivityLifecycleCallbacks in " + clientContext.getClass().getName());
						} else if (clientContext instanceof Service) {
							((Service)clientContext).getApplication().registerActivityLifecycleCallbacks(mAppCallback);   
							mIsService = true;
							mClientContext = clientContext;
							DLog.d(TAG, "registerActivityLifecycleCallbacks in " + clientContext.getClass().getName());
						} else if (clientContext instanceof Application) {
							((Application)clientContext).registerActivityLifecycleCallbacks(mAppCallback);
							mIsApplication = true;
							mClientContext = clientContext;
							DLog.d(TAG, "registerActivityLifecycleCallbacks in " + clientContext.getClass().getName());
						} else if (clientContext instanceof Context){
							((Application)clientContext.getApplicationContext()).registerActivityLifecycleCallbacks(mAppCallback);   
							mIsBaseContext = true;
							mClientContext = clientContext;
						}
					} catch (Throwable e) {
						DLog.d(TAG, "registerActivityLifecycleCallbacks exception:" + e.getMessage() );
					}
				}
			}

			// A null profile falls back to MOVIE.
			if(profile != null)
				mUserProfile = profile;
			else
				mUserProfile = PROFILE.MOVIE;
		}

		DLog.d(TAG, "/DsClientManager()");
	}
    
	/**
	 * A single instance is kept so that release can unregister the same object that was
	 * registered.
	 */
	private AppActivityLifecycleCallbacks mAppCallback = new AppActivityLifecycleCallbacks();

	/**
	 * Only the resumed and stopped events matter; they maintain mActList and the access right.
	 */
	private class AppActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			synchronized (mLock) {
				String activityName = activity.getClass().getName();
				DLog.d(TAG, "onActivityResumed: " + activityName);

				// An empty list means no tracked activity was visible, so access is requested
				// again when the first activity comes back to the foreground. Before the client
				// exists there is nothing to ask: it requests access itself once connected.
				if (mActList.isEmpty() && mDolbyClient != null) {
					DLog.d(TAG, "Request the access right.");
					mDolbyClient.requestAccessRight(false);
				}

				// Entries are keyed by class name, so each activity class appears at most once.
				if (!mActList.contains(activityName)){
					mActList.add(activityName);
					DLog.d(TAG, "Activitys:" + mActList.toString());
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			synchronized (mLock) {
				String activityName = activity.getClass().getName();
				DLog.d(TAG, "onActivityStopped: " + activityName);

				if (mActList.contains(activityName)) {
					mActList.remove(activityName);
					DLog.d(TAG, "Activitys:" + mActList.toString());
				}

				// Release the access right only when all views of the client application are not visible.
				if (mActList.isEmpty() && mDolbyClient != null) {
					DLog.d(TAG, "Release the access right.");
					mDolbyClient.abandonAccessRight();
				}
			}
		}
	};
    
	/**
	 * Reports true whenever no tracked activity is visible, including when lifecycle tracking was
	 * never registered.
	 */
	private boolean isAppInBackground() {
		synchronized (mLock) {
			boolean ret = mActList.isEmpty();
			DLog.d(TAG, "isAppInBackground:" + ret + " Activitys:" + mActList.toString());
	    
			return ret;
		}
	}

	/**
	 * Used at construction and at the end of release. The system snapshot, thread, handler and
	 * callback fields are not touched here.
	 */
	private void resetState()
	{
		mDsIntegrationAvailable = false;
		mDsInitialised = false;
		if (mDsProfileNames != null)
			mDsProfileNames.clear();
		mDolbyClient = null;

		mApplicationDsSettings = null;
		mApplicationDsProfileIndex = DEFAULT_PROFILE_INDEX;
		mApplicationDsEnabled = true;

		mCachedSettingsSystem = false;
		mAppSessionPaused = false;
		mIsActivity = false;
		mIsService = false;
		mIsApplication = false;
		mIsBaseContext = false;
		mClientContext = null;
		if (mProfileIndex != null)
			mProfileIndex.clear();

		mActList.clear();

		mUserProfile = DolbyAudioProcessing.PROFILE.MOVIE;
		mDsSuspended = false;
	}

	/**
	 * Reads the dolby.ds.state system property through reflection, because SystemProperties is a
	 * hidden platform class. Any non-empty value counts as present; otherwise the factory is
	 * asked.
	 */
	public static boolean checkDolbySurroundIntegrationAvailable()
	{
		DLog.d(TAG, "checkDolbySurroundIntegrationAvailable()");
		boolean dsAvailable = false;
		String dsState = null;

		try
		{
			Class systemPropertyClass = Class.forName("android.os.SystemProperties");
			Method methodGet = systemPropertyClass.getMethod("get", new Class[]{String.class});
			// The receiver is ignored because SystemProperties.get is static.
			dsState = (String)methodGet.invoke(systemPropertyClass, "dolby.ds.state");
		}
		catch(ClassNotFoundException classNotFoundException)
		{
			Log.e(TAG, "android.os.SystemProperties Class Not Found");
		}
		catch(NoSuchMethodException noSuchMethodException)
		{
			Log.e(TAG, "android.os.SystemProperties 'get' Method Not Found");
		}
		catch(Exception exception)
		{
			Log.e(TAG, "android.os.SystemProperties Check Failed");
			exception.printStackTrace();
		}

		// A null result (lookup failed) or an empty value falls through to the factory check.
		if(dsState != null && !dsState.isEmpty())
		{
			dsAvailable = true;
			Log.i(TAG, "SystemProperties.get('dolby.ds.state') is: " + dsState);
		}

		if (!dsAvailable)
			dsAvailable = DsClientFactory.isDsClientAvailable();

		if(!dsAvailable)
			Log.w(TAG, "Dolby Surround Audio Processing Not Available on this Android device");

		DLog.d(TAG, "checkDolbySurroundIntegrationAvailable() = "+ dsAvailable);

		return dsAvailable;
	}

	/**
	 * Holds the context only weakly, so the thread does not keep an activity alive.
	 */
	private class DsClientHandlerThread extends HandlerThread implements Handler.Callback
	{
		private WeakReference<Context> mContext = null;
		public DsClientHandlerThread(String name, Context context) 
		{
			super(name);
			mContext = new WeakReference<Context>(context);

		}

		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_CREATE_DS_CLIENT:
			{
				DLog.d(TAG, "handleMessage CurrentThread = "+ Thread.currentThread().getName() + " id:" +  Thread.currentThread().getId());
				// If the context has been collected, no client is created, onClientConnected never
				// arrives and the manager stays uninitialised.
				Context context = mContext.get();
				if(context != null)
				{
                    /**
                     * Connect to ADS/DS enabling service when DSClientEventListener is implemented
                     */
					mDolbyClient = DsClientFactory.createDsClient(context, DsClientManager.this);
					mDolbyClient.init();
				}
				break;
			}
			case MSG_ON_ENABLED:
			{
				// The message can outlive initialisation, so the state is checked again;
				// exceptions such as the paused check are only logged.
				if(isDolbySurroundAvailable() && isDolbySurroundInitialised())
				{
					// obj carries the boxed app state posted by onDolbySurroundOn.
					boolean isEnabled = (Boolean)msg.obj;
					DLog.d(TAG, "handleMessage( MSG_ON_ENABLED on = "+ isEnabled + " )");
					try
					{
						setDolbySurroundEnabled(isEnabled);
					}
					catch (Exception e)
					{
						Log.d(TAG, "MSG_ON_ENABLED " + e.getMessage()); 
					}
				}
				break;
			}
			case MSG_PROFILE_CHANGED:
			{
				// Re-selects the app's stored index; the message carries no value of its own.
				if (isDolbySurroundAvailable() && isDolbySurroundInitialised() )
				{
					DLog.d(TAG, "handleMessage( MSG_PROFILE_CHANGED, reset the profile index to "+ mApplicationDsProfileIndex + " )");

					try
					{
						mDolbyClient.setSelectedDolbyProfile(mApplicationDsProfileIndex);
					}
					catch (Exception e)
					{
						// Only logged: thrown on the handler thread, it would reach no caller and
						// end the process.
						Log.e(TAG, "Internal Exception. DsClient call failed: " + e.getMessage());
					}
				}
				break;
			}
			}
			// Every message, including unknown codes, is reported as handled.
			return true;
		}
	}

	public boolean isDolbySurroundAvailable()
	{
		return mDsIntegrationAvailable;
	}

	public boolean isDolbySurroundInitialised()
	{
		DLog.d(TAG, "isDolbySurroundInitialised() = " + mDsInitialised);
		return mDsInitialised;
	}

	/**
	 * Zero before connection and never more than MAX_AVAILABLE_PROFILES.
	 */
	public int getNumberOfDolbySurroundProfile()
	{
		/**
		 * DS Present these are number of profiles available 
		 */
		return mDsProfileNames.size();
	}

	/**
	 *  Internal API. Validates whether DS is available and also has been completely initialised.<p>
	 */
	private void validateInitialised()
	{
		DLog.d(TAG, "validateInitialised()");

		if(!isDolbySurroundInitialised() )
		{
			Log.e(TAG, "onClientConnected not yet received. Throwing IllegalStateException");
			throw new IllegalStateException("onClientConnected not yet received");
		}
		DLog.d(TAG, "/validateInitialised()");
	}

	private void validateSuspended() {
		DLog.d(TAG, "validateInitialised()");

		if (mAppSessionPaused) {
			throw new UnsupportedOperationException("Dolby audio processing is Paused.");
		}
	}

	/**
	 * Accepts 0 to count minus 1. With 4 profiles, -1 and 4 throw; before connection the count is
	 * 0, so every index throws.
	 */
	private void validateProfileIndex(int profile)
	{
		DLog.d(TAG, "validateProfileIndex(" + profile + ")");

		int maxProfiles = getNumberOfDolbySurroundProfile();
		//DolbySurround Private profile is not allowed. Hence profile > maxProfiles
		if(profile < 0 || profile > maxProfiles - 1)
		{
			String error = "Invalid profile index " + "("+ profile + ")" ;
			Log.e(TAG, error + ". Throwing IllegalArgumentException");
			throw new IllegalArgumentException(error);
		}

		DLog.d(TAG, "/validateProfileIndex()");
	}

	/**
	 * Turns Dolby Surround Enabled or Disabled.
	 *
	 * @param enabled Specify TRUE or FALSE
	 * @exception IllegalStateException Dolby Surround is not initialised properly.
	 * @exception UnsupportedOperationException Processing is paused or an internal error occured, retry later.
	 */
	public void setDolbySurroundEnabled(boolean enabled)
	{
		DLog.d(TAG, "setDolbySurroundEnabled("+ enabled + ")");

		// Checks initialisation before the pause check, so an unconnected manager reports
		// IllegalStateException first.
		validateInitialised();

		validateSuspended();

		//Fail on any positive value returned by DSClient.setDsOn
		if(mDolbyClient.setDsOn(enabled) > 0)
			throw new UnsupportedOperationException(String.format("Internal DSClient.setDsOn(%b) Failed!", enabled));

		// Stored only after the client accepted it; onDolbySurroundOn uses this value when
		// overriding outside changes.
		mApplicationDsEnabled = enabled;

		DLog.d(TAG, "/setDolbySurroundEnabled() " + mApplicationDsEnabled);
	}

	/**
	 * Reads the live client state rather than mApplicationDsEnabled, and wraps any client failure
	 * in IllegalStateException.
	 */
	public boolean isDolbySurroundEnabled()
	{
		DLog.d(TAG, "isDolbySurroundEnabled()");
		validateInitialised();

		boolean dsEnabled = false;

		try
		{
			dsEnabled = mDolbyClient.getDsOn();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Internal Exception. DSClient.getDsOn() Failed : " + e.getMessage());
			throw new IllegalStateException(e);
		}

		Log.i(TAG, "/isDolbySurroundEnabled() "+ dsEnabled);
		return dsEnabled;
	}

	/**
	 * The index is a position in mDsProfileNames, checked against its size.
	 */
	public String getCurrentIndexProfileName(int profile)
	{
		DLog.d(TAG, "getCurrentIndexProfileName("+ profile + ")");

		validateInitialised();
		validateProfileIndex(profile);

		DLog.d(TAG, "/getCurrentIndexProfileName()");

		return mDsProfileNames.get(profile);
	}


	/**
	 * Changes the selected profile
	 * @param profile Profile to select, mapped to an index using {@link #getProfileIndex}
	 * @return false if the profile could not be selected
	 * @exception IllegalStateException Dolby Surround is not initialised properly.
	 * @exception IllegalArgumentException Invalid profile specified by the user.
	 * @exception UnsupportedOperationException Dolby audio processing is paused.
	 */
	public boolean setProfile(PROFILE profile)
	{
		// Mapping runs before validation. A null profile throws IllegalArgumentException here, and
		// an unmapped profile yields -1, which validateProfileIndex then rejects.
		int profileIndex = getProfileIndex(profile);
		Log.i(TAG, "setProfile(" + profile.name() + ")");

		validateInitialised();

		validateSuspended();

		validateProfileIndex(profileIndex);

		/**
		 * Don't allow setting profile if Dolby Audio Processing is disabled
		 */
		if(!mDolbyClient.getDsOn())
		{
			Log.e(TAG, "Now Dolby Audio Processing is disabled and can't change the profile!. Throwing IllegalStateException");
			throw new IllegalStateException("Now Dolby Audio Processing is disabled and can't change the profile!");	
		}

		// Client failures become IllegalStateException and leave mApplicationDsProfileIndex
		// unchanged.
		try
		{
			/**
			 * Before changing to new profile, reset the changed profile 
			 * parameters to the default once. 
			 */
			mDolbyClient.resetProfile(profileIndex);

			// On refusal, returns without updating the stored index, so later overrides keep the
			// previous profile.
			if (!mDolbyClient.setSelectedDolbyProfile(profileIndex))
				return false;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Internal Exception. DsClient call failed: " + e.getMessage());
			throw new IllegalStateException(e);
		}

		// Recorded so that onProfileSelected re-selects this index if the client switches away.
		mApplicationDsProfileIndex = profileIndex;

		Log.i(TAG, "/setProfile(" + profileIndex + ")");
		return true;
	}

	/**
	 * Maps the client's selected index to a PROFILE. For example, with 4 profiles and a selected
	 * index of 5, the index becomes -1; no map entry has -1, so DOLBY_PRIVATE_PROFILE is returned.
	 */
	public PROFILE getProfile()
	{
		DLog.d(TAG, "getProfile()");
		validateInitialised();

		int profileIndex = 0;
		try
		{
			int maxProfiles = getNumberOfDolbySurroundProfile();

			int selectedProfile = mDolbyClient.getSelectedProfile();
			/**
			 * Private profile is not allowed by DsClientManager wrapper,
			 * hence this change
			 */
			if(selectedProfile > maxProfiles - 1)
				selectedProfile = DS_PRIVATE_PROFILE;

			profileIndex = selectedProfile;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Internal Exception. DSClient.getSelectedProfile() Failed : " + e.getMessage());
			throw new IllegalStateException(e);
		}

		PROFILE ret = getProfileByIndex(profileIndex);

		Log.i(TAG, "/getProfile() = " + ret.name());
		return ret;
	}

	/**
	 * The system branch snapshots on/off, index and settings; the app branch snapshots only index
	 * and settings and keeps mApplicationDsEnabled. Client failures become IllegalStateException.
	 */
	private int getDolbySurroundConfig(int config)
	{
		DLog.d(TAG, "getDolbySurroundConfig("+ config + ")");

		if(config == SYSTEM_DS_CONFIG)
		{
			try
			{
				mSystemDsEnabled = mDolbyClient.getDsOn();
				mSystemDsProfileIndex = mDolbyClient.getSelectedProfile();
				mSystemDsSettings = mDolbyClient.getProfileSettings(mSystemDsProfileIndex);
				DLog.d(TAG, "Caching System config, DS is: " + mSystemDsEnabled + " PROFILE is:" + mSystemDsProfileIndex);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Internal Exception. DSClient System settings caching Failed : " + e.getMessage());
				e.printStackTrace();

				throw new IllegalStateException(e);
			}
		}
		else if(config == APP_DS_CONFIG)
		{
			try
			{
				mApplicationDsProfileIndex = mDolbyClient.getSelectedProfile();
				mApplicationDsSettings = mDolbyClient.getProfileSettings(mApplicationDsProfileIndex);
				DLog.d(TAG, "Caching App config, DS is: " + mApplicationDsEnabled + " PROFILE is:" + mApplicationDsProfileIndex);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Internal Exception. DSClient App settings caching Failed : " + e.getMessage());
				e.printStackTrace();

				throw new IllegalStateException(e);
			}
		}	
		else
		{
			DLog.d(TAG, "/getDolbySurroundConfig() : DSERR");
			return DSERR;
		}

		DLog.d(TAG, "/getDolbySurroundConfig()");
		return DSOK;
	}

	/**
	 * Writes in the order settings, then selection, then on/off. The system branch ignores the
	 * setDsOn result, while the app branch uses it to set mDsSuspended.
	 */
	private int setDolbySurroundConfig(int config)
	{
		DLog.d(TAG, "setDolbySurroundConfig("+ config + ")");

		if(config == SYSTEM_DS_CONFIG)
		{
			try
			{
				DLog.d(TAG, "Restoring System config, DS is: " + mSystemDsEnabled + " PROFILE is:" + mSystemDsProfileIndex);
				mDolbyClient.setProfileSettings(mSystemDsProfileIndex, mSystemDsSettings);
				mDolbyClient.setSelectedProfile(mSystemDsProfileIndex);
				mDolbyClient.setDsOn(mSystemDsEnabled);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Internal Exception. DSClient system settings restore Failed : " + e.getMessage());
				e.printStackTrace();

				throw new IllegalStateException(e);
			}
		}
		else if(config == APP_DS_CONFIG)
		{
			try
			{
				DLog.d(TAG, "Restoring App config, DS is: " + mApplicationDsEnabled + " PROFILE is:" + mApplicationDsProfileIndex);
				mDolbyClient.setProfileSettings(mApplicationDsProfileIndex, mApplicationDsSettings);
				mDolbyClient.setSelectedDolbyProfile(mApplicationDsProfileIndex);

				// Cleared first, so a successful restore ends any earlier suspension.
				mDsSuspended = false;
				if(mDolbyClient.setDsOn(mApplicationDsEnabled) > 0) {
					mDsSuspended = true;
					Log.i(TAG, "Dolby audio processing is suspended now!");
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Internal Exception. DSClient App settings restore Failed : " + e.getMessage());
				e.printStackTrace();

				throw new IllegalStateException(e);
			}
		}	
		else
		{
			DLog.d(TAG, "/setDolbySurroundConfig() : DSERR");
			return DSERR;
		}

		DLog.d(TAG, "/setDolbySurrondConfig(" + config + ")");
		return DSOK;
	}

	/**
	 * With access, takes the access right, snapshots the system state and reapplies the app state;
	 * without it, only the flags change. An early return makes repeated calls harmless.
	 */
	public void saveSystemConfiguration(boolean access)
	{
		DLog.d(TAG, "saveSystemConfiguration");
		if(mCachedSettingsSystem)
		{
			DLog.d(TAG, "saveSystemConfiguration(). Already saved.");
			return;
		}

		if (access) {
			validateInitialised();
	
			mDolbyClient.requestAccessRight(true);
	
			// getDolbySurroundConfig throws on failure instead of returning DSERR here, so in that
			// case neither the app state nor the flags are applied.
			if(getDolbySurroundConfig(SYSTEM_DS_CONFIG) == DSOK)
				setDolbySurroundConfig(APP_DS_CONFIG);
	    }
	    
		mCachedSettingsSystem = true;
		mAppSessionPaused = false;

		DLog.d(TAG, "/saveSystemConfiguration : SAVED!");
	}

	/**
	 * Mirrors saveSystemConfiguration. With access it writes the snapshot back; in both cases it
	 * pauses the session and abandons the access right.
	 */
	public void restoreSystemConfiguration(boolean access)
	{
		DLog.d(TAG, "restoreSystemConfiguration");
		if(!mCachedSettingsSystem)
		{
			DLog.d(TAG, "/restoreSystemConfiguration. Already restored.");
			return;
		}

		if (access) {
			validateInitialised();

			mDolbyClient.requestAccessRight(false);

			setDolbySurroundConfig(SYSTEM_DS_CONFIG);
		}

		mCachedSettingsSystem = false;
		mAppSessionPaused = true;

		mDolbyClient.abandonAccessRight();
		
		DLog.d(TAG, "/restoreSystemConfiguration : RESTORED!");
	}

	public void releaseDolbySurround()
	{
		DLog.d(TAG, "releaseDolbySurround()");

		// Nulled first, so nothing reaches the app during teardown.
		mApplicationCallback = null;

		if(isDolbySurroundInitialised())
		{
			try
			{
				// Access is taken so the system configuration can be written back before the
				// client is released. The client is released even when that fails, and errors
				// are only logged so teardown can go on.
				try
				{
					mDolbyClient.requestAccessRight(false);

					setDolbySurroundConfig(SYSTEM_DS_CONFIG);
				}
				finally
				{
					mDolbyClient.release();
				}
			}
			catch (Exception e)
			{
				DLog.d(TAG, "Internal Exception. DSClient.release() Failed : " + e.getMessage());
			}
		}

		// Quitting stops further override messages from being handled.
		if((mHdlThread != null) && mHdlThread.isAlive())
		{
			DLog.d(TAG, "releaseDolbySurround() : quitting handler thread");
			mHdlThread.quit();
		}

		// Unregisters through the route chosen in the constructor; failures are only logged.
		synchronized (mLock) {
			try {
				if (mIsActivity && mClientContext != null) {
					((Activity)mClientContext).getApplication().unregisterActivityLifecycleCallbacks(mAppCallback);   
					DLog.d(TAG, "unregisterActivityLifecycleCallbacks in " + ((Activity)mClientContext).getClass().getName());
				} else if (mIsService && mClientContext != null) {
					((Service)mClientContext).getApplication().unregisterActivityLifecycleCallbacks(mAppCallback);   
					DLog.d(TAG, "unregisterActivityLifecycleCallbacks in " + ((Service)mClientContext).getClass().getName());
				}
				else if (mIsApplication && mClientContext != null) {
					((Application)mClientContext).unregisterActivityLifecycleCallbacks(mAppCallback);
					DLog.d(TAG, "unregisterActivityLifecycleCallbacks in " + ((Application)mClientContext).getClass().getName());
				}
				else if (mIsBaseContext && mClientContext != null) {
					((Application)mClientContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mAppCallback);   
				}
			} catch (Throwable e) {
				DLog.d(TAG, "unregisterActivityLifecycleCallbacks exception:" + e.getMessage() );
			}
		}

		// Clears initialisation, so every public call throws again after release.
		resetState();
		DLog.d(TAG, "/releaseDolbySurround()");
	}


	/**
	 * Looks up by enum name. Keys were upper-cased in onClientConnected, so a client name of Movie
	 * matches PROFILE.MOVIE; a name with no entry gives -1.
	 */
	public int getProfileIndex(PROFILE profileName)
	{
		int index = DS_PRIVATE_PROFILE;

		if(profileName == null)
			throw new IllegalArgumentException("Profile argument is null");

		if(mProfileIndex == null)
			throw new IllegalStateException();

		if(mProfileIndex.containsKey(profileName.name()))
		{
			index = mProfileIndex.get(profileName.name());
		}

		return index;
	}

	/**
	 * Linear scan over the map; an index with no entry, such as -1, yields DOLBY_PRIVATE_PROFILE.
	 */
	public PROFILE getProfileByIndex(int index)
	{
		PROFILE name = PROFILE.DOLBY_PRIVATE_PROFILE;
		Iterator<Map.Entry<String, Integer>> it = mProfileIndex.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, Integer> pairs = it.next();
			/**
			 * There should be always a <name, index> pass
			 */
			String profileName = pairs.getKey();
			int idx = pairs.getValue();
			if(idx == index)
			{
				name = PROFILE.valueOf(profileName);
				break;
			}
		}

		return name;
	}

	// Overrides for interface implemented
	@Override
	public void onClientConnected()
	{
		// Any exception in the block below releases everything and returns without notifying the
		// listener.
		DLog.d(TAG, "onClientConnected()");

		/**
		 * In case of exceptions release ds settings and
		 * return
		 */

		// DsClient client connected, get the capabilitied
		try
		{
			if(mDsProfileNames == null)
			{
				DLog.d(TAG, "onClientConnected() FAILED : mDsProfileNames == null");
				throw new IllegalStateException();
			}
			if(mDolbyClient == null)
			{
				DLog.d(TAG, "onClientConnected() FAILED : mDolbyClient == null");
				throw new RuntimeException();
			}
			if(mHdlThread == null)
			{
				DLog.d(TAG, "onClientConnected() FAILED : mHdlThread == null");
				throw new RuntimeException();
			}
			if((mHdlThread != null) && !mHdlThread.isAlive())
			{
				DLog.d(TAG, "onClientConnected() FAILED : mHdlThread.isAlive() == false");
				throw new RuntimeException();
			}

			Log.i(TAG, "v" + mDolbyClient.getDsVersion() + "." + mDolbyClient.getDsApVersion());

			// Both tables are rebuilt from scratch, so a repeated connection does not accumulate
			// entries.
			mDsProfileNames.clear();

			String[] profileNames = mDolbyClient.getProfileNames();
			// For example, a client reporting 6 names gives 4; one reporting 2 gives 2.
			int maxAvailable =  profileNames.length > MAX_AVAILABLE_PROFILES ? MAX_AVAILABLE_PROFILES : profileNames.length;
			mProfileIndex.clear();

			//The client can report more than MAX_AVAILABLE_PROFILES, ensure we use only MAX_AVAILABLE_PROFILES
			for(int profile = 0; profile < maxAvailable; profile++)
			{
				mDsProfileNames.add(profileNames[profile]);
				// Keys are upper-cased, whatever the device's language, so that getProfileIndex can
				// look them up by PROFILE.name(). A reported name with no matching enum constant
				// still gets stored, but getProfileByIndex would then fail in PROFILE.valueOf.
				mProfileIndex.put(profileNames[profile].toUpperCase(Locale.ROOT), profile);
			}	
			Log.d(TAG, " DS Profile and Index : " + mProfileIndex.toString());

			// The system state is captured before anything is changed, so release and restore can
			// write it back.
			mSystemDsEnabled = mDolbyClient.getDsOn();

			mSystemDsProfileIndex = mDolbyClient.getSelectedProfile();

			mSystemDsSettings = mDolbyClient.getProfileSettings(mSystemDsProfileIndex);

			// The app state starts enabled, except on the model and build pairs matched by
			// isUnSupportedDevices, where it starts disabled.
			if(isUnSupportedDevices())
				mApplicationDsEnabled = false;
			else
				mApplicationDsEnabled = DEFAULT_DS_ENABLE_STATE;

			mDsSuspended = false;
			// setDsOn is called only when the states differ; a positive result marks processing as
			// suspended.
			if((mSystemDsEnabled != mApplicationDsEnabled) && (mDolbyClient.setDsOn(mApplicationDsEnabled) > 0)) {
				mDsSuspended = true;
				Log.i(TAG, "Dolby audio processing is suspended now!");
			}
			
			DLog.d(TAG, "onClientConnected() : mApplicationDsEnabled = "+  mApplicationDsEnabled);
			
			mApplicationDsProfileIndex = getProfileIndex(mUserProfile);

			/**
			 * Before changing to new profile, reset the changed profile 
			 * parameters to the default once, on initialisation.
			 */
			mDolbyClient.resetProfile(mApplicationDsProfileIndex);
			// The profile is reset to its defaults before it is selected, as setProfile also does.
			mDolbyClient.setSelectedDolbyProfile(mApplicationDsProfileIndex);

			// The snapshot is now held, so saveSystemConfiguration returns early until a restore.
			mCachedSettingsSystem = true;

			// Set last, so the public APIs work only after every step above has succeeded.
			mDsInitialised = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "onClientConnected() Exception on Initialisation: " + e.getMessage());
			e.printStackTrace();
			releaseDolbySurround();
			return;
		}

		// The listener is told only after a successful initialisation.
		if(mApplicationCallback != null)
			mApplicationCallback.onDolbyAudioProcessingClientConnected();

		DLog.d(TAG, "/onClientConnected()");
	}
    
	/**
	 * Returns true only when the model and release match one of the pairs and the display build
	 * sorts before the paired constant, ignoring case.
	 */
	public boolean isUnSupportedDevices() {
		String device_model_name = Build.MODEL;
		String version = Build.VERSION.RELEASE;
		String buildVersion = Build.DISPLAY;
		String deviceBaseLineBuildInfo = Build.VERSION.INCREMENTAL;

		Log.d(TAG, "device build model = " + device_model_name); 
		if(device_model_name.equalsIgnoreCase(GALAXY_TAB3_8)
				&& version.equalsIgnoreCase(Android_Version))	
		{
			if(	buildVersion.compareToIgnoreCase(Samsung_Supported_Build_1) < 0)
				return true;
		}
		if(device_model_name.equalsIgnoreCase(GALAXY_TAB3_10)
				&& version.equalsIgnoreCase(Android_Version))	
		{
			if(	buildVersion.compareToIgnoreCase(Samsung_Supported_Build_2) < 0)
				return true;
		}

		return false;
	}

	//Overrides for interface implemented
	@Override
	public void  onClientDisconnected()
	{
		Log.w(TAG, "onClientDisconnected()");

		if(mApplicationCallback != null)
			mApplicationCallback.onDolbyAudioProcessingClientDisconnected();

		DLog.d(TAG, "/onClientDisconnected()");
	}

	/**
	 * While the app is visible, not paused or suspended, and the reported state differs from its
	 * own, the app's state is re-posted instead. For example, if the app wants on and another
	 * party turns processing off, a message carrying true is posted. Otherwise the change is
	 * forwarded only when the app is in the background.
	 */
	@Override
	public void onDolbySurroundOn(boolean on)
	{
		if(isDolbySurroundAvailable() && isDolbySurroundInitialised() && ((mApplicationDsEnabled != on) && !mAppSessionPaused && !isAppInBackground() && !mDsSuspended))
		{
			//Do not notify application of this
			DLog.d(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
			Log.w(TAG, " ** Overriding onDolbySurroundOn("+ on + ") with '" + mApplicationDsEnabled + "' ** ");
			DLog.d(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");

			if((mHdlThread == null) || !mHdlThread.isAlive())
			{
				Log.e(TAG, "DsClientHandlerThread is not alive.");
			}
			else
			{
				// The override is handed to the handler thread instead of calling the client from
				// inside its callback.
				Message msg = mHandler.obtainMessage(MSG_ON_ENABLED);
				msg.obj = mApplicationDsEnabled;
				mHandler.sendMessage(msg);
			}
		}
		else
		{
		    if (mApplicationCallback != null && isAppInBackground())
		    	mApplicationCallback.onDolbyAudioProcessingEnabled(on);
		}

		DLog.d(TAG, "/onDolbySurroundOn()");
	}

	@Override
	public void  onProfileNameChanged(int profile, String name)
	{
		DLog.d(TAG, "onProfileNameChanged( profile = " + profile + ", name = " + name + ")");
	}

	/**
	 * An index beyond the mapped profiles is forwarded as -1, but the override test compares the
	 * raw index against the stored one. For example, with 4 profiles and the app on index 1, a
	 * reported index of 2 posts MSG_PROFILE_CHANGED while the app is visible.
	 */
	@Override
	public void onProfileSelected(int profile)
	{
		//We allow only for the 4 profiles, on others like "Private Profile" return -1
		int profileIndex = profile;
		int maxProfiles = getNumberOfDolbySurroundProfile();
		if(profile > maxProfiles - 1)
			profileIndex = DS_PRIVATE_PROFILE;

		DLog.d(TAG, "onProfileSelected( profile = " + profileIndex + ")");

		if(isDolbySurroundAvailable() && isDolbySurroundInitialised() && ((mApplicationDsProfileIndex != profile) && !mAppSessionPaused && !isAppInBackground() && !mDsSuspended))
		{
			//Do not notify application of this
			DLog.d(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
			Log.w(TAG, " ** Overriding onProfileSelected(" + profile + ") with '" + mApplicationDsProfileIndex + "' ** ");
			DLog.d(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");

			if((mHdlThread == null) || !mHdlThread.isAlive())
			{
				Log.e(TAG, "DsClientHandlerThread is not alive.");
			}
			else
			{
				Message msg = mHandler.obtainMessage(MSG_PROFILE_CHANGED);
				mHandler.sendMessage(msg);
			}
		}
		else
		{
		    // Forwarded only while the app is in the background; a change that arrives in the
		    // foreground and is not overridden is not reported.
		    if (mApplicationCallback != null && isAppInBackground()) 
			mApplicationCallback.onDolbyAudioProcessingProfileSelected(getProfileByIndex(profileIndex));
		}

		DLog.d(TAG, "/onProfileSelected()");
	}

	/**
	 * Settings changes are only logged and never forwarded.
	 */
	@Override
	public void onProfileSettingsChanged(int profile)
	{
		DLog.d(TAG, "onProfileSettingsChanged( profile = " + profile + ")");
	}
}
