package com.belnefen.library;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.RemoteControlClient;
import android.os.Build;

import com.belnefen.dct.BelnefenApplication;
import com.belnefen.playlist.ListSpec;
import com.belnefen.playlist.Track;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.FlacInfo;
import com.belnefen.utils.NetworkUtils;
import com.belnefen.utils.PreferencesHelper;
import com.belnefen.utils.WavAudioFileReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodes one prepared source on its own thread with MediaCodec, passes the PCM through
 * SoundEngine and streams it to an AudioTrack. prepareSource must succeed before startPlayback,
 * because run() reads the trackFormat, sampleRate and channelMask it sets.
 */
public final class AudioDecoder implements Runnable {

	/**
	 * Read once when the class loads, so a later preference change applies only if this field is
	 * assigned again.
	 */
	public static boolean largeBuffer = PreferencesHelper.getAudioBuffer(BelnefenApplication.getAppContext()) == 1;
	
	/**
	 * Read by PlayerActivity's notice popup; nothing in the app sets it.
	 */
	public static boolean mQuadDecoderOk = false;

	public MediaExtractor extractor;
	public MediaFormat trackFormat;
	public AudioTrack audioTrack;
	public long durationUs = 0;
	public int sampleRate = 0;
	private int downSampleRate = 0, channelMask = 0, pcmEncoding = 0;
	public String mimeType = null;
    public WavAudioFileReader mediaInfo;
    public FlacInfo sourceDetails;

	private int channelCount = 0;

	// Volatile: set by the service's threads and read by the decode loop on its own thread.
	public volatile boolean paused = false; // when content is paused, we don't push sound data into audiotrack
	
	public volatile boolean stopRequested = false;
	public volatile boolean flushPending;
	public volatile Thread playThread = null;
	PlaybackService playbackService = null;
	public SoundEngine soundEngine = null;
	public Object pauseLock = new Object();
	
	private final static boolean useNewBufferApi 	= android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Sources above this rate are downsampled by the engine before output: 96 kHz from API 21 on,
     * 48 kHz before.
     */
    private final static int maxNativeRate 			= useNewBufferApi ? 96000 : 48000;
	private static boolean needsFormatConvert, floatOutput;
	
	public static final class PcmFormat {
		public static final int PCM_16 = 1;
		public static final int PCM_24 = 2;
	}
	
	public AudioDecoder(PlaybackService playbackService) {
		this.soundEngine = SoundEngine.getInstance();
		this.playbackService = playbackService;
	}
		
	/**
	 * Selects the first audio track and configures the engine for its rate. Returns 0 on success,
	 * or -1 when the source can't be opened or its rate is above 192 kHz.
	 */
	public final int prepareSource(String path) {
		// Format fields are reset first, so a value the new source doesn't report can't carry over
		// from the previous source.
		durationUs = 0;
		sampleRate = 0;
		downSampleRate = 0;
		channelMask = 0;
		pcmEncoding = 0;
		channelCount = 0;

		// Create a new media extractor for the passed path
		if(extractor != null) {
			// Only one extractor is open at a time; the previous one is released before it is
			// replaced.
			extractor.release();
			extractor = null;
		}

		extractor = new MediaExtractor();
        
		try {
			extractor.setDataSource(path);
			
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				trackFormat = extractor.getTrackFormat(i);
                mediaInfo = new WavAudioFileReader(path);
                sourceDetails = new FlacInfo(path);
				
				// Each track is unselected as it is checked and only the first audio track is
				// selected again, so the extractor yields samples from that track alone.
				extractor.unselectTrack(i);
				String trackType = trackFormat.getString(MediaFormat.KEY_MIME);
				
				if (trackType.startsWith("audio/")) {
					mimeType = trackType;
					extractor.selectTrack(i);
					
					durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
					try {
						sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					} catch (Exception e) {
						// If the source reports no rate, the device's native output rate is
						// assumed.
						sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);				
					}
					try {
						channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
						// Any count other than 1 maps to stereo output; run() folds sources with
						// more channels down to two.
						channelMask = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
					} catch (Exception e) {
						//detect number of channel failed, assume stereo
						channelMask = AudioFormat.CHANNEL_OUT_STEREO;
					}

                    if (shouldUseFloat()) {
                        pcmEncoding = AudioFormat.ENCODING_PCM_FLOAT;
                    } else {
                        pcmEncoding = AudioFormat.ENCODING_DEFAULT;
                    }
                    // needsFormatConvert and floatOutput are static, so they hold the latest
                    // preferences for every instance.
                    needsFormatConvert = PreferencesHelper.isHighresDecoder(BelnefenApplication.getAppContext());
                    
					break;
				}
			}
			
				
			if(sampleRate > 192000)
				return -1;

