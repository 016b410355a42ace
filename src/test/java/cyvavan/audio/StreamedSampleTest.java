package cyvavan.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamedSampleTest extends ManualMix {

    /** 1.5 s at the output rate: longer than the ring of 1 s mono, 0.5 s stereo. */
    private static final int FRAMES = 66150;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every value's low byte is 0x80 or more, so that a decoding slip shows. */
    private static short value(int i) {
        return (short) (i * 40503 | 0x80);
    }

    private File wav(int rate, int channels, int frames) throws Exception {
        short[] values = new short[frames * channels];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(i);
        }
        File file = folder.newFile();
        // Written to a real file, which lets a later play reopen it from the start.
        AudioSystem.write(stream(rate, 16, channels, true, false, values), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Mixes the given frames and checks each against the source's, read over and over from its start. */
    private static void assertSource(int channels, int frames) {
        short[] out = mix(frames);
        for (int i = 0; i < frames; i++) {
            // Wraps at FRAMES so that looped passes compare against the start again.
            int f = i % FRAMES;
            // At full volume a stereo side is halved; a mono channel is halved again by its centre pan.
            int left = channels == 1 ? value(f) >> 2 : value(2 * f) >> 1;
            int right = channels == 1 ? left : value(2 * f + 1) >> 1;
            if (out[2 * i] != left || out[2 * i + 1] != right) {
                fail("frame " + i + ": " + out[2 * i] + "/" + out[2 * i + 1] + " instead of " + left + "/" + right);
            }
        }
    }

    private static void assertEnds(Channel channel) {
        // One silent frame, then one more pass before the channel is dropped.
        assertEquals(0, mix(1)[0]);
        mix(1);
        assertFalse(channel.isActive());
    }

    @Test
    public void playOnceGivesTheWholeSourceInPlaceThenEnds() throws Exception {
        for (int channels = 1; channels <= 2; channels++) {
            StreamedSample sample = StreamedSample.load(wav(44100, channels, FRAMES));
            Channel channel = audio.play(sample);
            // A streamed sample feeds one channel at a time, so a second play while the first runs
            // gives null.
            assertNull(audio.play(sample));
            // A streamed channel reports -1 for position and length, as neither is known.
            assertEquals(-1, channel.getPosition(), 0);
            assertEquals(-1, channel.getLength(), 0);
            assertSource(channels, FRAMES);
            assertEnds(channel);
        }
    }

    @Test
    public void loopGivesTheSourceOverAndOverInOrder() throws Exception {
        Channel channel = audio.loop(StreamedSample.load(wav(44100, 2, FRAMES)));
        // 3.5 passes, which crosses the wrap between passes three times.
        assertSource(2, FRAMES * 7 / 2);
        channel.stop();
        assertEnds(channel);
    }

    @Test
    public void resampledStreamInterpolatesAcrossTheRingsWrap() throws Exception {
        // 44101 frames is one more than the mono ring, so the last frame lands at the ring's start
        // on its next pass.
        audio.play(StreamedSample.load(wav(22050, 1, 44101)));
        short[] out = mix(2 * 44100);
        // The ring's last frame, played at half steps, leads half way to the first of its next pass.
        int halfway = (value(44099) * 8192 >> 14) + (value(44100) * 8192 >> 14);
        // The odd output frame between source frames 44099 and 44100, quartered for the centred
        // mono channel.
        assertEquals(halfway >> 2, out[2 * (2 * 44099 + 1)]);
    }

    @Test
    public void playAgainReadsAFileFromItsStartButNotAPlainStream() throws Exception {
        StreamedSample file = StreamedSample.load(wav(44100, 1, FRAMES));
        Channel channel = audio.play(file);
        mix(1000);
        channel.stop();
        assertEnds(channel);
        // After a stop partway, playing again restarts the file and gives the whole source.
        channel = audio.play(file);
        assertSource(1, FRAMES);
        assertEnds(channel);
        channel = audio.play(file);
        assertSource(1, 1000);
        channel.stop();
        assertEnds(channel);

        StreamedSample stream = StreamedSample.load(stream(44100, 16, 1, true, false, value(0)));
        channel = audio.play(stream);
        assertSource(1, 1);
        assertEnds(channel);
        // A plain stream cannot be read again once used up, so play gives null.
        assertNull(audio.play(stream));
    }
}
