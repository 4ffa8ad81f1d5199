/*
 * Wraps the app's default SharedPreferences with typed getters and savers for playback,
 * audio-effect, equalizer, library and prompt settings, plus the last opened list. Each saver
 * opens its own editor and calls commit(), so it writes synchronously and drops the success
 * result. Getters supply a fixed default when a key is absent. A few use -9 as an "absent"
 * sentinel that is then mapped to a per-key default. Every call first goes through getPreferences,
 * which caches the instance in a static field.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnefen.library.EqualizerPresets;
import com.belnefen.playlist.ListSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class PreferencesHelper {
    /**
     * Public and static: getPreferences fills it lazily and every caller shares it, and anything
     * that assigns it directly bypasses that lookup.
     */
    public static SharedPreferences preferences = null;
    /**
     * Eleven labels from "-5" up to "0" in steps of 0.5, so index 0 is "-5" and index 10 is "0".
     */
    public static final String[] gainSteps = {"-5","-4.5","-4","-3.5","-3","-2.5","-2","-1.5","-1","-0.5","0"};
    
    private static SharedPreferences getPreferences(Context context) {
        // Only the first Context ever passed is used to fetch the instance; later contexts are
        // ignored because the cached one is returned.
        if(preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }
    /**
     * Persists a ListSpec as separate keys so getConfig can rebuild it. The keys array is joined
     * with a comma after every element, so {"a","b"} becomes "a,b,", and a key that itself
     * contains a comma comes back split in two.
     */
    public static void saveConfig(Context context, ListSpec listSpec) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // customized lists are stored with type 3
        editor.putInt("belnefen_type", listSpec.customized ? 3 : listSpec.type);
        // Longs and strings are stored as they are; a null sKey, keyColumn or title removes its
        // key, and getConfig then reads the unset marker string for it.
        editor.putLong("belnefen_lkey", listSpec.lKey);
        editor.putString("belnefen_skey", listSpec.sKey);
        editor.putString("belnefen_keycolumn", listSpec.keyColumn);
        editor.putLong("belnefen_lextraarg", listSpec.lExtraArg);
        editor.putString("belnefen_title", listSpec.title);
        editor.putInt("belnefen_exescreen", listSpec.exeScreen);
        editor.putBoolean("belnefen_customized", listSpec.customized);
        String[] keys = listSpec.keys;
        if(keys != null) {
            StringBuilder joined = new StringBuilder();
            for(int i = 0; i < keys.length; i++)
                joined.append(keys[i]).append(",");
            editor.putString("belnefen_args", joined.toString());
        } else editor.putString("belnefen_args", null);
        editor.commit();
    }
    public static void saveDctMode(Context context, int mode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_dct_mode", mode);
        editor.commit();
    }
    public static int getDctMode(Context context) {
        return getPreferences(context).getInt("belnefen_dct_mode", 1);
    }
    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    /**
     * -9 stands for "not stored": for the three output-mode keys it becomes 10, while any other
     * missing key returns -9 itself. A -9 actually saved under one of those three keys also reads
     * back as 10.
     */
    public static int getModeValue(Context context, String key) {
        int value = getPreferences(context).getInt(key, -9);
        if(value == -9 && (key.equals("belnefen_mode_headphone") || key.equals("belnefen_mode_speaker") || key.equals("belnefen_mode_car")))
            value = 10;
        return value;
    }
    /**
     * Writes exactly like saveInt; getGain is the matching reader that applies the gain defaults.
     */
    public static void saveGain(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    /**
     * Same sentinel scheme: a missing headphone gain reads as 7, a missing speaker or car gain as
     * 8, and any other missing key as -9.
     */
    public static int getGain(Context context, String key) {
        int value = getPreferences(context).getInt(key, -9);
        if(value == -9 && key.equals("belnefen_gain_headphone")) value = 7;
        else if(value == -9 && (key.equals("belnefen_gain_speaker") || key.equals("belnefen_gain_car"))) value = 8;
        return value;
    }
    public static void saveCrossfeed(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_dct_crossfeed", value);
        editor.commit();
    }
    public static int getCrossfeed(Context context) {
        return getPreferences(context).getInt("belnefen_dct_crossfeed", 10);
    }
    /**
     * The boolean and int pairs from here on follow one pattern: the getter reads a single key
     * with a fixed default, and the saver writes that same key.
     */
    public static boolean isDctEnabled(Context context) {
        return getPreferences(context).getBoolean("belnefen_dct_enabled", true);
    }
    public static void saveDctEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_dct_enabled", enabled);
        editor.commit();
    }
    public static boolean isShuffle(Context context) {
        return getPreferences(context).getBoolean("belnefen_shuffle", false);
    }
    public static void saveShuffle(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_shuffle", enabled);
        editor.commit();
    }
    public static int getRepeat(Context context) {
        return getPreferences(context).getInt("belnefen_repeat", 51);
    }
    public static void saveRepeat(Context context, int repeatValue) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_repeat", repeatValue);
        editor.commit();
    }
    public static int getTheme(Context context) {
        return getPreferences(context).getInt("belnefen_theme", 1);
    }
    public static int getAlbum(Context context) {
        return getPreferences(context).getInt("belnefen_album", 0);
    }
    public static boolean isRescan(Context context) {
        return getPreferences(context).getBoolean("belnefen_rescan", true);
    }
    public static void saveRescan(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_rescan", enabled);
        editor.commit();
    }
    public static int getSortOrder(Context context) {
        return getPreferences(context).getInt("belnefen_sort_order", 0);
    }
    public static void saveSortOrder(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_sort_order", value);
        editor.commit();
    }
    public static int getPlaylistSortOrder(Context context) {
        return getPreferences(context).getInt("belnefen_playlist_sort_order", 1);
    }
    public static void savePlaylistSortOrder(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_playlist_sort_order", value);
        editor.commit();
    }
    public static boolean isResume(Context context) {
        return getPreferences(context).getBoolean("belnefen_resume", false);
    }
    public static void saveResume(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_resume", enabled);
        editor.commit();
    }
    public static boolean isDefaultMediaController(Context context) {
        return getPreferences(context).getBoolean("belnefen_default_media_controller", true);
    }
    public static void saveDefaultMediaController(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_default_media_controller", enabled);
        editor.commit();
    }
    public static boolean isVolumeBar(Context context) {
        return getPreferences(context).getBoolean("belnefen_volume_bar", false);
    }
    public static void saveVolumeBar(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_volume_bar", enabled);
        editor.commit();
    }
    public static boolean isStreamingNsfw(Context context) {
        return getPreferences(context).getBoolean("belnefen_streaming_nsfw", true);
    }
    public static void saveStreamingNsfw(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_streaming_nsfw", enabled);
        editor.commit();
    }
    public static int getAudioBuffer(Context context) {
        return getPreferences(context).getInt("belnefen_audio_buffer", 0);
    }
    public static void saveAudioBuffer(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_audio_buffer", value);
        editor.commit();
    }
    public static boolean isHighresOutput(Context context) {
        return getPreferences(context).getBoolean("belnefen_highres_output", false);
    }
    public static void saveHighresOutput(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_highres_output", enabled);
        editor.commit();
    }
    public static boolean isHighresDecoder(Context context) {
        return getPreferences(context).getBoolean("belnefen_highres_decoder", false);
    }
    public static void saveHighresDecoder(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_highres_decoder", enabled);
        editor.commit();
    }
    public static boolean isHighresChecker(Context context) {
        return getPreferences(context).getBoolean("belnefen_highres_checker", false);
    }
    /**
     * Only ever stores true; this class offers no call that sets the flag back to false.
     */
    public static void markHighresChecked(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_highres_checker", true);
        editor.commit();
    }
    public static boolean isPromotionShown(Context context) {
        return getPreferences(context).getBoolean("belnefen_promotion_shown", false);
    }
    public static void markPromotionShown(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_promotion_shown", true);
        editor.commit();
    }
    /**
     * The stored set is copied into a new list, so callers can change the result freely; its order
     * follows the set's iteration, not the order it was saved in.
     */
    public static ArrayList<String> getFolderPaths(Context context) {
        // The empty HashSet default means a path list that was never saved reads back as an empty
        // list, not null.
        Set<String> set = getPreferences(context).getStringSet("belnefen_folder_paths", new HashSet<String>());
        return new ArrayList<String>(set);
    }
    public static void saveFolderPaths(Context context, ArrayList<String> values) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Wrapping the list in a HashSet drops duplicate paths and any order, and a null list
        // throws NullPointerException.
        editor.putStringSet("belnefen_folder_paths", new HashSet<String>(values));
        editor.commit();
    }
    public static int getDctVersionCode(Context context) {
        // Returns -9 until saveDctVersionCode has run once.
        return getPreferences(context).getInt("belnefen_dct_version_code", -9);
    }
    public static void saveDctVersionCode(Context context, int versionCode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_dct_version_code", versionCode);
        editor.commit();
    }
    /**
     * Stores the floats as text with a comma after each one, so {0.0, 1.5} gives "0.0,1.5,".
     * getFloatArray reads back exactly 11 values, so a shorter array saved here cannot be read
     * back.
     */
    public static void saveFloatArray(Context context, String key, float[] values) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        StringBuilder joined = new StringBuilder();
        for(int i = 0; i < values.length; i++)
            joined.append(values[i]).append(",");
        editor.putString(key, joined.toString());
        editor.commit();
    }
    /**
     * Needs at least 11 values: index 0 is the preamp and indexes 1 to 10 go to the ten band keys.
     * A shorter array throws ArrayIndexOutOfBoundsException before commit, so nothing is written.
     */
    public static void saveEqualizer(Context context, float[] values) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat("belnefen_eq_preamp", values[0]);
        editor.putFloat("belnefen_eq_01", values[1]);
        editor.putFloat("belnefen_eq_02", values[2]);
        editor.putFloat("belnefen_eq_03", values[3]);
        editor.putFloat("belnefen_eq_04", values[4]);
        editor.putFloat("belnefen_eq_05", values[5]);
        editor.putFloat("belnefen_eq_06", values[6]);
        editor.putFloat("belnefen_eq_07", values[7]);
        editor.putFloat("belnefen_eq_08", values[8]);
        editor.putFloat("belnefen_eq_09", values[9]);
        editor.putFloat("belnefen_eq_10", values[10]);
        editor.commit();
    }
    /**
     * Each of the 11 values falls back on its own to the same index of the flat preset, so a
     * partly saved equalizer mixes stored and flat values.
     */
    public static float[] getEqualizer(Context context) {
        SharedPreferences sp = getPreferences(context);
        return new float[] {sp.getFloat("belnefen_eq_preamp", EqualizerPresets.flatPreset[0]),
            sp.getFloat("belnefen_eq_01", EqualizerPresets.flatPreset[1]),
            sp.getFloat("belnefen_eq_02", EqualizerPresets.flatPreset[2]),
            sp.getFloat("belnefen_eq_03", EqualizerPresets.flatPreset[3]),
            sp.getFloat("belnefen_eq_04", EqualizerPresets.flatPreset[4]),
            sp.getFloat("belnefen_eq_05", EqualizerPresets.flatPreset[5]),
            sp.getFloat("belnefen_eq_06", EqualizerPresets.flatPreset[6]),
            sp.getFloat("belnefen_eq_07", EqualizerPresets.flatPreset[7]),
            sp.getFloat("belnefen_eq_08", EqualizerPresets.flatPreset[8]),
            sp.getFloat("belnefen_eq_09", EqualizerPresets.flatPreset[9]),
            sp.getFloat("belnefen_eq_10", EqualizerPresets.flatPreset[10])};
    }
    public static void saveEqType(Context context, int type) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("belnefen_eq_type", type);
        editor.commit();
    }
    public static int getEqType(Context context) {
        return getPreferences(context).getInt("belnefen_eq_type", 4);
    }
    public static void saveEqStatus(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("belnefen_eq_status", enabled);
        editor.commit();
    }
    public static boolean isEqStatus(Context context) {
        return getPreferences(context).getBoolean("belnefen_eq_status", false);
    }
    /**
     * These remaining-time values and the two check flags that follow use keys without the
     * belnefen_ prefix used elsewhere, so they are stored and read under those bare names.
     */
    public static void saveTrialRemained(Context context, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("review_trial_remained", value);
        editor.commit();
    }
    public static long getTrialRemained(Context context) {
        return getPreferences(context).getLong("review_trial_remained", 3600000L);
    }
    public static void saveTrialRemainedPurchased(Context context, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("review_trial_remained_purchased", value);
        editor.commit();
    }
    public static long getTrialRemainedPurchased(Context context) {
        return getPreferences(context).getLong("review_trial_remained_purchased", 300000L);
    }
    public static void saveReviewActiveCheck(Context context, boolean check) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("review_active_check", check);
        editor.commit();
    }
    public static boolean isReviewActiveCheck(Context context) {
        return getPreferences(context).getBoolean("review_active_check", true);
    }
    public static void savePurchaseReviewActiveCheck(Context context, boolean check) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("purchase_review_active_check", check);
        editor.commit();
    }
    public static boolean isPurchaseReviewActiveCheck(Context context) {
        return getPreferences(context).getBoolean("purchase_review_active_check", true);
    }
    public static Boolean getMvpPopup(Context context) {
        return getPreferences(context).getBoolean("mvp_popup", true);
    }
    /**
     * The argument is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public static void saveMvpPopup(Context context, Boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("mvp_popup", value);
        editor.commit();
    }
    public static String getPopupDate(Context context) {
        // Null until savePopupDate runs; saving null removes the key, which also reads back as
        // null.
        return getPreferences(context).getString("popup_date", null);
    }
    public static void savePopupDate(Context context, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("popup_date", value);
        editor.commit();
    }
    public static int getSleepTimer(Context context) {
        return getPreferences(context).getInt("sleep_timer", 0);
    }
    public static void saveSleepTimer(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("sleep_timer", value);
        editor.commit();
    }
    public static void saveStoreReview(Context context, boolean check) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("auto_store_review_check", check);
        editor.commit();
    }
    public static boolean isAutoStoreReviewCheck(Context context) {
        return getPreferences(context).getBoolean("auto_store_review_check", true);
    }
    /**
     * Stores a flag under whatever key the caller gives, so the caller chooses the key names.
     */
    public static void saveFlurryEvent(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    public static boolean getNotDWCheck(Context context) {
        return getPreferences(context).getBoolean("not_dw_check", true);
    }
    /**
     * 0 means no time saved.
     */
    public static long getSaveTime(Context context) {
        return getPreferences(context).getLong("save_time", 0L);
    }
    /**
     * Reads the current count (0 if absent), adds one and stores it, so the first call stores 1
     * and the third stores 3.
     */
    public static void setUseMailCount(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("use_mail_count", getPreferences(context).getInt("use_mail_count", 0) + 1);
        editor.commit();
    }
    /**
     * The host ("name:port") that stands in for the outside services, the mix and artist-info web
     * APIs and the status service, or null to use their own hosts.
     */
    public static String getServerHost(Context context) {
        return getPreferences(context).getString("belnefen_server_host", null);
    }
    /**
     * Starts from a copy of the flat preset so the shared preset array is never changed, and
     * returns that copy unchanged when the key is absent.
     */
    public static float[] getFloatArray(Context context, String key) {
        String defValue = "invalid-x";
        String s = getPreferences(context).getString(key, defValue);
        float[] f = EqualizerPresets.flatPreset.clone();
        if(!s.equals(defValue)) {
            StringTokenizer st = new StringTokenizer(s, ",");
            // Always parses exactly 11 tokens: fewer throw NoSuchElementException, a non-numeric
            // token throws NumberFormatException, and tokens past the 11th are ignored.
            for(int i = 0; i < 11; i++) f[i] = Float.parseFloat(st.nextToken());
        }
        return f;
    }
    /**
     * Rebuilds the list saved by saveConfig, or returns null when no type is stored, which is also
     * the state after clearConfig.
     */
    public static ListSpec getConfig(Context context) {
        String unset = "invalid-x";
        SharedPreferences sp = getPreferences(context);
        int type = sp.getInt("belnefen_type", -9);
        ListSpec listSpec = null;
        if(type != -9) {
            String tokens = sp.getString("belnefen_args", unset);
            ArrayList<String> list = new ArrayList<String>();
            // StringTokenizer never yields empty tokens and the loop also skips empty ones, so the
            // trailing comma adds nothing: "a,b," gives {"a","b"}.
            if(!tokens.equals(unset) && tokens != null) {
                StringTokenizer st = new StringTokenizer(tokens, ",");
                String token;
                while(st.hasMoreTokens()) {
                    token = st.nextToken();
                    if(token != null && token.length() > 0) list.add(token);
                }
            }
            // An empty list becomes null rather than a zero-length array, so a saved empty keys
            // array reads back as null.
            String[] args = list.size() > 0 ? list.toArray(new String[list.size()]) : null;
            ListSpec.Builder builder = new ListSpec.Builder();
            // Reads the type a second time; it is the same value already checked above.
            builder.type = sp.getInt("belnefen_type", -9);
            // Missing fields get their own sentinels: -9999 for the two longs, -9 for exeScreen,
            // the unset marker for the text fields and false for customized.
            builder.lKey = sp.getLong("belnefen_lkey", -9999L);
            builder.sKey = sp.getString("belnefen_skey", unset);
            builder.keyColumn = sp.getString("belnefen_keycolumn", unset);
            builder.lExtraArg = sp.getLong("belnefen_lextraarg", -9999L);
            builder.title = sp.getString("belnefen_title", unset);
            builder.exeScreen = sp.getInt("belnefen_exescreen", -9);
            builder.customized = sp.getBoolean("belnefen_customized", false);
            builder.keys = args;
            listSpec = builder.build();
        }
        return listSpec;
    }
    /**
     * Removing the type is enough for getConfig to return null, because it reads every other field
     * only when a type exists.
     */
    public static void clearConfig(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("belnefen_type");
        editor.remove("belnefen_lkey");
        editor.remove("belnefen_skey");
        editor.remove("belnefen_keycolumn");
        editor.remove("belnefen_lextraarg");
        editor.remove("belnefen_title");
        editor.remove("belnefen_customized");
        editor.commit();
    }
}