			// Above maxNativeRate, pre-SRC is turned on with decimation 4 unless it is already on,
			// in which case its decimation is left alone. At or below that rate both are reset, so
			// an earlier high-rate source can't leave them active.
			if (sampleRate > maxNativeRate) {
				if(!soundEngine.core.getEnablePreSRC(soundEngine.handle)) {
					soundEngine.setPreSrcEnabled(true);
					soundEngine.setSrcDecimation(4);
				}
			} else {
				soundEngine.setPreSrcEnabled(false);
				soundEngine.setSrcDecimation(1);
			}

			// Runs after the pre-SRC settings are applied; getFsD below is read from this session.
			soundEngine.core.sessionInitWithFormat(soundEngine.handle, sampleRate, 0, 2);

			if(sampleRate > maxNativeRate) {
				// When this is nonzero, run() opens the AudioTrack at this engine-reported rate
				// instead of the source rate.
				downSampleRate = (int) soundEngine.core.getFsD(soundEngine.handle);
			}

            return 0;
		} catch(Exception e) {
			e.printStackTrace();
		} 
        
		return -1;
	}

	public final boolean isPlaying() {
		return this.playThread != null && this.playThread.isAlive() && !this.stopRequested;
	}
	
	public final void startPlayback() {
		// The old thread isn't joined. It loses its reference, is then woken should it wait paused,
		// and leaves its loop at the next check, because it compares itself with playThread.
		if(this.playThread != null && this.playThread.isAlive()) {
			Thread old = this.playThread;
			this.playThread = null;
			old.interrupt();
		}
		
		this.paused = false;
		this.stopRequested = false;
		this.playThread = new Thread(this);
		this.playThread.start();
	}
	
	public final void stopPlayback() {		
		// The flag ends the loop at its next check, and the interrupt wakes a thread blocked in
		// pauseLock.wait.
		this.stopRequested = true;
		
		if (this.playThread != null) {
			this.playThread.interrupt();
		}
	}

    /**
     * Reads static format tags set by WavAudioFileReader and FlacInfo; anything other than a
     * 24-bit tag yields PCM_16.
     */
    public static int detectPcmFormat() {
        return (WavAudioFileReader.formatBits == "wave_16") || (FlacInfo.formatBits == "flac_16") ? PcmFormat.PCM_16 :
        	(WavAudioFileReader.formatBits == "wave_24") || (FlacInfo.formatBits == "flac_24") ? PcmFormat.PCM_24 : PcmFormat.PCM_16;
    }
    
    private static boolean shouldUseFloat() {
        // As a side effect this stores the preference in floatOutput, which run() uses to choose
        // the write path.
        return (floatOutput = PreferencesHelper.isHighresOutput(BelnefenApplication.getAppContext()));
    }

    /**
     * Keeps the upper two bytes of each 3-byte sample and drops the lowest, so 6 input bytes give
     * 4. The input length must be a multiple of 3.
     */
    private static byte[] convert24To16(final byte[] input) {
        final byte[] output = new byte[(input.length * 2) / 3];
        for (int i = 0, j = 0; i < input.length; i += 3, j += 2) {
            output[j] = input[i + 1];
            output[j + 1] = input[i + 2];
        }
        return output;
    }
    
	/**
	 * Copies the first two 3-byte samples (6 bytes) of each ch-channel frame into packed stereo.
	 * With ch = 6, every 18 source bytes yield 6, so dst needs src.length * 2 / ch bytes.
	 */
	private static void copyStrided(byte[] src, byte[] dst, int ch) {
        int copyPos = 0, putPos = 0;
        while (copyPos < src.length) {
            System.arraycopy(src, copyPos, dst, putPos, 2* 3);
            copyPos += ch * 3;
            putPos += 2 * 3;
        }
    }
	
	/**
	 * Because run() is synchronized on this instance, a newly started thread waits here until the
	 * previous one has left run().
	 */
	@Override
	public final synchronized void run() {
		// Raise the thread priority for audio playback
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		MediaCodec codec = null;
		Thread thisThread = Thread.currentThread();
		boolean sawInputEOS = false;
		ByteBuffer[] codecInputBuffers = null;
		ByteBuffer[] codecOutputBuffers = null;
		int res;
		
		try {		
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			
			// Create the decoder for the passed mime type
			codec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
			codec.configure(trackFormat, null, null, 0);
			codec.start();
			
			// Initialize the playback audio track
			int outSrc = downSampleRate != 0 ? downSampleRate : sampleRate;
			// The minimum size depends on the output encoding, and the AudioTrack must match it.
			int minBufferSize;
			if (shouldUseFloat()) {
                minBufferSize = AudioTrack.getMinBufferSize(outSrc, channelMask, AudioFormat.ENCODING_PCM_FLOAT);
            } else {
                minBufferSize = AudioTrack.getMinBufferSize(outSrc, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            }
			
			// Use a multiple of the minimum buffer size
        	int audioBufferSize = minBufferSize * 3;
        	// The buffer is 3 times the minimum, or 5 times with the large buffer preference; a
        	// 15360-byte minimum gives 46080 or 76800 bytes.
        	if(largeBuffer)
        		audioBufferSize = minBufferSize * 5;

        	// If creating or starting the track throws IllegalStateException, it waits one second
        	// and retries once; a second failure reaches the outer catch.
        	try {
        		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outSrc, channelMask, pcmEncoding, audioBufferSize,
                    AudioTrack.MODE_STREAM);
			
        		audioTrack.play();
        	} catch (IllegalStateException e) {
        		try {
        			Thread.sleep(1000);

				} catch (InterruptedException ie) {
					
				}

        		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outSrc, channelMask, pcmEncoding, audioBufferSize,
			                AudioTrack.MODE_STREAM);

        		audioTrack.play();
        	}
							
			// playerLock is released only when no permit is free, so this release never adds a
			// second permit.
			if(PlaybackService.playerLock.availablePermits() == 0)
				PlaybackService.playerLock.release();
							
			// save the current queue item and track
			if (playbackService != null) {
				final PlaybackService service = this.playbackService;
		     	final ListSpec queueItem = service.getCurrentQueueItem();
		     	
		     	// Queue items of type 16 or 17 are not saved.
		     	if(queueItem != null && queueItem.type != 16 && queueItem.type != 17) {
		     		Track item = service.getCurrentSong();
		     		if (item != null)
		     			service.savedTrackId = item.trackId;
		     		
		     		service.savedQueueItem = queueItem;
		     	}
			}

			// Before API 21 the codec buffers are fetched as arrays
			if (!useNewBufferApi) {
				codecInputBuffers = codec.getInputBuffers();
				codecOutputBuffers = codec.getOutputBuffers();
			}
			
			byte[] multiChannelout = null;
	        byte[] decoderToOut = null;
			float[] decoderToOutFloat = null;
			
			// The loop ends on stop, on end of stream, or once startPlayback has made another
			// thread current.
			while (!stopRequested && thisThread == playThread) {
				// player paused, don't push sound data to audiotrack
				if (this.paused) {
					// Woken by pauseLock.notify or an interrupt; the loop conditions are then
					// checked again.
					synchronized (pauseLock) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
					continue;
				}
								
				if (!sawInputEOS) {
					// a flush was requested
					if (flushPending) {
						// none of the queued input buffers is relevant anymore
						codec.flush();
						// A flush is only handled before input end of stream; the loop restarts so
						// the pause and stop flags are checked first.
						flushPending = false;
						continue;
					}

					// Try to get a buffer from the MediaCodec
					res = codec.dequeueInputBuffer(0);
					
					if (res >= 0) {
						ByteBuffer buffer;
						
						// If running on a newer API
						if (useNewBufferApi) {
							buffer = codec.getInputBuffer(res);
							
						// Otherwise run the old API 
						} else {
							buffer = codecInputBuffers[res];
						}
						
						try {
							// Read the sample information from the extractor
							int sampleSize = extractor.readSampleData(buffer, 0);
							
							// A negative size means the extractor has no more samples. An empty
							// buffer flagged as end of stream is queued so the codec drains what
							// remains.
							if (sampleSize < 0) {						
								codec.queueInputBuffer(res, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								sawInputEOS = true;
								
							} else {
								// Update the information in the buffer and advance the media extractor
								codec.queueInputBuffer(res, 0, sampleSize, extractor.getSampleTime(), 0);
								extractor.advance();
							}
						} catch (IllegalStateException e) {
							// An IllegalStateException here is logged and decoding continues.
							e.printStackTrace();
						}
					}
				}
				
				// Try to get a buffer from the MediaCodec
				res = codec.dequeueOutputBuffer(info, 0);
				
				if (res >= 0) {		
					ByteBuffer buffer;
					
					// If running on a newer API
					if (useNewBufferApi) {
						buffer = codec.getOutputBuffer(res);
						
					// Otherwise run the old API 
					} else {
						buffer = codecOutputBuffers[res];
					}
						
					// Buffers are reallocated only when the output size changes. For 6 channels
					// and 6912 bytes, the stereo buffer is 2304 bytes and the multichannel one
					// 6912.
					if ((decoderToOut == null) || decoderToOut.length != info.size) {
						// Allocate PCM buffer for all channels, and for a output buffer
						if(channelCount > 2) {
							decoderToOut = new byte[info.size/(channelCount/2)];
							multiChannelout = new byte[info.size];
						} else {
							decoderToOut = new byte[info.size];
						}							
					}
					
					if(channelCount > 2) {
						// reduce multi-channel audio to 2 channels
						// read full size from multi-channel buffer, hold
						buffer.get(multiChannelout);
						
						// keep the first 6 bytes of each frame
						copyStrided(multiChannelout, decoderToOut, channelCount);
					} else {
						//read directly for 2 channel audio
						buffer.get(decoderToOut);
					}
					
					// clear the buffer before processing the data
					((Buffer) buffer).clear();
					
					// An empty output buffer, such as the end-of-stream one, writes nothing but is
					// still released below.
					if (decoderToOut.length > 0) {
						if(floatOutput) {
							int samplesRead = 0;
							if(needsFormatConvert) {
				        		switch(detectPcmFormat()) {
				        			case PcmFormat.PCM_16:
										if ((decoderToOutFloat == null) || decoderToOutFloat.length != info.size * 2) {
											decoderToOutFloat = new float[info.size * 2];// use length * 2
										}
										
										// 16-bit stereo uses 4 bytes per frame, so 4096 bytes are
										// 1024 frames.
										samplesRead = soundEngine.processPcm16ToFloat(decoderToOut, decoderToOutFloat, decoderToOut.length / 4);
										break;
									case PcmFormat.PCM_24:
										if ((decoderToOutFloat == null) || decoderToOutFloat.length != info.size * 2) {
											decoderToOutFloat = new float[info.size * 2];// use length * 2
										}
										
										// 24-bit stereo uses 6 bytes per frame, so 4608 bytes are
										// 768 frames.
										samplesRead = soundEngine.core.frameProci24toF32(soundEngine.handle, decoderToOut, decoderToOutFloat, decoderToOut.length / 6);
										break;
				        		} // switch detect PCM format
							} else {
								if ((decoderToOutFloat == null) || decoderToOutFloat.length != info.size * 2) {
									decoderToOutFloat = new float[info.size * 2];// use length * 2
								}

								samplesRead = soundEngine.processPcm16ToFloat(decoderToOut, decoderToOutFloat, decoderToOut.length / 4);
							}

							// Write the data to the player
							audioTrack.write(decoderToOutFloat, 0, samplesRead/4, AudioTrack.WRITE_BLOCKING);						
						} else { // !floatOutput
				        	if(needsFormatConvert) {			        		
				        		switch(detectPcmFormat()) {
				        			case PcmFormat.PCM_16:
				        				final int samplesRead = soundEngine.processPcm16(decoderToOut, decoderToOut.length / 4);
							        	
							        	// Write the data to the player
							        	audioTrack.write(decoderToOut, 0, samplesRead);
							        	
							        	break;									
									case PcmFormat.PCM_24:
										final byte[] temp16bit = convert24To16(decoderToOut);
										final int samplesRead24 = soundEngine.processPcm16(temp16bit, decoderToOut.length / 6);
										
										// Write the data to the player
										audioTrack.write(temp16bit, 0, samplesRead24);
										break;
				        		} // switch detect PCM format
				        	} else {
				        		final int samplesRead = soundEngine.processPcm16(decoderToOut, decoderToOut.length / 4);
				        		
				        		// Write the data to the player
				        		audioTrack.write(decoderToOut, 0, samplesRead);
							}
						} // end floatOutput & !floatOutput
					}
					
					// Every dequeued output buffer goes back to the codec, even an empty one, or
					// the codec runs out of output buffers.
					codec.releaseOutputBuffer(res, false);
					
				} else if (!useNewBufferApi && res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// the old API needs the output buffers fetched again
					codecOutputBuffers = codec.getOutputBuffers();
					
				} else if(res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// need to check if channel count is changed, if changed, recreate audio track
					final int currentChannelCount = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					// The track is recreated only when the channel count changes. A rate change
					// alone updates the playback rate, which stays at outSrc while downsampling.
					if (audioTrack.getChannelCount() != currentChannelCount) {
						audioTrack.flush();
						audioTrack.stop();
						audioTrack.release();
						audioTrack = null;
						
						// While downsampling, the engine writes at outSrc, not at the source rate.
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
								downSampleRate == 0 ? codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE) : outSrc,
                                currentChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
								pcmEncoding, audioBufferSize, AudioTrack.MODE_STREAM);
						
						audioTrack.play();
					} else {
						if(downSampleRate == 0)
							audioTrack.setPlaybackRate(codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE));
						else
							audioTrack.setPlaybackRate(outSrc);
						
					}
				}
				
				// Check for end of track
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					// info keeps the flags of the last dequeued output, so this fires once the
					// end-of-stream buffer has come out.
					break;
				}
			}

			// Normal exit releases everything here. The fields are nulled, so the finally block
			// only releases them on failure paths.
			codec.flush();
			codec.stop();
			codec.release();
			codec = null;
			
			// Flush and release the player
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			
			// Next-track handling runs only when the track ended on its own, not after
			// stopPlayback or when another thread has taken over.
			if (!stopRequested && thisThread == this.playThread) {
				// Decide what plays next
				if (this.playbackService != null) {
					final PlaybackService service = this.playbackService;
					boolean continuing = true;
					
					if (service.playbackMode == PlaybackService.PlaybackMode.LOCAL) {
						// Mode 52 restarts at index 0 when the queue can't advance, and mode 50
						// sends PLAY without advancing. Any other mode advances and stops at the
						// end of the queue.
						if (PlaybackService.repeatMode == 52) {
							if (!service.advanceQueue()) {
								service.playlist.position = 0;
								service.playbackReady = false;
								service.sendPlayMessage(PlaybackService.PlaybackAction.PLAY);
							}

						} else if (PlaybackService.repeatMode == 50) {
							service.playbackReady = false;
							service.sendPlayMessage(PlaybackService.PlaybackAction.PLAY);

						} else {
							continuing = service.advanceQueue();
						}
						
						if (!continuing) {
							// Set the paused state and transport flags on all clients
						    if (service.playerStateListener != null) {
						        service.playerStateListener.onPlayerStateChanged(RemoteControlClient.PLAYSTATE_PAUSED);
						    }
						    
						    if (service.remoteClient != null) {
						    	service.remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
						    	service.setTransportFlags();
						    }
							
							// At the end of the queue, clients are shown as paused and the current
							// track id is stored before PAUSE is sent.
							service.playlist.selectById(service.getCurrentSong().trackId);
							service.playbackReady = false;
							service.sendPlayMessage(PlaybackService.PlaybackAction.PAUSE);
						}
						
					} else {
						// Outside LOCAL mode, playback skips ahead only when ready and the network
						// is connected; otherwise it pauses.
						if (service.playbackReady && NetworkUtils.isNetworkAvailable()) {
							service.skipNext();
							
						} else {
							service.pause();
							continuing = false;
						}
					}
					
					if (!continuing) {
						// Setting this makes isPlaying report false.
						this.stopRequested = true;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// On failure the lock is released the same way so waiting callers aren't left blocked,
			// and MESSAGE_PLAY_ERROR goes to the service's main handler.
			if(PlaybackService.playerLock.availablePermits() == 0)
				PlaybackService.playerLock.release();
			
			this.playbackService.mainHandler.sendEmptyMessage(PlaybackService.MESSAGE_PLAY_ERROR);
		} finally {
			// Release the codec and the player
			if (codec != null) {
				codec.release();
			}
			
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
		}
	}
	
}
