package cyvavan.audio;

/**
 * Channel group class. Creating a {@link ChannelGroup} allows you to play concurrent sounds, using up to a given amount
 * of simulatneous virtual channels.<br/>
 */
public interface ChannelGroup extends Channel {

    /**
     * Start playing the given sample. This method will create and start a new virtual channel which you will be able to
     * control the volume, position, loop, pan and pitch of.
     * 
     * @param sample
     *            The sample to play.
     * @return The {@link SampleChannel} instance representing and controlling this virtual channel when started, or
     *         <tt>null</tt>.
     */
    public Channel play(Sample sample);

    /**
     * Loop the given sample. This method will create and start a new looping virtual channel which you will be able to
     * control the volume, position, pan and pitch of.
     * 
     * @param sample
     *            The sample to play.
     * @return The {@link SampleChannel} instance representing and controlling this virtual channel when started, or
     *         <tt>null</tt>.
     */
    public Channel loop(Sample sample);

    /**
     * Create a new channel group. This group take the same amount of virtual channels than his parent.
     * 
     * @return The newly created channel group, or <tt>null</tt> if the parent can't hold more concurrent streams.
     * @see #createSubGroup(int)
     */
    public ChannelGroup createSubGroup();

    /**
     * Create a new channel group. This group can hold up to the given number of concurrent virtual channels.
     * 
     * @param maxStreams
     *            The new maximum number of virtual channels.
     * @return The newly created channel group, or <tt>null</tt> if the parent can't hold more concurrent streams.
     * @see #createSubGroup()
     */
    public ChannelGroup createSubGroup(int maxStreams);
}
