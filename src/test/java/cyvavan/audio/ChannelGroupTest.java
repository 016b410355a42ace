/*
 * Checks that a group's volume and pause reach the channels and sub-groups it holds without
 * changing their own volumes, and that stopping a group stops everything under it.
 */
package cyvavan.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ChannelGroupTest extends ManualMix {

    @Test
    public void groupScalesPausesAndStopsAllItHolds() throws Exception {
        Sample sample = sample(44100, 1, filled(100, 8000));
        ChannelGroup group = audio.createSubGroup(4);
        Channel channel = group.play(sample);
        group.setVolume(0.5f);
        assertEquals(1f, channel.getVolume(), 1e-3f);
        // A centred mono 8000 at full volume mixes to 2000, so a group volume of 0.5 gives 1000
        // while the channel still reports 1.
        assertEquals(1000, mix(1)[0]);
        channel.setVolume(0.5f);
        group.setVolume(1f);
        assertEquals(0.5f, channel.getVolume(), 1e-3f);
        assertEquals(1000, mix(1)[0]);

        group.setVolume(0.5f);
        ChannelGroup inner = group.createSubGroup(1);
        inner.setVolume(0.25f);
        Channel deep = inner.loop(sample);
        // Nested volumes multiply: the channel gives 2000 × 0.5 × 0.5 = 500 and the looped one
        // gives 2000 × 0.5 × 0.25 = 250.
        assertEquals(500 + 250, mix(1)[0]);
        assertEquals(1f, deep.getVolume(), 1e-3f);
        // inner was made for one channel and already holds deep, so it gives null for another
        // sub-group.
        assertNull(inner.createSubGroup());

        group.setPaused(true);
        assertEquals(0, mix(1)[0]);
        group.setPaused(false);
        assertEquals(750, mix(1)[0]);

        group.stop();
        mix(1);
        for (Channel each : new Channel[] { group, inner, channel, deep }) {
            assertFalse(each.isActive());
        }
    }
}
