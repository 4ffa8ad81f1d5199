/*
 * Keeps a twitter4j access token pair in the app's default SharedPreferences under two fixed keys:
 * saveToken writes both, loadToken reads them back into an AccessToken, and clearToken removes
 * both.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import twitter4j.auth.AccessToken;

public final class TwitterTokenStore {

    public static SharedPreferences sharedPreferences = null;

    /**
     * The first context passed fills the static cache, and later calls reuse it whatever context
     * they pass.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (sharedPreferences == null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences;
    }

    public static void saveToken(Context context, AccessToken accessToken) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("belnefen_tw_token", accessToken.getToken());
        editor.putString("belnefen_tw_secret", accessToken.getTokenSecret());
        editor.commit();
    }

    public static AccessToken loadToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String token = preferences.getString("belnefen_tw_token", "invalid-x");
        String secret = preferences.getString("belnefen_tw_secret", "invalid-x");
        // These are reference comparisons with the default literal; an AccessToken is built when
        // either returned string is not that same object, otherwise null is returned.
        return token != "invalid-x" || secret != "invalid-x" ? new AccessToken(token, secret) : null;
    }

    public static void clearToken(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("belnefen_tw_token");
        editor.remove("belnefen_tw_secret");
        editor.commit();
    }
}
