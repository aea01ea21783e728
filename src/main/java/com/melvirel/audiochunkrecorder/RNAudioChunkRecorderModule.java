/*
 * Records microphone PCM audio on a dedicated HandlerThread and streams it to JavaScript as Base64
 * chunks through device events. startRecording copies options into fields, sizes and opens an
 * AudioRecord, then posts one read loop that runs while isRecording is true. pauseRecording,
 * resumeRecording and stopRecording only flip the atomic flags that this loop polls. When the loop
 * exits it emits a final onAudioData with isFinish true, stops and releases the recorder, and
 * emits onFinished; its thread then ends. releaseRecorder and onCatalystInstanceDestroy stop the
 * loop and shut the thread down.
 */
package com.melvirel.audiochunkrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RNAudioChunkRecorderModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    private AudioRecord audioRecord;
    /**
     * Written from the JavaScript-facing methods and read by the record thread, so both flags are
     * atomic and the loop sees changes without locking.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    private HandlerThread recordThread;
    private Handler recordHandler;
    /**
     * Reset to 0 on each start and incremented once per emitted chunk, so the finish event's index
     * equals the number of chunks sent.
     */
    private final AtomicInteger chunkIndex = new AtomicInteger(0);
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 默认16bit
    private int bufferSize;
    /**
     * Minimum gap in milliseconds between two emitted chunks.
     */
    private int notifyIntervalMs = 100;
    private String fileSuffix = ".pcm";
    public static final String MODULE_NAME = "RNAudioChunkRecorder";

    RNAudioChunkRecorderModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void startRecording(ReadableMap options) {
        if (isRecording.get()) {
            sendEvent("onError", "Already recording");
            return;
        }
        // A stopped loop may still be in its last read: wait until its thread ends.
        if (recordThread != null) {
            try { recordThread.join(); } catch (InterruptedException ignored) {}
        }
        // Fields outlive a session, so any key missing from options keeps the previous session's
        // value rather than the initial default.
        if (options.hasKey("sampleRate")) {
            sampleRate = options.getInt("sampleRate");
        }
        if (options.hasKey("channels")) {
            // Channel counts other than 1 or 2 leave channelConfig unchanged.
            int channels = options.getInt("channels");
            if (channels == 1) {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
            } else if (channels == 2) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }
        }
        if (options.hasKey("bitDepth")) {
            int bitDepth = options.getInt("bitDepth");
            // Every bitDepth other than 8 selects 16-bit.
            if (bitDepth == 8) {
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            } else {
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            }
        }
        if (options.hasKey("notifyIntervalMs")) {
            notifyIntervalMs = options.getInt("notifyIntervalMs");
        }
        if (options.hasKey("fileSuffix")) {
            fileSuffix = options.getString("fileSuffix");
        }

        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // getMinBufferSize returns these negative codes for unsupported rate, channel or format
        // combinations.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            sendEvent("onError", "Invalid audio parameters");
            return;
        }
        // Doubled for headroom, and each read asks for this many bytes. For example, a minimum of
        // 3584 becomes 7168 bytes, which is about 81 ms of 44100 Hz mono 16-bit audio at 88200
        // bytes per second.
        bufferSize *= 2;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
        } catch (IllegalArgumentException e) {
            sendEvent("onError", "AudioRecord init failed: " + e.getMessage());
            return;
        }
        // The constructor can return without throwing yet leave the recorder uninitialized, and
        // startRecording or read would then fail.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            sendEvent("onError", "AudioRecord not initialized");
            return;
        }

        recordThread = new HandlerThread("PCM-Record-Thread");
        recordThread.start();
        recordHandler = new Handler(recordThread.getLooper());
        // The flag is set before the task is posted, so the loop's first check passes.
        isRecording.set(true);
        isPaused.set(false);
        audioRecord.startRecording();
        chunkIndex.set(0);
        recordHandler.post(() -> {
            int rawBufSize = bufferSize;
            byte[] byteBuffer = new byte[rawBufSize];
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            long lastNotifyTime = System.currentTimeMillis();
            while (isRecording.get()) {
                // While paused the recorder keeps capturing but is not read, and the loop polls
                // every 10 ms until resumed or stopped.
                if (isPaused.get()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {}
                    continue;
                }
                int read = audioRecord.read(byteBuffer, 0, rawBufSize);
                if (read > 0) {
                    long now = System.currentTimeMillis();
                    // Reads before the notify interval are kept and sent with the next chunk.
                    pending.write(byteBuffer, 0, read);
                    if (now - lastNotifyTime >= notifyIntervalMs) {
                        byte[] pcmData = pending.toByteArray();
                        pending.reset();
                        String base64 = Base64.encodeToString(pcmData, Base64.NO_WRAP);
                        sendAudioDataEvent(base64, false, chunkIndex.getAndIncrement());
                        lastNotifyTime = now;
                    }
                } else if (read < 0) {
                    // A negative result is an error code. Leaving the loop still runs the finish
                    // and cleanup steps below.
                    break;
                }
            }
            if (pending.size() > 0) {
                sendAudioDataEvent(Base64.encodeToString(pending.toByteArray(), Base64.NO_WRAP), false, chunkIndex.getAndIncrement());
            }
            // 录音结束，发送 finish
            sendAudioDataEvent("", true, chunkIndex.get());
            // Cleanup happens on the record thread after the finish event, so JavaScript sees
            // isFinish before onFinished.
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception ignored) {}
                audioRecord = null;
            }
            // Clearing the flags lets a later startRecording be accepted.
            isRecording.set(false);
            isPaused.set(false);
            sendEvent("onFinished", "Recording finished");
            Looper.myLooper().quitSafely();
        });
    }

    @ReactMethod
    public void pauseRecording() {
        if (isRecording.get() && !isPaused.get()) {
            isPaused.set(true);
        }
    }

    @ReactMethod
    public void resumeRecording() {
        if (isRecording.get() && isPaused.get()) {
            isPaused.set(false);
        }
    }

    @ReactMethod
    public void stopRecording() {
        if (!isRecording.get()) return;
        // This only signals the loop. It exits once its current blocking read returns, and cleanup
        // runs asynchronously on the record thread.
        isRecording.set(false);
    }

    @ReactMethod
    public void releaseRecorder() {
        stopRecording();
        if (recordThread != null) {
            // quitSafely lets the already posted loop task finish, and join waits at most one
            // second for it.
            recordThread.quitSafely();
            try { recordThread.join(1000); } catch (InterruptedException ignored) {}
            recordThread = null;
        }
        audioRecord = null;
        isRecording.set(false);
        isPaused.set(false);
    }

    /**
     * JavaScript receives the message under the key data.
     */
    private void sendEvent(String eventName, String msg) {
        WritableMap params = Arguments.createMap();
        params.putString("data", msg);
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    /**
     * Audio chunks carry base64, isFinish and index, and the finish event has an empty base64.
     */
    private void sendAudioDataEvent(String base64, boolean isFinish, int index) {
        WritableMap params = Arguments.createMap();
        params.putString("base64", base64);
        params.putBoolean("isFinish", isFinish);
        params.putInt("index", index);
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("onAudioData", params);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Stops recording and the thread when the React instance is torn down.
        releaseRecorder();
        super.onCatalystInstanceDestroy();
    }
}
