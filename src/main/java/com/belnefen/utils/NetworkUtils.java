/*
 * Two static helpers: a connectivity check through the application context's ConnectivityManager,
 * and state-dependent tints for a SwitchCompat.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;

import com.belnefen.dct.BelnefenApplication;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) BelnefenApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network, or a network still connecting all give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Colours the switch so on and off tell apart: red when checked, grey otherwise. */
    public static void setupSwitch(SwitchCompat view) {
        // ColorStateList takes the first state set that matches, and the empty set matches
        // everything, so it must stay last or the switch would always be grey.
        int[][] states = {{android.R.attr.state_checked}, {}};
        view.setThumbTintList(new ColorStateList(states, new int[] {BelnefenApplication.redColor, Color.LTGRAY}));
        view.setTrackTintList(new ColorStateList(states, new int[] {BelnefenApplication.redColor, Color.GRAY}));
    }
}
