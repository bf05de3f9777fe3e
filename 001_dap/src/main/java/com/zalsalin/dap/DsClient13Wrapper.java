package com.zalsalin.dap;

import android.content.Context;
import android.dolby.DsClient;
import android.dolby.DsClientSettings;
import android.dolby.IDsClientEvents;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adapts the platform DS client to IDsClient and relays its service events to the plugin. Every
 * call into the client catches all exceptions, so callers get 0, false or null instead of an error
 * when the service is missing or unbound.
 */
public class DsClient13Wrapper implements IDsClient, IDsClientEvents {
        
    private static final String TAG = "DsClient13Wrapper";
    
    private DsClient mDsClient = null;
    private Class<?> mClientClass = null;
    private Object mClientInstance = null;
    private boolean mDsClientConnected = false;
    private Context mContext = null;
    private DSJavaPlugin mPlugin = null;
    /**
     * Indexed by profile id: entries 0 to 3 are added in the order movie, music, game, voice, and
     * setSelectedDolbyProfile looks them up by that index, so the add order must match the profile
     * numbering.
     */
    private ArrayList<HashMap<String,Integer>> mDsApParams = new ArrayList<HashMap<String,Integer>>();
    
    /**
     * These two bounds select which profile ids get the stored parameter sets; they must stay
     * within the four entries of mDsApParams.
     */
    private int DS_MOVIE_PROFILE = 0;
    private int DS_VOICE_PROFILE = 3;
    
