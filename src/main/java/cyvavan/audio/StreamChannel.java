package cyvavan.audio;

/**
 * The single player of a StreamedSample, which reads from that sample's ring buffer.
 */
class StreamChannel extends SampleChannel {
	public StreamChannel(InternStream parent, StreamedSample sample, boolean loop) {
		super(parent, sample, loop);
	}

	public float getPosition() {
		return -1;
	}

	public float getLength() {
		return -1;
	}

	protected void hookStop() {
		StreamedSample sound = ((StreamedSample)sample);
		Thread thr = sound.thr;
		// Ends the reader thread, which is blocked or sleeping while it waits for free buffer
		// space, and waits for it, so that a new channel's reader cannot run beside it.
		if ( thr != null ) {
			sound.thr = null;
			thr.interrupt();
			try {
				thr.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// The sample can be played again.
		sound.channel = null;
	}

	protected boolean hookLimit() {
		StreamedSample sound = ((StreamedSample)sample);
		// Once the reader thread is gone no more data comes: the channel plays what was written,
		// then ends.
		if ( sound.thr != null )
			return true;
		if ( totalpos >= sound.limit )
			stop();
		return false;
	}

	protected boolean hookSampleEnd() {
		// The ring buffer always wraps; the end of the stream is found by hookLimit.
		pos-=sample.length;
		return true;
	}
}
