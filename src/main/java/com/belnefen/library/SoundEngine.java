/*
 * Lazily builds one engine whose constructor opens a native session, then forwards PCM processing
 * and effect switches to that session's core using the stored handle.
 */
package com.belnefen.library;

/**
 * Process-wide wrapper around one native belnefenCore session; every call passes the handle from
 * libraryInit.
 */
public class SoundEngine {

	public volatile static SoundEngine instance;

    // Singleton
    public static SoundEngine getInstance() {
        if (instance == null) {
            synchronized (SoundEngine.class) {
                // Rechecked under the lock so two threads that both passed the first check can't
                // each create an engine.
                if (instance == null) {
                    instance = new SoundEngine();
                }
            }
        }

        return instance;
    }

	public belnefenCore core;
	public long handle;

	private SoundEngine() {
		core = new belnefenCore();
		handle = core.libraryInit(65536);
		// Pre-SRC starts on with decimation 4 until a caller changes it.
		core.setEnablePreSRC(handle, true);
		core.setSrcDecimation(handle, 4);
	}

	public final int processPcm16(byte buffer[], int len) {
		return core.frameProci16(handle, buffer, len);
	}

	public final int processPcm16ToFloat(byte buffer[], float bufferFloat[], int len) {
		return core.frameProci16toF32(handle, buffer, bufferFloat, len);
	}

	public final void setDctEnabled(boolean enabled) {
		// Reads the native flag first, so the setter runs only when the state actually changes.
		if(core.getEnableDCT(handle) != enabled) {
			core.setEnableDCT(handle, enabled);
		}
	}

	public final void setPreSrcEnabled(boolean enabled) {
		core.setEnablePreSRC(handle, enabled);
	}

	public final void setSrcDecimation(int decimation) {
		core.setSrcDecimation(handle, decimation);
	}

	public final void setGeqEnabled(boolean enabled) {
		core.setEnableGEQ(handle, enabled);
	}
}
