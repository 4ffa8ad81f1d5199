/*
 * Sets up process-wide state at start and shares it through static fields and getters. onCreate
 * resets stored configuration when the installed version code differs from the saved one, keeps
 * the billing date out of the future, and caches the theme and list colours that screens read.
 * getApiClient lazily builds one shared API client but refuses when offline.
 */
package com.belnefen.dct;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.ColorStateList;

import com.belnefen.api.EightTracksClient;
import com.belnefen.utils.BillingManager;
import com.belnefen.utils.ForegroundTracker;
import com.belnefen.utils.MediaHelper;
import com.belnefen.utils.NetworkUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.UtilityException;

public class BelnefenApplication extends Application implements ComponentCallbacks2 {
    public static boolean initialized = false;
    public static boolean ready = true;
    public static int themeRes;
    public static ColorStateList listItemTextColors;
    public static ColorStateList listItemSubTextColors;
    public static int redColor;
    public static EightTracksClient apiClient;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        try {
        	int lastVersionCode = PreferencesHelper.getDctVersionCode(this);
        	int packageVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        	// Example: saved 12 and installed 13 clears the config and saves 13; the next launch
        	// finds 13 on both sides and skips the reset.
        	if(lastVersionCode == -9 || lastVersionCode != packageVersionCode) {
        		PreferencesHelper.clearConfig(this);
        		PreferencesHelper.saveDctVersionCode(this, packageVersionCode);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        long billDate = BillingManager.loadDate(this);
        // A stored date later than now is pulled back to now; an earlier one stays as it is.
        if(billDate == -9999)
        	BillingManager.saveDate(this, System.currentTimeMillis());
        else if(billDate > System.currentTimeMillis())
        	BillingManager.saveDate(this, System.currentTimeMillis());
                
        BelnefenApplication.themeRes = R.style.LightTheme;
        listItemTextColors = this.getResources().getColorStateList(R.drawable.list_item_text_selector);
        listItemSubTextColors = this.getResources().getColorStateList(R.drawable.list_item_sub_text_selector);
        redColor = this.getResources().getColor(R.color.red);
        ready = true;
    }
    
    @Override
    public void onTrimMemory(int level) {
        // Only UI_HIDDEN and higher levels clear the caches; the lower running-level trims keep
        // them.
        if (level >= TRIM_MEMORY_UI_HIDDEN)
            MediaHelper.clearCaches();
    }



    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The network check comes first, so this throws even when a client is already cached; the
     * client is built on the first call that passes and reused after that.
     */
    public static EightTracksClient getApiClient() throws UtilityException {
        if (!NetworkUtils.isNetworkAvailable())
            throw new UtilityException();
        if (apiClient == null)
            apiClient = new EightTracksClient();
        return apiClient;
    }
}
