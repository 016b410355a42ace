/*
 * Checks that the shared manager can be opened, started, stopped, restarted and closed three times
 * over, with a short sample playing to its end in each running span. Exactly one thread named
 * "Audio thread" must exist while the manager is running, and none after close. Uncaught
 * exceptions from any thread are gathered, so an error inside the audio thread also fails the
 * test.
 */
package cyvavan.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;

import org.junit.After;
import org.junit.Test;

public class AudioManagerTest {

    private final AudioManager audio = AudioManager.getInstance();

    private final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();

    @After
    public void forgetErrors() {
        // Clearing the default handler stops later tests from reporting into this instance's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static long audioThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Audio thread")).count();
    }

    private void playToTheEnd() throws Exception {
        // 4410 frames at 44100 Hz last 0.1 s, and the loop waits at most 500 polls of 10 ms, which
        // is 5 s.
        Channel channel = audio.play(ManualMix.sample(44100, 1, ManualMix.filled(4410, 8000)));
        for (int i = 0; i < 500 && channel.isActive(); i++) {
            Thread.sleep(10);
        }
        assertFalse(channel.isActive());
        assertEquals(1, audioThreads());
    }

    @Test
    public void threadMixesAgainAfterCloseAndOpenOrStopAndStart() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        for (int i = 0; i < 3; i++) {
            audio.open(44100, 16);
            assertTrue(audio.isOpen());
            assertTrue(audio.getFormat().matches(new AudioFormat(44100, 16, 2, true, false)));
            assertEquals(0.07f, audio.getLatency(), 1e-4f);
            audio.start();
            playToTheEnd();
            audio.stop();
            audio.start();
            playToTheEnd();
            audio.close();
            assertFalse(audio.isOpen());
            assertEquals(0, audioThreads());
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }
}
