/*
 * Channel group that mixes up to max child streams into one shared buffer, dropping each child
 * whose mix returns zero or less. play, loop and createSubGroup build children with this group as
 * parent and add them only while there is room. stop closes and removes every child and sets
 * stopped, so this group's own mix returns -1 and its parent drops it. Pan, pitch, position and
 * length report -1, and their setters ignore the value.
 */
package cyvavan.audio;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

class Mixer extends InternStream implements ChannelGroup {

    protected boolean stopped = false;

    private boolean paused = false;

    private int max = 32;

    /**
     * A copy-on-write list lets mix iterate a snapshot on the audio thread while play, stop or
     * remove change it from other threads, and lets a loop remove the stream it is visiting.
     */
    private Collection<InternStream> streams = new CopyOnWriteArrayList<InternStream>();

    public int getMaxStreams() {
        return max;
    }

    public void setMaxStreams(int max) {
        this.max = max;
    }

    @Override
    public ChannelGroup createSubGroup() {
        // The subgroup gets this group's cap and still takes one of this group's slots.
        return createSubGroup(max);
    }

    @Override
    public ChannelGroup createSubGroup(int maxStreams) {
        Mixer mixer = new Mixer();
        // The parent is set before the group is added, so its later volume changes are scaled by
        // this group's gain.
        mixer.parent = this;
        mixer.setMaxStreams(maxStreams);
        if (add(mixer)) {
            return mixer;
        }
        return null;
    }

    @Override
    public Channel play(Sample sample) {
        if (sample == null) {
            return null;
        }
        SampleChannel channel = sample.createChannel(this, false);
        // Null comes back when the sample refuses to build a channel or when this group is full.
        if (channel != null && add(channel)) {
            return channel;
        }
        return null;
    }

    @Override
    public Channel loop(Sample sample) {
        if (sample == null) {
            return null;
        }
        SampleChannel channel = sample.createChannel(this, true);
        if (channel != null && add(channel)) {
            return channel;
        }
        return null;
    }

    protected boolean add(InternStream stream) {
        // With max 16 the seventeenth add is refused; a max of 0 refuses all.
        if (streams.size() < max) {
            return streams.add(stream);
        }
        return false;
    }

    protected boolean remove(InternStream stream) {
        if (streams.remove(stream)) {
            // Only a stream actually in the list is marked inactive, so a repeated remove changes
            // nothing and returns false.
            stream.setActive(false);
            return true;
        }
        return false;
    }

    protected int mix(short[] m, int off, int len) {
        if (stopped) {
            return -1;
        }
        int n = 0;
        for (InternStream stream : streams) {
            // A child returning -1, such as a finished non-looping sample or a stopped subgroup,
            // is dropped; this group still reports the full len.
            if (stream.mix(m, off, len) <= 0) {
                remove(stream);
            }
        }
        return len;
    }

    @Override
    protected void setVol(int vol) {
        // Each child's own volume is its gain over this group's old gain, which must be taken
        // before super.setVol overwrites this.vol.
        int old = this.vol;
        super.setVol(vol);
        for (InternStream stream : streams) {
            // Example: old gain 0x8000 and child at 0x4000; after setVol(0x4000) the child's
            // relative gain 0x4000 becomes 0x4000 * 0x4000 >> 15 = 0x2000. The long keeps gains of
            // 0x10000 and up from overflowing.
            stream.setVol((int) ((long) stream.vol * 0x8000 / old));
        }
    }

    @Override
    public float getPan() {
        return -1;
    }

    @Override
    public Mixer setPan(float pan) {
        return this;
    }

    @Override
    public float getPitch() {
        return -1;
    }

    @Override
    public Mixer setPitch(float pitch) {
        return this;
    }

    @Override
    public float getPosition() {
        return -1;
    }

    @Override
    public Mixer setPosition(float position) {
        return this;
    }

    @Override
    public float getLength() {
        return -1;
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public boolean stop() {
        for (InternStream stream : streams) {
            stream.close();
            // Dropped at once, as this group will not mix them again.
            remove(stream);
        }
        // From now on mix returns -1, which makes the parent remove this group on its next pass.
        stopped = true;
        return true;
    }

    @Override
    public boolean isLoop() {
        return true;
    }

    @Override
    public Mixer setLoop(boolean loop) {
        return this;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public Channel setPaused(boolean paused) {
        this.paused = paused;
        // Only current children are paused; mix does not check this flag, so streams added later
        // play.
        for (InternStream stream : streams) {
            stream.setPaused(paused);
        }
        return this;
    }

    @Override
    public float getVolumeInDb() {
        return l2db(getVolume());
    }

    @Override
    public Channel setVolumeInDb(float db) {
        return setVolume(db2l(db));
    }
}
