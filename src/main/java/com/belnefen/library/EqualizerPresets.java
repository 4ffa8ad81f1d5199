/*
 * Holds fixed per-band gain curves and three editable custom curves as static float arrays, and
 * maps an integer preset id to one of them. getPreset returns the stored array itself, not a copy,
 * so a caller that writes into it changes that preset for every later caller. The setCustomCurve
 * methods copy values into the existing custom arrays in place, so an array got earlier from
 * getPreset for ids 1-3 shows later edits.
 */
package com.belnefen.library;

import java.util.ArrayList;
import java.util.Arrays;

public final class EqualizerPresets {

    /**
     * Flat and neutral start with the same values but are separate arrays, so writing into one
     * leaves the other unchanged; flat is also what unknown ids get.
     */
    public static final float[] flatPreset = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final float[] neutralPreset = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final float[] smilePreset = {0, 2.8f, 2.3f, 1.7f, 1.5f, -1, -1, 0, 1.4f, 2.1f, 2.3f};
    public static final float[] mildSmilePreset = {0, 2.5f, 1.7f, 0.8f, 1.4f, -1, -1, 0, 0.8f, 1.8f, 2.3f};
    public static final float[] hollowPreset = {0, -1, -0.8f, -0.1f, 1.2f, 2.4f, 2.4f, 1.2f, 0, -0.8f, -1};

    public static final float[] warmPreset = {0, 3.2f, 2.5f, 1.8f, 0.9f, -0.4f, -0.7f, 0.3f, 1.5f, 2.2f, 2.7f};
    public static final float[] bassPreset = {0, 3.5f, 2.6f, 2.2f, 1.5f, 0.7f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    public static final float[] treblePreset = {0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.7f, 1.5f, 2.2f, 2.6f, 3.4f};
    public static final float[] darkPreset = {0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.9f, -1.8f, -2.4f, -2.8f, -3.6f};

    public static final float[] bassBoostPreset = {0, 0, 0, 0, 0, 0, 0, 3.5f, 2.6f, 2.2f, 1.5f, 0.7f};

    /**
     * The custom curves start at all zeros and are private, so they are reached only through
     * getPreset(1-3) and the matching setter.
     */
    private static float[] customCurve1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static float[] customCurve2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static float[] customCurve3 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final static int[] presetIndexes = {4, 5, 6, 7, 8, 9, 12, 10, 11, 81, 1, 2, 3};

    private static final ArrayList<float[]> allPresets = new ArrayList<float[]>(Arrays.asList(
            neutralPreset, smilePreset, mildSmilePreset, hollowPreset,
            warmPreset, bassPreset, bassBoostPreset, treblePreset, darkPreset, flatPreset,
            customCurve1, customCurve2, customCurve3
    ));

    /**
     * Gets a specific preset.
     *
     * @param index Preset id: 1-3 for the custom curves, 4-12 for the built-in presets
     * @return An 11/12-element float array with gain-level per band; the flat preset for any
     * other id
     */
    public static float[] getPreset(int index) {
        float[] preset;
        // Ids do not follow the field order: 8 gives warmPreset, 10 gives treblePreset and 12
        // gives bassBoostPreset, while 0, 13 or a negative id falls to default.
        switch (index) {
            case 1:
                preset = customCurve1;
                break;
            case 2:
                preset = customCurve2;
                break;
            case 3:
                preset = customCurve3;
                break;
            case 4:
                preset = neutralPreset;
                break;
            case 5:
                preset = smilePreset;
                break;
            case 6:
                preset = mildSmilePreset;
                break;
            case 7:
                preset = hollowPreset;
                break;
            case 8:
                preset = warmPreset;
                break;
            case 9:
                preset = bassPreset;
                break;
            case 10:
                preset = treblePreset;
                break;
            case 11:
                preset = darkPreset;
                break;
            case 12:
                preset = bassBoostPreset;
                break;
            default:
                preset = flatPreset;
                break;
        }
        return preset;
    }

    /**
     * Copies exactly customCurve1.length values, eleven here. A longer curve has its extra values
     * ignored. A shorter one throws ArrayIndexOutOfBoundsException after the earlier bands are
     * already overwritten, so the curve is left with a mix of old and new gains. A null curve
     * throws NullPointerException before anything changes.
     */
    public static void setCustomCurve1(float[] curve) {
        for (int j = 0; j < customCurve1.length; j++) {
            customCurve1[j] = curve[j];
        }
    }

    /**
     * Same in-place copy and length rules as setCustomCurve1, feeding getPreset(2).
     */
    public static void setCustomCurve2(float[] curve) {
        for (int j = 0; j < customCurve2.length; j++) {
            customCurve2[j] = curve[j];
        }
    }

    /**
     * Same in-place copy and length rules as setCustomCurve1, feeding getPreset(3).
     */
    public static void setCustomCurve3(float[] curve) {
        for (int j = 0; j < customCurve3.length; j++) {
            customCurve3[j] = curve[j];
        }
    }
}
