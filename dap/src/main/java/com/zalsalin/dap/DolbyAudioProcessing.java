package com.zalsalin.dap;

import android.content.Context;
import android.util.Log;

/**
 * <p>Interface to control Dolby audio processing for the playback of an application.</p>
 *
 * <p>DolbyAudioProcessing is created with a specific profile, and is switched on or off
 * via {@link #setEnabled(boolean)}.
 *
 * <p>DolbyAudioProcessing state: <ul>
 * <li>Use the method {@link #isEnabled()} to check if the object is enabled or disabled.</li>
 * <li>Use the method {@link #setEnabled(boolean)} to enable or disable the object.</li>
 * </ul>
 *
 * <p>DolbyAudioProcessing profile selection: <ul>
 * <li>Use the method {@link #getSelectedProfile()} to get the current profile.</li>
 * <li>Use the method {@link #setProfile(PROFILE)} to set a specific profile.</li>
 * </ul>
 *
 * <p>DolbyAudioProcessing lifetime: <ul>
 * <li>Use the static method {@link #getDolbyAudioProcessing(Context, PROFILE, OnDolbyAudioProcessingEventListener)}
 *     to create the instance of this class.</li>
 * <li>Note that only one class instance is available at any time.</li>
 * <li>Use the method {@link #restartSession()} to restart the session of this object.</li>
 * <li>Use the method {@link #suspendSession()} to suspend the session of this object.</li>
 * <li>Use the method {@link #release()} to release the object and free related resources of this object.</li>
 * </ul>
 *
 * <p>Internal state of DolbyAudioProcessing: <ul>
 * <li>After {@link #release()}, the internal state is invalid and the public API methods throw IllegalStateException.</li>
 * </ul>
 *
 */
public class DolbyAudioProcessing {

    /**
     * Every message from this class is logged under this tag, including the version line printed
     * on each getDolbyAudioProcessing call.
     */
    private static final String TAG = "DolbyAudioProcessing";

    /**
     * Dolby AP (Dolby Surround) Mode (i.e. Profile) for {@link #setProfile(PROFILE)}.
     */
    public enum PROFILE {
        MOVIE,//standard movie profile
        MUSIC,//standard music profile
        GAME,//standard game profile
        VOICE,//standard voice profile
        DOLBY_PRIVATE_PROFILE//private Dolby profile
    }

    //static inner class defined here. provide singleton for creating Dolby Processing instance
    private static class DolbyAudioProcessingHolder {
        /**
         * Holds the one live instance. It is set and cleared only under the class lock, in
         * getDolbyAudioProcessing and release(), so a new instance can be created only after the
         * previous one was released or rejected.
         */
        private static DolbyAudioProcessing sInstance = null;
    }

    /**
     * Null after release(). Every public method except release() checks this first and throws
     * IllegalStateException, which is how the released state is detected.
     */
    private DsClientManager mDS = null; // client class

    /**
     * @param context                the context to use with this object.
     * @param profile                specifies which DAP profile to apply to the playback of the application stream,
     *                               and the variable input can be any one item of the enum type DolbyAudioProcessing.PROFILE.
     * @param processingEventListener interface for client to receive callbacks on audio effect control changes
     *                               null if no notifications are required.
     * @return the instance, or null if Dolby audio processing is not available.
     * @throws IllegalArgumentException
     * @throws IllegalStateException    if an instance already exists.
     * @throws RuntimeException
     */
    public static DolbyAudioProcessing getDolbyAudioProcessing(Context context, PROFILE profile,
                                                               OnDolbyAudioProcessingEventListener processingEventListener)
            throws IllegalArgumentException, IllegalStateException, RuntimeException {
        DLog.d(TAG, "getDolbyAudioProcessing()");

        // Prevent wrong parallel update on sInstance
        synchronized (DolbyAudioProcessing.class) {
            Log.i(TAG, "DolbyAudioProcessing v" + DolbyAudioProcessingVersion.DAP_JAR_VERSION + "." + DolbyAudioProcessingVersion.DAP_JAR_VERSION_BUILD);

            // only allow an instance of DolbyAudioProcessing to be created
            if (DolbyAudioProcessingHolder.sInstance != null) {
                // If the instance already created, raise an exception
                Log.w(TAG, "getDolbyAudioProcessing() Already exists. ");
                // The null check and the assignment below run under the same lock, so two
                // concurrent callers cannot both pass; the second one gets this exception.
                throw new IllegalStateException("DolbyAudioProcessing instance already exists.");
            }

            // If the constructor throws, the assignment never happens, the holder stays null and
            // the exception reaches the caller.
            DolbyAudioProcessingHolder.sInstance = new DolbyAudioProcessing(context, profile, processingEventListener);

            // If the instance is not usable, drop it and return null
            if (DolbyAudioProcessingHolder.sInstance == null || !DolbyAudioProcessingHolder.sInstance.isAvailable() || DolbyAudioProcessingHolder.sInstance.isUnSupportedDevices()) {
                Log.e(TAG, "getDolbyAudioProcessing() FAILED! Integrated Dolby Audio Processing Not Available");
                // The rejected object is cleared inside the lock, so it is never returned and does
                // not block a later call from trying again.
                DolbyAudioProcessingHolder.sInstance = null;
                return null;
            }
        }
        DLog.d(TAG, "/getDolbyAudioProcessing()");
        return DolbyAudioProcessingHolder.sInstance;
    }

