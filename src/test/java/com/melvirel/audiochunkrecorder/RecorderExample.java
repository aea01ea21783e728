/*
 * The example (see README): plays the host. The microphone reads the raw PCM file -Dpcm at the
 * recording's pace, and JavaScript prints each event.
 */
package com.melvirel.audiochunkrecorder;

import android.media.AudioRecord;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for both the microphone and JavaScript, then walks the module through start, pause,
 * resume and stop one second apart.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample implements ShadowAudioRecord.AudioRecordSource {
    private InputStream pcm;
    /**
     * The latest AudioRecord the shadow asked about; its rate and channel count set the pacing.
     */
    private AudioRecord record;

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            // End of file gives -1, so the error code is returned and the module ends the
            // recording.
            int read = pcm.read(audioData, offsetInBytes, sizeInBytes);
            if (read <= 0) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            // Sleeps for the read bytes' playing time at two bytes per sample, e.g. 3200 bytes at
            // 16000 Hz mono gives 3200 * 1000 / 32000 = 100 ms; multiplying by 1000L first keeps
            // the milliseconds.
            Thread.sleep(read * 1000L / (record.getSampleRate() * record.getChannelCount() * 2));
            return read;
        } catch (IOException | InterruptedException e) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    public void run() throws Exception {
        // The pcm property must name a file; without it the path is null and the stream cannot
        // open.
        pcm = new FileInputStream(System.getProperty("pcm"));
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return this;
        });
        // Released by the first event that is not audio data, such as onFinished or onError.
        CountDownLatch ended = new CountDownLatch(1);
        ReactApplicationContext context = new ReactApplicationContext(
                (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
                    System.out.println(eventName + " " + data);
                    if (!eventName.equals("onAudioData")) {
                        ended.countDown();
                    }
                });
        RNAudioChunkRecorderModule module = (RNAudioChunkRecorderModule)
                new RNAudioChunkRecorderPackage().createNativeModules(context).get(0);
        System.out.println(module.getName());

        WritableMap options = Arguments.createMap();
        // Only keys given as system properties are put, and the rest are left out of the map.
        for (String key : new String[] {"sampleRate", "channels", "bitDepth", "notifyIntervalMs"}) {
            if (System.getProperty(key) != null) {
                options.putInt(key, Integer.parseInt(System.getProperty(key)));
            }
        }
        if (System.getProperty("fileSuffix") != null) {
            options.putString("fileSuffix", System.getProperty("fileSuffix"));
        }
        module.startRecording(options);
        // Each step waits up to a second first; if the recording has already ended (end of file or
        // an error), the remaining steps are skipped.
        for (Runnable step : new Runnable[] {module::pauseRecording, module::resumeRecording, module::stopRecording}) {
            if (ended.await(1, TimeUnit.SECONDS)) {
                break;
            }
            step.run();
        }
        // Waits up to ten seconds for the ending event before running the host's teardown.
        ended.await(10, TimeUnit.SECONDS);
        module.onCatalystInstanceDestroy();
    }
}
