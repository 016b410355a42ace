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

	protected void hookStop() {
		StreamedSample sound = ((StreamedSample)sample);
		// Ends the reader thread, which is blocked or sleeping while it waits for free buffer
		// space.
		if ( sound.thr != null ) {
			sound.thr.interrupt();
			sound.thr = null;
		}
	};

	protected boolean hookSampleEnd() {
		StreamedSample sound = ((StreamedSample)sample);
		// The ring buffer always wraps; playback continues while the reader has more data, even
		// when not looping.
		pos-=sound.length;
		return loop || !sound.finished;
	}
}