    /**
     * see {@link #getDolbyAudioProcessing(Context, PROFILE, OnDolbyAudioProcessingEventListener)}.
     *
     * <p>Private constructor.
     */
    private DolbyAudioProcessing(Context context, PROFILE profile, OnDolbyAudioProcessingEventListener processingEventListener)
            throws IllegalArgumentException, RuntimeException {
        DLog.d(TAG, "DolbyAudioProcessing()");
        // Any exception from here propagates through getDolbyAudioProcessing and leaves no
        // instance registered.
        mDS = new DsClientManager(context, profile, processingEventListener);//Create the DS client manager.
    }


    /**
     * Does not check mDS, unlike the public methods; it is only called from
     * getDolbyAudioProcessing right after construction, while mDS is still set.
     */
    private boolean isUnSupportedDevices() {
        return mDS.isUnSupportedDevices();
    }

    /**
     * Checks if Dolby audio processing is available.
     *
     * @return true if Dolby Surround is available, false otherwise.
     */
    private boolean isAvailable() {
        // Like isUnSupportedDevices, this is called only before the instance is handed out, so mDS
        // is non-null here.
        Log.d(TAG, "isAvailable()");
        return mDS.isDolbySurroundAvailable();
    }

    /**
     * Enables or disables the DolbyAudioProcessing.
     *
     * @param enabled true to enable, false to disable.
     * @throws IllegalStateException  Invalid internal state: FAILED.
     * @throws UnsupportedOperationException The API is forbidden on Samsung Galaxy Tab3 devices: FAILED.
     * @throws RuntimeException
     */
    public void setEnabled(boolean enabled) throws IllegalStateException, UnsupportedOperationException, RuntimeException {
        DLog.d(TAG, "setEnabled()");

        // The released-state check comes before the device check, so after release() callers
        // always get IllegalStateException rather than a null dereference.
        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.setEnabled() Failed. Invalid internal state.");
        }

        // On devices rejected here the call throws even though the object is valid; isEnabled has
        // no such check and still works.
        if (mDS.isUnSupportedDevices()) { // unsupported Samsung Galaxy Tab3 devices for this API
            throw new UnsupportedOperationException("DolbyAudioProcessing.setEnabled() is forbidden on the Samsung Galaxy Tab3 devices.");
        }