    public DsClient13Wrapper(Context con, DSJavaPlugin plugin) {
        mDsClientConnected = false;
        mContext = con;
        mPlugin = plugin;
        try {
            // create instance through reflection
            mClientClass = Class.forName("android.dolby.DsClient");
            // If the class is absent or cannot be instantiated, the catch below leaves mDsClient
            // null and no parameter tables are stored, so every later call lands in its own catch
            // and returns a default.
            mClientInstance = mClientClass.newInstance();
            mDsClient = (DsClient)mClientInstance;
            
            // print thread we are on
            DLog.d(TAG,"DS client1.3 created on thread:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
            
            // Store initial AKO parameters
            HashMap<String,Integer> movie = new HashMap<String,Integer>();
            movie.put("aoon",2);
            movie.put("dea",5);
            movie.put("ded",0);
            movie.put("deon",1);
            movie.put("dhrg",0);
            movie.put("dhsb",96);
            movie.put("dssa",10);
            movie.put("dssb",96);
            movie.put("dssf",200);
            movie.put("dvla",7);
            movie.put("dvle",1);
            movie.put("dvme",0);
            movie.put("geon",0);
            movie.put("iea",10);
            movie.put("ieon",0);
            movie.put("ngon",2);
            movie.put("plb",0);
            movie.put("plmd",4);
            movie.put("vdhe",2);
            movie.put("vmb",144);
            movie.put("vmon",2);
            movie.put("vspe",2);
            mDsApParams.add(movie);

            HashMap<String,Integer> music = new HashMap<String,Integer>();
            music.put("aoon",2);
            music.put("dea",7);
            music.put("ded",0);
            music.put("deon",0);
            music.put("dhrg",0);
            music.put("dhsb",48);
            music.put("dssa",10);
            music.put("dssb",0);
            music.put("dssf",200);
            music.put("dvla",4);
            music.put("dvle",1);
            music.put("dvme",0);
            music.put("geon",0);
            music.put("iea",10);
            music.put("ieon",1);
            music.put("ngon",2);
            music.put("plb",0);
            music.put("plmd",4);
            music.put("vdhe",2);
            music.put("vmb",144);
            music.put("vmon",2);
            music.put("vspe",2);
            mDsApParams.add(music);

            HashMap<String,Integer> game = new HashMap<String,Integer>();
            game.put("aoon",2);
            game.put("dea",7);
            game.put("ded",0);
            game.put("deon",0);
            game.put("dhrg",0);
            game.put("dhsb",0);
            game.put("dssa",10);
            game.put("dssb",0);
            game.put("dssf",200);
            game.put("dvla",0);
            game.put("dvle",1);
            game.put("dvme",0);
            game.put("geon",0);
            game.put("iea",10);
            game.put("ieon",0);
            game.put("ngon",2);
            game.put("plb",0);
            game.put("plmd",4);
            game.put("vdhe",2);
            game.put("vmb",144);
            game.put("vmon",2);
            game.put("vspe",2);
            mDsApParams.add(game);

            HashMap<String,Integer> voice = new HashMap<String,Integer>();
            voice.put("aoon", 2);
            voice.put("dea",10);
            voice.put("ded",0);
            voice.put("deon",1);
            voice.put("dhrg",0);
            voice.put("dhsb",0);
            voice.put("dssa",10);
            voice.put("dssb",0);
            voice.put("dssf",200);
            voice.put("dvla",0);
            voice.put("dvle",0);
            voice.put("dvme",0);
            voice.put("geon",0);
            voice.put("iea",10);
            voice.put("ieon",0);
            voice.put("ngon",2);
            voice.put("plb",0);
            voice.put("plmd",4);
            voice.put("vdhe",0);
            voice.put("vmb",144);
            voice.put("vmon",0);
            voice.put("vspe",0);
            mDsApParams.add(voice);
        } catch (Exception e) {
            DLog.d(TAG,"Exception creating DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void init() {
        try {
            DLog.d(TAG,"Binding DS1.3 Service");
            // The listener is set before binding so that the connect callback cannot be missed.
            mDsClient.setEventListener(this);
            mDsClient.bindDsService(mContext);
        } catch (Exception e) {
            DLog.d(TAG,"Exception binding DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void onClientConnected() {
        Log.i(TAG,"onClientConnected v=" + this.getDsVersion());
        // Only this flag gates setDsOn and release; the other calls go to the client whether
        // connected or not.
        mDsClientConnected = true;
        mPlugin.onClientConnected();
    }
    
    @Override
    public void onClientDisconnected() {
        DLog.d(TAG,"-> onClientDisconnected");
        mDsClientConnected = false;
        mPlugin.onClientDisconnected();
    }
       
   
    @Override
    public void onDsOn(boolean on) {
        DLog.d(TAG,"-> onDolbySurroundOn");
        mPlugin.onDolbySurroundOn(on);
    }
    
   
    @Override
    public void onProfileNameChanged(int index, String newName) {
        mPlugin.onProfileNameChanged(index, newName);
    }
    
    @Override
    public void onProfileSelected(int index) {
        DLog.d(TAG,"-> onProfileSelected");
        mPlugin.onProfileSelected(index);
    }
    
    @Override
    public void onProfileSettingsChanged(int index) {
        DLog.d(TAG,"-> onProfileSettingsChanged");
        mPlugin.onProfileSettingsChanged(index);
    }
       
    @Override
    public void setDsOn(boolean on) {
        // Ignored before the service connects, so an early call is dropped, not queued.
        if (mDsClientConnected == false) 
            return;
        
        try {
            DLog.d(TAG,"->setDsOn on/off:" + mDsClient.getDsOn() + " changed to:" + on);
            // try DS1.5, if exists
            Method setter = mClientClass.getMethod("setDsOnChecked",boolean.class);
            setter.invoke(mClientInstance, on);
            DLog.d(TAG,"->DS1.5 setDsOnChecked");
        }
        catch (Exception e) { 
            e.printStackTrace();
            try {
                DLog.d(TAG,"->DS1.3 setDsOn");
                Method setter = mClientClass.getMethod("setDsOn", boolean.class);
                setter.invoke(mClientInstance, on);
            }
            catch (Exception ee) {                
                ee.printStackTrace();
            }                
        }
    }

    @Override
    public boolean getDsOn() {
        boolean res = false;
        try {
            res = mDsClient.getDsOn();
            DLog.d(TAG,"->getDsOn: " + res);
        } catch (Exception e) {            
            e.printStackTrace();
        }
        return res;
    }
    
    @Override
    public int getProfileCount() {
        int res = 0;
        try {
            res = mDsClient.getProfileCount();
            DLog.d(TAG,"->getProfileCount: " + res);
        } catch (Exception e) {            
            e.printStackTrace();
        }
        return res;
    }
    
    @Override
    public String[] getProfileNames() {
        String[]  res = null;
        try {
            res = mDsClient.getProfileNames();
            // Logs the array reference, not its contents; a null result throws here and is caught,
            // so null is returned.
            DLog.d(TAG,"->getProfileNames: " + res.toString());
        } catch (Exception e) {            
            e.printStackTrace();
        }
        return res;
    }
    
    @Override
    public void setSelectedProfile(int profileId) {
        try {
            mDsClient.setSelectedProfile(profileId);
            DLog.d(TAG,"->setSelectedProfile : " + profileId);
        } catch (Exception e) {            
            e.printStackTrace();
        }
    }
    
    @Override
    public void setSelectedDolbyProfile(int profileId) {
        try {
            
            // The profile is selected first, then its stored parameters are applied on top of it.
            mDsClient.setSelectedProfile(profileId);
            
            // Only ids 0 to 3 have stored parameter sets; any other id is selected without
            // parameter changes.
            if ((DS_MOVIE_PROFILE <= profileId) && (profileId <= DS_VOICE_PROFILE)) {
                
                Iterator<?> myVeryOwnIterator = mDsApParams.get(profileId).entrySet().iterator();
                while(myVeryOwnIterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry)myVeryOwnIterator.next();
                    String key = (String)pairs.getKey();
                    int value = (Integer)pairs.getValue();
                    
                    int[] ak = mDsClient.getDsApParam(key);
                  
                    // Only single-value parameters are compared and written; keys that return
                    // longer arrays are skipped. A null return throws and ends the whole loop in
                    // the catch.
                    if (ak.length != 1)
                        continue;
                    
                    DLog.d(TAG,"ak params, profile: "+ profileId + " key: " + key +" device:" + ak[0] + " dolby:" + value);
                    
                    // Writes only differing values. For example, selecting profile 0 when the
                    // device reports dea as 7 writes 5, while a device already at 5 gets no write.
                    if (value != ak[0]) {
                        ak[0] = value;
                        mDsClient.setDsApParam(key, ak);
                    }
                }
            }
            
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    @Override
    public int getSelectedProfile() {
        int res = 0;
        try {
            res = mDsClient.getSelectedProfile();
            DLog.d(TAG,"->getSelectedProfile : " + res);
        } catch (Exception e) {                
            e.printStackTrace();
        }
        return res;
    }
    
    @Override
    public void setProfileSettings(int selectedProfile, Object profileSettings) {
        if (profileSettings instanceof DsClientSettings) {
            try {
                mDsClient.setProfileSettings(selectedProfile, (DsClientSettings)profileSettings);
            } catch (Exception e) {        
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public Object getProfileSettings(int selectedProfile) {
        DsClientSettings  res = null;
        try {
            res = mDsClient.getProfileSettings(selectedProfile);
        } catch (Exception e) {         
            e.printStackTrace();
        }
        return res;
    }
    
    @Override
    public void resetProfile(int index) {
        try {
            mDsClient.resetProfile(index);
        } catch (Exception e) {        
            e.printStackTrace();
        }
    }
    
    @Override
    public void setProfileName(int index, String name) {
        try {
            mDsClient.setProfileName(index, name);
        } catch (Exception e) {        
            e.printStackTrace();
        }
    }
    
    @Override
    public String getDsVersion() {
        String version = null;
        try {
            version = mDsClient.getDsVersion();
        } catch (Exception e) {        
            e.printStackTrace();
        }
        return version;
    }
    
    @Override
    public boolean isProfileModified(int selectedProfile) {
        boolean mod = false;
        try {
            mod = mDsClient.isProfileModified(selectedProfile);
        } catch (Exception e) {        
            e.printStackTrace();
        }
        return mod;
    }
    
    @Override
    public void setNonPersistentMode(boolean value) {
        try {
            mDsClient.setNonPersistentMode(value);
        } catch (Exception e) {
        }
    }
    
    @Override
    public int getBandCount() {
        int bands = 0;
        try {
            bands = mDsClient.getBandCount();
        } catch (Exception e) {
        }
        return bands;
    }
    
    @Override
    public int[] getBandFrequencies() {
        int[] freqs = null;
        try {
            freqs = mDsClient.getBandFrequencies();
        } catch (Exception e) {
        }
        return freqs;
    }
    
    @Override
    public String getDsApVersion() {
        String version = null;
        try {
            version = mDsClient.getDsApVersion();
        } catch (Exception e) {        
            e.printStackTrace();
        }
        return version;
    }
    
    @Override
    public void setIeqPreset(int profile, int value) {
        try {
            mDsClient.setIeqPreset(profile, value);
        } catch (Exception e) {        
            e.printStackTrace();
        }
    }
    
    @Override
    public void setGeq(int profile, int band, float[] values) {
        try {
            mDsClient.setGeq(profile, band, values);
        } catch (Exception e) {        
            e.printStackTrace();
        }
    }
    
    @Override
    public int getIeqPreset(int profile) {
        int preset = 0;
        try {
            preset = mDsClient.getIeqPreset(profile);
        } catch (Exception e) {        
            e.printStackTrace();
        }        
        return preset;
    }
    
    @Override
    public float[] getGeq(int profile, int band) {
        float[] gains = null;
        try {
            gains = mDsClient.getGeq(profile, band);
        } catch (Exception e) {        
            e.printStackTrace();
        }        
        return gains;
    }
    
    @Override
    public void setDsApParam(String key, int[] params) {
        try {
            mDsClient.setDsApParam(key, params);
        } catch (Exception e) {        
            e.printStackTrace();
        }        
    }
    
    @Override
    public int[] getDsApParam(String key) {
        int[] params = null;
        try {
            params = mDsClient.getDsApParam(key);
        } catch (Exception e) {        
            e.printStackTrace();
        }        
        return params;
    }

    @Override
    public void release() {
        // Unbinds only after a connect callback; before that, release does nothing and the
        // listener stays set.
        if (mDsClientConnected == true) {
            DLog.d(TAG,"Unbinding DS1.3 client");
            // The flag is cleared and the listener removed before unbinding, so no events reach
            // the plugin during teardown.
            mDsClientConnected = false;
            mDsClient.setEventListener(null);
            mDsClient.unBindDsService(mContext);
        }
    }
    
    /**
     * Receives EQ change events but only logs them; nothing is forwarded to the plugin.
     */
    public void onEqSettingsChanged(int index, int selectedProfile) {
        DLog.d(TAG,"-> onEqSettingsChanged");
    }
}
