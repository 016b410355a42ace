package cyvavan.audio;

class SampleChannel extends InternStream {

	/**
	 * Fractional positions and the pitch step use 14 fractional bits: 1 << 14 = 16384 stands for
	 * one whole frame.
	 */
	private final static int SHIFT = 14;
	private final static int SHIFT_VAL = 1 << SHIFT;
	private final static int SHIFT_MASK = SHIFT_VAL-1;
	
	/**
	 * Pan is stored on a 0..32768 scale; 1 << 14 = 16384 is centre.
	 */
	protected int pan = 1<<14;

	/**
	 * Frames advanced per output frame in 18.14 fixed point. A 22050 Hz sample played at 44100 Hz
	 * gives 8192.
	 */
	protected int rate = SHIFT_VAL;

	protected int pos = 0;

	protected int posf = 0;

	/**
	 * Frames advanced since the channel started; for a stream, compared with the frames written
	 * into its ring.
	 */
	protected volatile int totalpos = 0;

	protected boolean loop = false;

	protected boolean paused = false;
	
	protected Sample sample;

	public SampleChannel(InternStream parent, Sample sample, boolean loop) {
		this.parent = parent;
		this.sample = sample;
		this.loop = loop;
		setPitch(1f);
		setVol(0x8000);
	}

	public float getPan() {
		if ( ! sample.mono )
			throw new UnsupportedOperationException("Pan can't be get or set for stereo sounds.");
		return pan/32768f;
	}

	public SampleChannel setPan(float pan) {
		this.pan = (int)(pan*32768);
		return this;
	}

	public float getPitch() {
		return (rate*AudioManager.getInstance().getSampleRate())/(SHIFT_VAL*sample.sampleRate);
	}

	public SampleChannel setPitch(float pitch) {
		// The rate ratio folds resampling into pitch; this needs AudioManager to be open already.
		this.rate = (int)((pitch*SHIFT_VAL*sample.sampleRate)/AudioManager.getInstance().getSampleRate());
		return this;
	}

	public float getPosition() {
		return 1f*pos/sample.sampleRate;
	}

	public SampleChannel setPosition(float position) {
		int p = (int)(position*sample.sampleRate);
		if ( position < 0 || p >= sample.length )
			throw new IllegalArgumentException(String.format("Position out of range : %f given but maximum = %f", position, getLength()));
		this.pos  = p;
		return this;
	}

	public float getLength() {
		return 1f*sample.length/sample.sampleRate;
	}

	public boolean isLoop() {
		return loop;
	}

	public SampleChannel setLoop(boolean loop) {
		this.loop = loop;
		return this;
	}

	public boolean isPaused() {
		return paused;
	}

	public SampleChannel setPaused(boolean paused) {
		this.paused = paused;
		return this;
	}

	public void close() {
		stop();
	}

	public boolean stop() {
		loop = false;
		// Jumping to the end makes the next mix return -1, so the parent removes the channel.
		pos = sample.length;
		hookStop();
		return true;
	}

	/**
	 * Mix sample to the output buffer. Data is mixed to the buffer.
	 * 
	 * @param m
	 *            The mixed buffer to output to.
	 * @param off
	 *            The offset at which to start writing to.
	 * @param len
	 *            The maximum amount of data to read.
	 * @return The number of data read (i.e should be len most of the time,
	 *         except for non looping sound), or -1 if the channel is closed
	 *         now (or already before).
	 */
	public int mix(short[] m, int off, int len) {
		int v, n;
		if ( paused ) {
			return len;
		}
		if (!loop && pos >= sample.length) {
			return -1;
		}

		if ( vol <= 0 ) {
			// When silent, the position still advances by the whole block without touching the
			// buffer. This shortcut is reached only if vol is zero or less, which setVol never
			// stores.
			posf += rate * len;
			pos += posf >> SHIFT;
			posf &= SHIFT_MASK;
	        if (pos >= sample.length) {
				hookSampleEnd();
	        }
	        return len;
		}
		
		int j;
		// Each loop pass consumes two shorts (left, right), because j is also advanced inside the
		// body.
		for (j = off; j <off+len; j++) {
			// Wait for streamed data to be available at the current position and the next one,
			// which the interpolation reads
			while (sample.limit >= 0 && totalpos + 1 >= sample.limit && hookLimit()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}
			}
			// hookLimit stops a stream that has played all of its source, which ends this block.
			if (!loop && pos >= sample.length)
				return j - off;
			if (sample.mono) {
				// Linear interpolation between the frames at pos and pos + 1, weighted by
				// posf/16384, then scaled by vol.
				v = (((sample.data[pos] * (SHIFT_VAL - posf) >> SHIFT) + (sample.data[pos + 1] * posf >> SHIFT)) * vol) >> 16;
				// A higher pan value sends more of the signal to m2, the second slot of the frame.
				int m2 = m[j + 1] + (v * pan >> 15);
				int m1 = m[j] + (v * (32768 - pan) >> 15);
				// Clamped to ±32767 so that summing channels saturates instead of wrapping in the
				// short cast.
				if (m1 > 32767)
					m1 = 32767;
				if (m2 > 32767)
					m2 = 32767;
				if (m1 < -32767)
					m1 = -32767;
				if (m2 < -32767)
					m2 = -32767;
				m[j++] = (short) m1;
				m[j] = (short) m2;
			} else {
				// Stereo data is interleaved, so frame p sits at index 2p, with the right channel
				// at 2p + 1.
				v = (((sample.data[pos << 1] * (SHIFT_VAL - posf) >> SHIFT) + (sample.data[(pos + 1) << 1] * posf >> SHIFT)) * vol) >> 16;
				int m1 = v + m[j];
				v = (((sample.data[1 + (pos << 1)] * (SHIFT_VAL - posf) >> SHIFT) + (sample.data[1 + ((pos + 1) << 1)]
									* posf >> SHIFT)) * vol) >> 16;
				int m2 = v + m[j + 1];
				if (m1 > 32767)
					m1 = 32767;
				if (m2 > 32767)
					m2 = 32767;
				if (m1 < -32767)
					m1 = -32767;
				if (m2 < -32767)
					m2 = -32767;
				m[j++] = (short) m1;
				m[j] = (short) m2;
			}
			posf += rate;
			pos += posf >> SHIFT;
			totalpos += posf >> SHIFT;
			posf &= SHIFT_MASK;
			if (pos >= sample.length) {
				// On a false return the block ends early, so the count of shorts written, this
				// frame's right one included, is returned to the parent.
				if (!hookSampleEnd())
					return j + 1 - off;
			}
		}
		return j - off;
	}

	/**
	 * Called when the channel is stopped using {@link #stop()}.
	 */
	protected void hookStop() {
		// nothing to do
	}

	/**
	 * Hook for when the channel reaches its limits, when
	 * {@link Sample#limit} ≥ 0 and the frame after {@link #totalpos} is not
	 * written yet.
	 * 
	 * @return <code>true</code> to wait for more data, <code>false</code> to
	 *         go on mixing, unless the hook has stopped the channel.
	 * @see #hookSampleEnd()
	 */
	protected boolean hookLimit() {
		return true;
	}

	/**
	 * Called when this channel position reach the end of the sample.
	 * 
	 * @return <code>true</code> to continue looping (thus it should set up a
	 *         correct position for this mode), <code>false</code> else
	 *         (terminate the mixing).
	 */
	protected boolean hookSampleEnd() {
		if (loop) {
			// Wraps while keeping any overshoot, so the fractional phase is kept across the loop.
			pos -= sample.length;
		}
		return loop;
	}
}
