package cyvavan.audio;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that open the manager, leave its thread unstarted and mix by hand; also builds
 * PCM streams from sample values.
 */
abstract class ManualMix {

    /**
     * The manager is shared across tests; each test opens it before and closes it after.
     */
    protected final AudioManager audio = AudioManager.getInstance();

    @Before
    public void open() throws Exception {
        audio.open(44100, 16);
    }

    @After
    public void close() {
        audio.close();
    }

    /**
     * Encodes interleaved 16-bit values in the given format; 8-bit keeps the high byte.
     */
    static AudioInputStream stream(int rate, int bits, int channels, boolean signed, boolean bigEndian,
            short... values) {
        // One byte per value for 8-bit, two for 16-bit.
        int size = bits / 8;
        byte[] bytes = new byte[values.length * size];
        for (int i = 0; i < values.length; i++) {
            // For unsigned formats the sign bit is flipped: -32768 becomes 0, and 0 becomes 32768.
            int v = signed ? values[i] : values[i] ^ 0x8000;
            for (int k = 0; k < size; k++) {
                // For 16-bit little-endian, byte 0 takes shift 0 and byte 1 takes shift 8; for
                // 8-bit the single byte takes shift 8, the high byte.
                int shift = 8 * (bigEndian ? size - 1 - k : k) + 16 - bits;
                bytes[i * size + k] = (byte) (v >> shift);
            }
        }
        AudioFormat format = new AudioFormat(rate, bits, channels, signed, bigEndian);
        // The frame count is values.length / channels, and any remainder is dropped.
        return new AudioInputStream(new ByteArrayInputStream(bytes), format, values.length / channels);
    }

    /** A signed 16-bit little-endian sample held in memory. */
    static Sample sample(int rate, int channels, short... values) throws Exception {
        return Sample.load(stream(rate, 16, channels, true, false, values));
    }

    /** Mixes the given number of stereo frames into a silent buffer, as the audio thread does. */
    static short[] mix(int frames) {
        short[] out = new short[frames * 2];
        // The length counts shorts, two per stereo frame.
        AudioManager.getInstance().mix(out, 0, out.length);
        return out;
    }

    static short[] filled(int length, int value) {
        short[] values = new short[length];
        Arrays.fill(values, (short) value);
        return values;
    }
}
