package com.belnefen.library;

/**
 * JNI bindings to the belnefen-shared library. Every method except libraryInit takes the handle
 * that libraryInit returned.
 */
public class belnefenCore {

	static {
        // Loaded when the class is first used; if the library is missing, UnsatisfiedLinkError is
        // thrown at that point.
        System.loadLibrary("belnefen-shared");
	}
	
	/**
	 * SoundEngine passes 65536 here and keeps the returned handle for the process lifetime.
	 */
	public native long libraryInit(int bufLen);
	public native void libraryRelease(long handle);	
	/**
	 * AudioDecoder passes the source rate, 0 for inBitwidth and 2 for bizFs_mode.
	 */
	public native float sessionInitWithFormat(long handle, float inFs, int inBitwidth, int bizFs_mode);
	public native void sessionReset(long handle);
	public native void sessionResetWithOffset(long handle, float msTime);

    /**
     * Processes signed 16-bit PCM input.
     * @param handle The handle returned by libraryInit.
     * @param input An array of bytes 2 bytes per sample.
     * @param numLoop The number of frames to process.
     */
	public native int frameProci16(long handle, byte[] input, int numLoop);
	
    /**
     * Processes signed 16-bit PCM input into a float buffer.
     * @param handle The handle returned by libraryInit.
     * @param input An array of bytes 2 bytes per sample.
     * @param inputF32 The float output buffer.
     * @param numLoop The number of frames to process.
     */	
	public native int frameProci16toF32(long handle, byte[] input, float[] inputF32, int numLoop);

    /**
     * Processes signed 24-bit PCM input into a float buffer.
     * @param handle The handle returned by libraryInit.
     * @param input An array of bytes 3 bytes per sample.
     * @param inputF32 The float output buffer.
     * @param numLoop The number of frames to process.
     */
	public native int frameProci24toF32(long handle, byte[] input, float[] inputF32, int numLoop);

	public native boolean getEnableDCT(long handle);
	public native void setEnableDCT(long handle, boolean bEnable);

	public native int getDctMode(long handle);
	public native int getDctLevel(long handle);
	public native void setDctParams(long handle, int dct_level, int dct_mode);
	
	/**
	 * AudioDecoder reads this after sessionInitWithFormat when pre-SRC is on and opens the
	 * AudioTrack at this rate.
	 */
	public native float getFsD(long handle);
	public native float getSampleTimeUsec(long handle);

	/**
	 * AudioDecoder enables pre-SRC with decimation 4 for sources above its native rate, and
	 * disables it with decimation 1 otherwise.
	 */
	public native boolean getEnablePreSRC(long handle);
	public native void setEnablePreSRC(long handle, boolean bEnable);
	public native void setSrcDecimation(long handle, int m);

	public native void setEnableGEQ(long handle, boolean bEnable);

	public native float getGeqLevel(long handle, int band_id);
	public native void updateGeqLevel(long handle, int band_id, float fdB);
	public native float setGeqFactoryPreset(long handle, int _i_factory_preset_mode);
	public native float getGeqPreGaindB(long handle);
	public native void setGeqPreGaindB(long handle, float fdB);

	public native void enableFadeIn(long handle, float fTc);

	public native void setOutGainLevel(long handle, int level);
	public native float getGainLevel(long handle);

	// Cross-feed interface
	public native void setCrossFeedHighCutFc(long handle, float fHighFc); 
	public native void setCrossFeedLevel(long handle, int level);
}
