package cyvavan.audio;

/**
 * Common interface for sample channel and channel groups.
 */
public interface Channel {

    /**
     * @return The sample total length in seconds.
     */
    float getLength();

    /**
     * @return The current sample position in seconds.
     */
    float getPosition();

    /**
     * Set current sample position. This method will change the position to the specified second of the sample.
     * 
     * @param position
     *            The new position in seconds.
     * @return This channel, useful for chaining methods.
     * @throws IllegalArgumentException
     *             If the position is out of range.
     */
    Channel setPosition(float position);

    /**
     * Stops playback of this channel; implementations return true.
     */
    boolean stop();

    /**
     * @return The channel volume, from <code>0.0f</code> (inaudible) to <code>1.0f</code> (max vol).
     */
    float getVolume();

    /**
     * Set the channel volume, from <code>0.0f</code> (inaudible) to <code>1.0f</code> (max vol).
     * 
     * @param volume
     *            The volume to set.
     * @return This channel, useful for chaining methods.
     */
    Channel setVolume(float volume);

    /**
     * @return The channel volume, express in decibels scale.
     */
    float getVolumeInDb();

    /**
     * Set the channel volume, express in decibels scale (0.0f being maximum)..
     * 
     * @param volume
     *            The volume to set.
     * @return This channel, useful for chaining methods.
     */
    Channel setVolumeInDb(float volume);

    /**
     * @return The current stereo panning for the channel, between <code>0.0f</code> (all left) to <code>1.0f</code>
     *         (all right), <code>0.5f</code> being centered (default).
     */
    float getPan();

    /**
     * Set the current stereo panning for the channel, between <code>0.0f</code> (all left) to <code>1.0f</code> (all
     * right), <code>0.5f</code> being centered (default).
     * 
     * @param pan
     *            The pan value to set.
     * @return This channel, useful for chaining methods.
     */
    Channel setPan(float pan);

    /**
     * @return The channel pitch factor, <code>1.0f</code> being no shift.
     */
    float getPitch();

    /**
     * Set the channel pitch factor, <code>1.0f</code> being no shift.
     * 
     * @param pitch
     *            The pitch factor to apply.
     * @return This channel, useful for chaining methods.
     */
    Channel setPitch(float pitch);

    /**
     * @return If this channel is currently in looping mode.
     */
    boolean isLoop();

    /**
     * Set the channel loop mode.
     * 
     * @param loop
     *            Set to <code>true</code> if loop mode, <code>false</code> else.
     * @return This channel, useful for chaining methods.
     */
    Channel setLoop(boolean loop);

    /**
     * @return <code>true</code> If this channel is currently paused, <code>false</code> if not.
     */
    boolean isPaused();

    /**
     * Change the pause state of this channel.
     * 
     * @param paused
     *            <code>true</code> to pause, <code>false</code> to resume.
     * @return This channel, useful for chaining methods.
     */
    Channel setPaused(boolean paused);

    /**
     * @return <code>true</code> if this channel is still registered, <code>false</code> if it was closed.
     */
    boolean isActive();
}
