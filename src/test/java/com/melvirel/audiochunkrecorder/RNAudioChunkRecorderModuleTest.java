/*
 * Drives the recorder module under Robolectric, with the test class itself acting as the
 * microphone. Every AudioRecord the module makes is added to records and reads through
 * readInByteArray, which hands out a running byte counter and can be told to fail after a set
 * number of reads. Events the module emits pass through a fake JavaScript emitter into a queue,
 * which next and finish drain against a deadline. setUp builds a fresh module through the package
 * for each test, and tearDown releases it.
 */
package com.melvirel.audiochunkrecorder;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class RNAudioChunkRecorderModuleTest implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Filled on whatever thread emits and drained by the test thread; being a blocking queue lets
     * next wait with a timeout.
     */
    private final BlockingQueue<Map.Entry<String, ReadableMap>> events = new LinkedBlockingQueue<>();
    /**
     * A concurrent set, so tests can count the recordings the module opened and check each one's
     * sample rate and channel count.
     */
    private final Set<AudioRecord> records = ConcurrentHashMap.newKeySet();
    private List<NativeModule> modules;
    private RNAudioChunkRecorderModule module;
    /**
     * Written by the reading thread and read by the test thread when it joins, so it is volatile.
     */
    private volatile Thread recordThread;
    /** Reads the microphone answers before an error code; they give the bytes 0, 1, 2, … in turn. */
    private volatile int reads = Integer.MAX_VALUE;
    /**
     * The next byte value to hand out; the byte cast wraps it, so byte i of the stream is always
     * (byte) i.
     */
    private int position;

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        recordThread = Thread.currentThread();
        // Post-decrement: with reads = 1 the first call sees 1 and fills the buffer, and the
        // second sees 0 and returns the error code.
        if (reads-- <= 0) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        // About 5 ms per read paces the chunks, so pauses, sleeps and quiet windows in the tests
        // can observe them.
        LockSupport.parkNanos(5_000_000);
        // Fills exactly the requested slice, e.g. after 300 bytes the next read starts at (byte)
        // 300, which is 44.
        for (int i = 0; i < sizeInBytes; i++) {
            audioData[offsetInBytes + i] = (byte) position++;
        }
        return sizeInBytes;
    }

    @Before
    public void setUp() {
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return this;
        });
        // The stub context's getJSModule finds this lambda because it implements
        // RCTDeviceEventEmitter; every payload is cast to ReadableMap.
        modules = new RNAudioChunkRecorderPackage().createNativeModules(new ReactApplicationContext(
                (DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) ->
                        events.add(new AbstractMap.SimpleEntry<>(eventName, (ReadableMap) data))));
        module = (RNAudioChunkRecorderModule) modules.get(0);
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that failed midway.
        module.releaseRecorder();
    }

    private static WritableMap options(int sampleRate, int channels) {
        WritableMap options = Arguments.createMap();
        options.putInt("sampleRate", sampleRate);
        options.putInt("channels", channels);
        // A short interval keeps several chunks well inside next's five-second wait.
        options.putInt("notifyIntervalMs", 20);
        return options;
    }

    /** The next event of that name within five seconds, skipping those of other names. */
    private ReadableMap next(String eventName) throws InterruptedException {
        // One deadline covers the whole loop, so skipped events use up the same five seconds
        // instead of restarting the wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        Map.Entry<String, ReadableMap> event;
        do {
            // Once the remaining time is zero or negative, poll returns null at once and the
            // assertion fails with "no <name>".
            event = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertNotNull("no " + eventName, event);
        } while (!event.getKey().equals(eventName));
        return event.getValue();
    }

    /** Takes chunks up to the finish event, checks it and onFinished, and answers how many chunks came. */
    private int finish(int chunks) throws InterruptedException {
        ReadableMap event;
        // chunks is the index the next chunk must carry; e.g. finish(1) after one consumed chunk
        // accepts indices 1 and 2, then expects a finish event with index 3. The limit of 10 fails
        // a stop that never takes effect.
        while (!(event = next("onAudioData")).getBoolean("isFinish")) {
            assertEquals(chunks++, event.getInt("index"));
            assertTrue("no finish", chunks < 10);
        }
        assertEquals("", event.getString("base64"));
        assertEquals(chunks, event.getInt("index"));
        assertEquals("Recording finished", next("onFinished").getString("data"));
        return chunks;
    }

    @Test
    public void packageGivesOneModuleNamedForJavaScript() {
        assertEquals(1, modules.size());
        assertEquals("RNAudioChunkRecorder", module.getName());
    }

    @Test
    public void startStreamsTheMicrophoneInOrder() throws Exception {
        module.startRecording(options(8000, 1));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The three chunks joined together must read 0, 1, 2, …, so no bytes were dropped,
        // repeated or reordered across chunk boundaries.
        for (int index = 0; index < 3; index++) {
            ReadableMap chunk = next("onAudioData");
            assertEquals(index, chunk.getInt("index"));
            assertFalse(chunk.getBoolean("isFinish"));
            received.write(Base64.getDecoder().decode(chunk.getString("base64")));
        }
        byte[] bytes = received.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            assertEquals((byte) i, bytes[i]);
        }
    }

    @Test
    public void pauseStopsChunksAndResumeBringsThemBack() throws Exception {
        module.startRecording(options(8000, 1));
        next("onAudioData");
        module.pauseRecording();
        // The sleep lets any chunk already in flight arrive before the clear; the 200 ms quiet
        // window then shows that none come while paused.
        Thread.sleep(50);
        events.clear();
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        module.resumeRecording();
        assertFalse(next("onAudioData").getBoolean("isFinish"));
    }

    @Test
    public void stopSendsTheFinishEventsAndAllowsANewStart() throws Exception {
        module.startRecording(options(8000, 1));
        next("onAudioData");
        module.stopRecording();
        // Starting straight after stop, the old session must still finish, and the new one must
        // number its chunks from 0 again.
        module.startRecording(options(8000, 1));
        finish(1);
        assertEquals(0, next("onAudioData").getInt("index"));
    }

    @Test
    public void teardownEndsTheRecordingAndItsThread() throws Exception {
        module.startRecording(options(8000, 1));
        next("onAudioData");
        // The host's teardown hook alone must produce the finish events and end the reading
        // thread.
        module.onCatalystInstanceDestroy();
        finish(1);
        recordThread.join(1000);
        assertFalse(recordThread.isAlive());
    }

    @Test
    public void optionsSetTheRecordingAndOmittedKeysKeepTheLastSession() throws Exception {
        module.startRecording(options(16000, 2));
        next("onAudioData");
        module.stopRecording();
        finish(1);
        // An empty map: the second session must reuse 16000 Hz and two channels, and each session
        // opens its own AudioRecord, hence two records.
        module.startRecording(Arguments.createMap());
        next("onAudioData");
        assertEquals(2, records.size());
        for (AudioRecord record : records) {
            assertEquals(16000, record.getSampleRate());
            assertEquals(2, record.getChannelCount());
        }
    }

    @Test
    public void startWhileRecordingIsRefusedAndRecordingGoesOn() throws Exception {
        module.startRecording(options(8000, 1));
        next("onAudioData");
        // A second start only adds an error, and the first stream keeps going.
        module.startRecording(options(8000, 1));
        assertEquals("Already recording", next("onError").getString("data"));
        assertFalse(next("onAudioData").getBoolean("isFinish"));
    }

    @Test
    public void refusedParametersAnswerAnErrorAndRecordNothing() throws Exception {
        WritableMap options = options(8000, 1);
        // A bit depth of 8 is refused before any AudioRecord is made, and nothing follows the
        // error.
        options.putInt("bitDepth", 8);
        module.startRecording(options);
        assertEquals("Invalid audio parameters", next("onError").getString("data"));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(records.isEmpty());
    }

    @Test
    public void aNegativeReadEndsTheRecording() throws Exception {
        // One good read and then an error: finish(0) returning 1 means exactly one chunk, index 0,
        // then a finish event at index 1.
        reads = 1;
        module.startRecording(options(8000, 1));
        assertEquals(1, finish(0));
        recordThread.join(1000);
        assertFalse(recordThread.isAlive());
    }
}
