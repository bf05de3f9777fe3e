/*
 * Adapts the platform android.dolby.DsClient to the IDsClient interface and forwards its
 * IDsClientEvents callbacks to a DsClientEventListener. The constructor loads DsClient by
 * reflection and builds four tables of internal parameter values, one per profile id. init()
 * registers this object as the event listener and binds the service, and release() removes the
 * listener and unbinds. mDsClientConnected follows the connect and disconnect callbacks. Most
 * methods delegate directly, catching any exception, logging it and returning a default of 0,
 * false or null; setDsOn and setSelectedDolbyProfile add their own logic on top.
 */
package com.zalsalin.dap;

import android.content.Context;
import android.dolby.DsClient;
import android.dolby.DsClientSettings;
import android.dolby.IDsClientEvents;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DsClient13Wrapper implements IDsClient, IDsClientEvents {
    private static final String TAG = "DsClient13Wrapper";
    /**
     * mDsClient and mClientInstance end up as the same object: the typed field serves direct
     * calls, and the Object plus mClientClass serve reflective calls. All three stay null if
     * construction fails.
     */
    private DsClient mDsClient = null;
    private Class<?> mClientClass = null;
    private Object mClientInstance = null;
    /**
     * Set to true only by onClientConnected, and cleared by onClientDisconnected and release.
     */
    private boolean mDsClientConnected = false;
    private Context mContext = null;
    private DsClientEventListener mListener = null;
    /**
     * Indexed by profile id 0 to 3. Each map gives the single value that setSelectedDolbyProfile
     * writes for an internal parameter name; profile ids without a map get no parameters applied.
     */
    private ArrayList<HashMap<String, Integer>> mDsApParams = new ArrayList<HashMap<String, Integer>>();

    public DsClient13Wrapper(Context context, DsClientEventListener listener) {
        mDsClientConnected = false;
        mContext = context;
        mListener = listener;
        try {
            // newInstance uses the public no-argument constructor. The tables are filled only
            // after the instance is created, so a failure here leaves mDsApParams empty as well as
            // the client fields null.
            mClientClass = Class.forName("android.dolby.DsClient");
            mClientInstance = mClientClass.newInstance();
            mDsClient = (DsClient) mClientInstance;

            HashMap<String, Integer> map;
            // Table for profile id 0. All four tables hold the same 22 keys and differ only in
            // their values.
            map = new HashMap<String, Integer>();
            map.put("aoon", 2);
            map.put("dea", 5);
            map.put("ded", 0);
            map.put("deon", 1);
            map.put("dhrg", 0);
            map.put("dhsb", 96);
            map.put("dssa", 10);
            map.put("dssb", 96);
            map.put("dssf", 200);
            map.put("dvla", 7);
            map.put("dvle", 1);
            map.put("dvme", 0);
            map.put("geon", 0);
            map.put("iea", 10);
            map.put("ieon", 0);
            map.put("ngon", 2);
            map.put("plb", 0);
            map.put("plmd", 4);
            map.put("vdhe", 2);
            map.put("vmb", 144);
            map.put("vmon", 2);
            map.put("vspe", 2);
            mDsApParams.add(map);

            // Table for profile id 1.
            map = new HashMap<String, Integer>();
            map.put("aoon", 2);
            map.put("dea", 7);
            map.put("ded", 0);
            map.put("deon", 0);
            map.put("dhrg", 0);
            map.put("dhsb", 48);
            map.put("dssa", 10);
            map.put("dssb", 0);
            map.put("dssf", 200);
            map.put("dvla", 4);
            map.put("dvle", 1);
            map.put("dvme", 0);
            map.put("geon", 0);
            map.put("iea", 10);
            map.put("ieon", 1);
            map.put("ngon", 2);
            map.put("plb", 0);
            map.put("plmd", 4);
            map.put("vdhe", 2);
            map.put("vmb", 144);
            map.put("vmon", 2);
            map.put("vspe", 2);
            mDsApParams.add(map);

            // Table for profile id 2.
            map = new HashMap<String, Integer>();
            map.put("aoon", 2);
            map.put("dea", 7);
            map.put("ded", 0);
            map.put("deon", 0);
            map.put("dhrg", 0);
            map.put("dhsb", 0);
            map.put("dssa", 10);
            map.put("dssb", 0);
            map.put("dssf", 200);
            map.put("dvla", 0);
            map.put("dvle", 1);
            map.put("dvme", 0);
            map.put("geon", 0);
            map.put("iea", 10);
            map.put("ieon", 0);
            map.put("ngon", 2);
            map.put("plb", 0);
            map.put("plmd", 4);
            map.put("vdhe", 2);
            map.put("vmb", 144);
            map.put("vmon", 2);
            map.put("vspe", 2);
            mDsApParams.add(map);

            // Table for profile id 3.
            map = new HashMap<String, Integer>();
            map.put("aoon", 2);
            map.put("dea", 10);
            map.put("ded", 0);
            map.put("deon", 1);
            map.put("dhrg", 0);
            map.put("dhsb", 0);
            map.put("dssa", 10);
            map.put("dssb", 0);
            map.put("dssf", 200);
            map.put("dvla", 0);
            map.put("dvle", 0);
            map.put("dvme", 0);
            map.put("geon", 0);
            map.put("iea", 10);
            map.put("ieon", 0);
            map.put("ngon", 2);
            map.put("plb", 0);
            map.put("plmd", 4);
            map.put("vdhe", 0);
            map.put("vmb", 144);
            map.put("vmon", 0);
            map.put("vspe", 0);
            mDsApParams.add(map);

            Log.i(TAG, "DS client1.3 created on thread:" + Thread.currentThread().getName() + " id:"
                    + Thread.currentThread().getId());
        } catch (Exception e) {
            // The exception is swallowed, so the wrapper is still constructed, with null client
            // fields.
            Log.e(TAG, "Exception creating DS client: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Must run after construction before any callback can arrive. It does not set
     * mDsClientConnected; that happens only when onClientConnected is called back.
     */
    public void init() {
        try {
            Log.i(TAG, "Binding DS1.3+ Service");

            // register callback for state change events
            mDsClient.setEventListener(this);
            mDsClient.bindDsService(mContext);
        } catch (Exception e) {
            Log.e(TAG, "Exception binding DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClientConnected() {
        Log.d(TAG, "-> onClientConnected " + Thread.currentThread().getName() + " id:"
                + Thread.currentThread().getId());
        // Set before notifying the listener so that a release triggered from the listener sees the
        // client as connected.
        mDsClientConnected = true;
        mListener.onClientConnected();
        DLog.d(TAG, "<- onClientConnected:" + mDsClientConnected);
    }

    @Override
    public void onClientDisconnected() {
        DLog.d(TAG, "-> onClientDisconnected");
        // Cleared before forwarding so the listener already sees the disconnected state.
        mDsClientConnected = false;
        mListener.onClientDisconnected();
        DLog.d(TAG, "<- onClientDisconnected:" + mDsClientConnected);
    }

    @Override
    public void onDsOn(boolean dsOn) {
        DLog.d(TAG, "-> onDolbySurroundOn");
        // The service's on/off event reaches the listener under the name onDolbySurroundOn.
        mListener.onDolbySurroundOn(dsOn);
    }

    @Override
    public void onProfileNameChanged(int newProfileId, String newProfileName) {
        mListener.onProfileNameChanged(newProfileId, newProfileName);
    }

    @Override
    public void onProfileSelected(int profileId) {
        DLog.d(TAG, "-> onProfileSelected");
        mListener.onProfileSelected(profileId);
    }

    @Override
    public void onProfileSettingsChanged(int profileId) {
        DLog.d(TAG, "-> onProfileSettingsChanged");
        mListener.onProfileSettingsChanged(profileId);
    }

    @Override
    public void onEqSettingsChanged(int profile, int preset) {
        // EQ changes are only logged; nothing is forwarded to the listener.
        DLog.d(TAG, "-> onEqSettingsChanged");
    }

    /**
     * Returns DS_NO_ERROR only when the switch call reports no failure and the state read back
     * matches the request. Otherwise it returns DS_ERROR. Example: a request for true where
     * setDsOnChecked returns 0 and getDsOn reads true gives DS_NO_ERROR; a return of 2 gives
     * DS_ERROR.
     */
    @Override
    public int setDsOn(boolean dsOn) {
        int ret = 0;
        try {
            // check whether setDsOnChecked is available
            Method setDsOnChecked = mClientClass.getMethod("setDsOnChecked", boolean.class);

            // in case method exists call it
            if (setDsOnChecked != null) {
                Log.d(TAG, "DS1.5+ setDsOnChecked on/off:" + mDsClient.getDsOn() + " changed to:" + dsOn);
                // The reflective result is cast and unboxed as an Integer, so the checked method
                // has to return an int.
                ret = (Integer)setDsOnChecked.invoke(mClientInstance, dsOn);
                boolean ds_on2 = mDsClient.getDsOn();
                DLog.d(TAG,"setDsOnChecked,return:"+ret);
                // Both conditions are needed: a non-positive return code alone does not count as
                // success if the service state did not actually change.
                if (ret>0||ds_on2!=dsOn) {
                    ret = DS_ERROR;
                } else {
                    ret = DS_NO_ERROR;
                }
                return ret;
            }
        } catch (Exception e) {
            DLog.d(TAG, "Exception setting DS client " + (dsOn ? "on: " : "off: ") + e.getMessage());
        }
        // ret is still 0 here unless the checked call assigned it and something after that threw.
        // In that case a positive code carries over into the test below and makes the result
        // DS_ERROR.
        try {
            Log.d(TAG, "DS1.3 setDsOn on/off:" + mDsClient.getDsOn() + " changed to:" + dsOn);
            Method setDsOn = mClientClass.getMethod("setDsOn", boolean.class);
            setDsOn.invoke(mClientInstance, dsOn);
            boolean ds_on2 = mDsClient.getDsOn();
            if (ret>0||ds_on2!=dsOn) {
                ret = DS_ERROR;
            } else {
                ret = DS_NO_ERROR;
            }
            return ret;
        } catch (Exception e) {
            DLog.d(TAG, "Exception setting DS client " + (dsOn ? "on" : "off") + " : " + e.getMessage());
            // Any failure here, including a missing setDsOn method, is reported as DS_ERROR.
            return DS_ERROR;
        }
    }

    @Override
    public boolean getDsOn() {
        // Returns false when the query throws, which callers cannot tell apart from the off state.
        boolean ret = false;
        try {
            ret = mDsClient.getDsOn();
            DLog.d(TAG, "->getDsOn: " + ret);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS client on state : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int getProfileCount() {
        int ret = 0;
        try {
            ret = mDsClient.getProfileCount();
            DLog.d(TAG, "->getProfileCount: " + ret);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting number of DS profiles : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String[] getProfileNames() {
        // Returns null when the call throws. A null result from the service makes the log line
        // throw, and that is caught too, so the result is still null.
        String[] ret = null;
        try {
            ret = mDsClient.getProfileNames();
            DLog.d(TAG, "->getProfileNames: " + ret.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile names : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean setSelectedProfile(int profile_id) {
        // true only means the call did not throw, not that the profile was applied.
        boolean ret = false;
        try {
            mDsClient.setSelectedProfile(profile_id);
            DLog.d(TAG, "->setSelectedProfile : " + profile_id);
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception selecting DS profile '" + profile_id + "' : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Selects the profile and then, for ids 0 to 3, pushes that profile's table values into the
     * service. Example: profile 1, key "dhsb": the service reports [96], the table holds 48, so
     * the array becomes [48] and is written back. Returns true whenever nothing threw, including
     * for ids that have no table.
     */
    @Override
    public boolean setSelectedDolbyProfile(int profile_id) {
        boolean ret = false;
        try {
            mDsClient.setSelectedProfile(profile_id);
            // Ids outside the table range only select the profile.
            if (0 <= profile_id && profile_id < mDsApParams.size()) {
                HashMap<String, Integer> ap_param = mDsApParams.get(profile_id);
                for (Map.Entry<String, Integer> entry : ap_param.entrySet()) {
                    String key = entry.getKey();
                    Integer value = entry.getValue();
                    // A null array from the service throws at the length check. The catch then
                    // returns false and skips the remaining keys.
                    int[] params = mDsClient.getDsApParam(key);
                    // Parameters that are not single-element arrays are left untouched.
                    if (params.length != 1) continue;
                    DLog.d(TAG, "ak params, profile: " + profile_id + " key: " + key + " OEM setting:" + params[0]
                            + " Dolby setting:" + value);
                    // value is unboxed here, so this compares numbers, not Integer references.
                    if (value != params[0]) {
                        // The array returned by the service is reused as the write buffer, so any
                        // other elements are not needed.
                        params[0] = value;
                        mDsClient.setDsApParam(key, params);
                    }
                }
            }
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception selecting Dolby Default DS profile '" + profile_id + "' : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int getSelectedProfile() {
        // Returns profile 0 when the query throws, which is indistinguishable from a real
        // selection of 0.
        int ret = 0;
        try {
            ret = mDsClient.getSelectedProfile();
            DLog.d(TAG, "->getSelectedProfile : " + ret);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile : " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void setProfileSettings(int profile_id, Object ds_settings) {
        try {
            // Settings objects of any other type are ignored without logging.
            if (ds_settings instanceof DsClientSettings)
                mDsClient.setProfileSettings(profile_id, (DsClientSettings) ds_settings);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Object getProfileSettings(int profile_id) {
        // Returns null when the query throws.
        DsClientSettings ret = null;
        try {
            ret = mDsClient.getProfileSettings(profile_id);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void resetProfile(int profile_id) {
        try {
            // Any exception is only logged; the caller gets no signal of failure.
            mDsClient.resetProfile(profile_id);
        } catch (Exception e) {
            Log.e(TAG, "Exception resetting DS profile '" + profile_id + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setProfileName(int index, String name) {
        try {
            // Any exception is only logged; the caller gets no signal of failure.
            mDsClient.setProfileName(index, name);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile name '" + name + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public String getDsVersion() {
        // Returns null when the query throws.
        String ret = null;
        try {
            ret = mDsClient.getDsVersion();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS version : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String getDsApVersion() {
        // Returns null when the query throws.
        String ret = null;
        try {
            ret = mDsClient.getDsApVersion();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS library version : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;

    }

    @Override
    public boolean isProfileModified(int profile_id) {
        // Returns false when the query throws, the same as an unmodified profile.
        boolean ret = false;
        try {
            ret = mDsClient.isProfileModified(profile_id);
        } catch (Exception e) {
            Log.e(TAG, "Exception checking DS profile '" + profile_id + "' is modified: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void setNonPersistentMode(boolean value) {
        try {
            // Any exception is only logged; the caller gets no signal of failure.
            mDsClient.setNonPersistentMode(value);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS non-persistent mode: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setIeqPreset(int profile_id, int preset) {
        try {
            // Any exception is only logged; the caller gets no signal of failure.
            mDsClient.setIeqPreset(profile_id, preset);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS IEQ preset '" + preset + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public int getIeqPreset(int profile_id) {
        // Returns 0 when the query throws.
        int ret = 0;
        try {
            ret = mDsClient.getIeqPreset(profile_id);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS IEQ preset : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike the other methods, the teardown calls are not inside a try block, so an exception
     * from them reaches the caller.
     */
    @Override
    public void release() {
        // unregister callback and unbind, also before the connection or after a disconnect
        if (mDsClientConnected) {
            DLog.d(TAG, "Unbinding DS1.3+ client");
            // Cleared here so the wrapper reports disconnected after release even if no disconnect
            // callback follows.
            mDsClientConnected = false;
        }
        // The listener is removed before unbinding so no callback is forwarded to mListener while
        // tearing down.
        mDsClient.setEventListener(null);
        mDsClient.unBindDsService(mContext);
    }

    @Override
    public int getBandCount() {
        // Returns 0 when the query throws, so callers should not size band arrays from it without
        // checking.
        int ret = 0;
        try {
            ret = mDsClient.getBandCount();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS band count: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int[] getBandFrequencies() {
        // Returns null when the query throws.
        int[] ret = null;

        try {
            ret = mDsClient.getBandFrequencies();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS band frequencies: " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void setGeq(int profile_id, int mode, float[] gains) {
        try {
            // Any exception is only logged; the caller gets no signal of failure.
            mDsClient.setGeq(profile_id, mode, gains);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS GEQ: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public float[] getGeq(int profile_id, int mode) {
        // Returns null when the query throws.
        float[] ret = null;
        try {
            ret = mDsClient.getGeq(profile_id, mode);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS GEQ: " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void setDsApParam(String propertyName, int[] values) {
        try {
            // Any exception is only logged; the caller gets no signal of failure.
            mDsClient.setDsApParam(propertyName, values);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS internal parameteres: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public int[] getDsApParam(String propertyName) {
        // Returns null when the query throws. Callers that index the result, as
        // setSelectedDolbyProfile does with its direct call, have to handle that case.
        int[] ret = null;
        try {
            ret = mDsClient.getDsApParam(propertyName);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS internal parameteres: " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Both access-right methods have empty bodies, so calls to them have no effect on the service.
     */
    public void abandonAccessRight(){
    }
    public void requestAccessRight(boolean needFocus){
    }
}
