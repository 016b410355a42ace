/*
 * Checks that loading keeps every value across 8- and 16-bit, signed and unsigned, little- and
 * big-endian PCM, and that it keeps the frame count and the rate. It also checks that a sample's
 * default volume applies to new channels and that input which is not audio is refused.
 */
package cyvavan.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SampleTest extends ManualMix {

    private static short[] values(Sample sample) {
        // The data array holds two entries past the loaded values, and the comparisons leave them
        // out.
        return Arrays.copyOf(sample.data, sample.data.length - 2);
    }

    @Test
    public void loadKeepsEveryValueInEachFormat() throws Exception {
        short[] v16 = { 384, -2, 300, -300, 32767, -32768, 255, 256, 1000, -129 };
        // Each 8-bit value is a multiple of 256, since the encoding keeps only the high byte.
        short[] v8 = { -32768, -256, 0, 256, 32512, 16384 };
        for (boolean bigEndian : new boolean[] { false, true }) {
            for (boolean signed : new boolean[] { true, false }) {
                assertArrayEquals(v16, values(Sample.load(stream(44100, 16, 1, signed, bigEndian, v16))));
                assertArrayEquals(v8, values(Sample.load(stream(44100, 8, 1, signed, bigEndian, v8))));
            }
        }
        Sample stereo = Sample.load(stream(22050, 16, 2, true, true, v16));
        assertArrayEquals(v16, values(stereo));
        // Ten values in two channels make five frames.
        assertEquals(5, stereo.length);
        assertEquals(22050, stereo.sampleRate);
    }

    @Test
    public void defaultVolumeIsWhereNewChannelsStart() throws Exception {
        Sample sample = sample(44100, 1, filled(8, 8000)).setDefaultVolume(0.5f);
        assertEquals(0.5f, audio.play(sample).getVolume(), 1e-4f);
        // A centred 8000 at full volume mixes to 2000, and the 0.5 default halves it.
        assertEquals(1000, mix(1)[0]);
    }

    @Test(expected = IOException.class)
    public void inputThatIsNotAudioIsRefused() throws Exception {
        Sample.load(new ByteArrayInputStream("not a sound".getBytes()));
    }
}