        mDS.setDolbySurroundEnabled(enabled);
    }

    /**
     * Returns whether the DolbyAudioProcessing is enabled.
     *
     * @return true if the DolbyAudioProcessing is enabled, false otherwise.
     * @throws IllegalStateException  Invalid internal state: FAILED.
     * @throws RuntimeException
     */
    public boolean isEnabled() throws IllegalStateException, RuntimeException {
        Log.i(TAG, "isEnabled()");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.isEnabled() Failed. Invalid internal state.");
        }

        return mDS.isDolbySurroundEnabled();
    }

    /**
     * Gets the number of supported profiles.
     *
     * @return the number of supported profiles.
     * @throws IllegalStateException Invalid internal state: FAILED.
     */
    private int getNumProfiles() {
        DLog.d(TAG, "getNumProfiles()");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.getNumProfiles() Failed. Invalid internal state.");
        }

        return mDS.getNumberOfDolbySurroundProfile();
    }

    /**
     * Gets the name of the profile at the given index.
     *
     * @param profileIndex is a value between 0 and {@link #getNumProfiles()} - 1.
     * @return the profile name.
     * @throws IllegalStateException Invalid internal state: FAILED.
     */
    private String getProfileName(int profileIndex) {
        DLog.d(TAG, "getProfileName(" + profileIndex + ")");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.getProfileName() Failed. Invalid internal state.");
        }

        return mDS.getCurrentIndexProfileName(profileIndex);
    }

    /**
     * Sets the current profile.
     * See {@link PROFILE} for details.
     *
     * @param profile the DolbyAudioProcessing profile to set: {@link PROFILE}.
     * @throws IllegalArgumentException
     * @throws IllegalStateException    Invalid internal state: FAILED.
     * @throws UnsupportedOperationException The API is forbidden on this device, or setting the profile failed.
     * @throws RuntimeException
     */
    public void setProfile(PROFILE profile) throws IllegalArgumentException, UnsupportedOperationException, RuntimeException, IllegalStateException {
        Log.i(TAG, "setProfile()");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.setProfile() Failed. Invalid internal state.");
        }

        if (mDS.isUnSupportedDevices()) { // unsupported Samsung Galaxy Tab3 devices for this API
            throw new UnsupportedOperationException("DolbyAudioProcessing.setProfile() API is forbidden on this devices.");
        }

        // mDS.setProfile reports failure by returning false; this turns that into an exception so
        // the failure cannot go unnoticed.
        if (false == mDS.setProfile(profile)) {
            throw new UnsupportedOperationException("DolbyAudioProcessing.setProfile(" + profile + ") failed!");
        }
    }

    /**
     * Gets the current profile.
     *
     * @throws IllegalStateException  Invalid internal state: FAILED.
     * @throws RuntimeException
     * @return A {@link PROFILE} value contains the profile that is currently applied to the DolbyAudioProcessing.
     */
    public PROFILE getSelectedProfile() throws IllegalStateException, RuntimeException {
        Log.i(TAG, "getSelectedProfile()");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.getSelectedProfile() Failed. Invalid internal state.");
        }

        return mDS.getProfile();
    }

    /**
     * Suspends the session for this object by restoring the system configuration.
     *
     * @throws IllegalStateException Invalid internal state: FAILED.
     * @throws RuntimeException
     */
    public void suspendSession() throws IllegalStateException, RuntimeException {
        Log.i(TAG, "suspendSession()");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.suspendSession() Failed. Invalid internal state.");
        }

        // Suspend and restart only restore or save the system configuration; unlike setEnabled and
        // setProfile, they skip the device check.
        mDS.restoreSystemConfiguration(true);
    }

    /**
     * Restarts the session for this object by saving the system configuration.
     *
     * @throws IllegalStateException Invalid internal state: FAILED.
     * @throws RuntimeException
     */
    public void restartSession() throws IllegalStateException, RuntimeException {
        Log.i(TAG, "restartSession()");

        if (mDS == null) {
            throw new IllegalStateException("DolbyAudioProcessing.restartSession() Failed. Invalid internal state.");
        }

        mDS.saveSystemConfiguration(true);
    }

    /**
     * Releases the DolbyAudioProcessing and frees related resources of this object.
     */
    public void release() throws IllegalStateException, RuntimeException {
        Log.i(TAG, "release()");

        // Prevent wrong parallel update on sInstance
        synchronized (DolbyAudioProcessing.class) {
            // The null check makes a second release() a no-op that does not throw, unlike the
            // other public methods.
            if (mDS != null) {
                mDS.releaseDolbySurround();
                mDS = null;
                // Clearing the holder lets getDolbyAudioProcessing create a fresh instance; this
                // object stays unusable.
                DolbyAudioProcessingHolder.sInstance = null;
            }
        }
    }

}
