/*
 * Drives channels through a hand-run mix and checks the output values for resampling, looping, the
 * volume, pitch, position, pause and stop controls, and how channels add up and clip.
 */
package cyvavan.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ChannelTest extends ManualMix {

    @Test
    public void playOnceResamplesToTheEndThenDrops() throws Exception {
        // 100 frames at 22050 Hz stretch to 200 output frames, and the value 8000 mixes to 2000.
        Channel channel = audio.play(sample(22050, 1, filled(100, 8000)));
        short[] out = mix(201);
        // Each 22050 Hz frame lasts two output frames; a centred mono channel gives half to each side.
        for (int i = 0; i < 200; i++) {
            assertEquals(2000, out[2 * i]);
            assertEquals(2000, out[2 * i + 1]);
        }
        // Frame 200 is the first past the sample's end, so it is silent; the channel reports
        // inactive only after one more mix pass.
        assertEquals(0, out[400]);
        mix(1);
        assertFalse(channel.isActive());
    }

    @Test
    public void playGivesNullForAFullGroupOrNoSample() throws Exception {
        ChannelGroup group = audio.createSubGroup(1);
        Sample sample = sample(44100, 1, filled(10, 8000));
        assertNotNull(group.play(sample));
        // The group was sized for one channel, so a second play gives null, as does playing no
        // sample.
        assertNull(group.play(sample));
        assertNull(audio.play(null));
    }

    @Test
    public void loopRepeatsWithoutAGapUntilLoopIsCleared() throws Exception {
        Channel channel = audio.loop(sample(44100, 1, (short) 400, (short) 800, (short) 1200));
        short[] out = mix(7);
        for (int i = 0; i < 7; i++) {
            // The values 400, 800 and 1200 mix to 100, 200 and 300, and frame 3 goes straight back
            // to 100.
            assertEquals(100 * (i % 3 + 1), out[2 * i]);
        }
        channel.setLoop(false);
        out = mix(3);
        // After seven frames the next one is the middle value, so the three frames give 200, then
        // 300, then silence.
        assertEquals(1200 / 4, out[2 * 1]);
        assertEquals(0, out[2 * 2]);
        mix(1);
        assertFalse(channel.isActive());
    }

    @Test
    public void controlsVolumePanPitchPositionPauseAndStop() throws Exception {
        Channel channel = audio.play(sample(22050, 1, filled(22050, 8000)));
        channel.setVolume(0.5f);
        assertEquals(0.5f, channel.getVolume(), 1e-4f);
        assertEquals(1000, mix(1)[0]);
        channel.setVolumeInDb(-10);
        // -10 dB gives a volume of 0.1, which is ten dB per factor of ten.
        assertEquals(0.1f, channel.getVolume(), 1e-4f);
        assertEquals(-10, channel.getVolumeInDb(), 1e-2f);

        assertEquals(1f, channel.getPitch(), 1e-4f);
        assertEquals(1.5f, channel.setPitch(1.5f).getPitch(), 1e-4f);

        assertEquals(1f, channel.getLength(), 1e-6f);
        assertEquals(0.5f, channel.setPosition(0.5f).getPosition(), 1e-4f);
        // The position must lie from 0 up to, but not including, the 1 s length.
        for (float outside : new float[] { -0.0005f, 1f }) {
            try {
                channel.setPosition(outside);
                fail("position " + outside + " accepted");
            } catch (IllegalArgumentException expected) {
                // the channel keeps its place
            }
        }
        channel.setVolume(1f).setPitch(1f);
        assertEquals(2000, mix(1)[0]);

        channel.setPaused(true);
        assertEquals(0, mix(1)[0]);
        // The frame mixed at pitch 1 moved the position by 1/44100 s, which is within the
        // tolerance, and the paused frame did not move it.
        assertEquals(0.5f, channel.getPosition(), 1e-4f);
        channel.setPaused(false);
        assertEquals(2000, mix(1)[0]);

        channel.stop();
        assertEquals(0, mix(1)[0]);
        assertFalse(channel.isActive());

        try {
            audio.play(sample(44100, 2, (short) 1, (short) 2)).getPan();
            fail("pan of a stereo sample");
        } catch (UnsupportedOperationException expected) {
            // only a mono sample has a pan
        }
    }

    @Test
    public void mixAddsEachChannelInItsPlaceAndClips() throws Exception {
        audio.play(sample(44100, 2, (short) 10000, (short) 0, (short) 10000, (short) 0));
        short[] out = mix(1);
        assertEquals(5000, out[0]);
        assertEquals(0, out[1]);
        audio.play(sample(44100, 1, (short) 8000)).setPan(1f);
        out = mix(1);
        assertEquals(5000, out[0]);
        // Panned fully right, the mono 8000 gives 4000 to the right side only, while the left side
        // still holds the stereo channel's second frame.
        assertEquals(4000, out[1]);

        Sample loud = sample(44100, 2, (short) 32767, (short) -32768);
        for (int i = 0; i < 3; i++) {
            audio.play(loud);
        }
        out = mix(1);
        // Both earlier samples are used up; three halved full-scale frames go past the range, and
        // each side clips, the negative one at -32767.
        assertEquals(32767, out[0]);
        assertEquals(-32767, out[1]);
    }
}
