/*
 * Abstract base for sample channels and channel groups. It holds the parent link, a fixed-point
 * gain where 0x8000 is unity, and an active flag that a parent group clears on removal. setVol
 * stores the effective gain, already scaled by the parent's, and getVolume divides that back out,
 * so callers see the gain relative to the parent.
 */
package cyvavan.audio;

abstract class InternStream implements Channel {

    protected InternStream parent = null;

    protected int vol = 0x8000;

    protected boolean active = true;

    protected abstract int mix(short[] m, int off, int len);

    protected abstract void close();

    protected void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    protected int getVol() {
        return vol;
    }

    protected void setVol(int vol) {
        if (parent == null) {
            this.vol = vol;
        } else {
            // For example, a request of 0x8000 under a parent at 0x4000 gives 0x8000 * 0x4000 >>
            // 15 = 0x4000. The floor of 1 below keeps every divisor built from vol nonzero.
            this.vol = vol * parent.getVol() >> 15;
        }
        this.vol = Math.max(1, this.vol);
    }

    @Override
    public float getVolume() {
        if (parent == null) {
            return vol / 32768f;
        }
        return 1f * vol / parent.getVol();
    }

    public static float db2l(float db) {
        return (float) Math.pow(10, db / 10);
    }

    public static float l2db(float v) {
        return (float) (10 * Math.log(v) / Math.log(10));
    }

    @Override
    public Channel setVolumeInDb(float db) {
        return setVolume(db2l(db));
    }

    @Override
    public float getVolumeInDb() {
        return l2db(getVolume());
    }

    @Override
    public Channel setVolume(float volume) {
        setVol((int) (volume * 32768));
        return this;
    }
}
