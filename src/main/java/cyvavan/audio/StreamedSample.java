package cyvavan.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A {@link Sample} optimized for large audio files, reading sample data dynamically during playing.
 * 
 * As this class holds a single channel, it can be played by only one channel at a time.
 * <p>
 * This class should be created using {@link StreamedSample#load(InputStream)}, {@link StreamedSample#load(File)} or
 * {@link StreamedSample#load(URL)} according to the source.
 * 
 */
public class StreamedSample extends Sample implements Runnable {

	private AudioInputStream stream;

	protected StreamChannel channel;

	protected volatile Thread thr;

	protected boolean finished = false;

	private final static int BUFSIZE = 44100;

	private final static int SBUFSIZE = 4096;

	/**
	 * Creates a new streamed Sample and starts reading the stream.
	 * 
	 * @param res
	 *            The resource the stream comes from, used for reloading, or <code>null</code>.
	 * @param stream
	 *            The input stream to use as a data source.
	 * @param bufsize
	 *            The buffer size.
	 * @throws IOException
	 *             If reading go wrong.
	 * @see #prepare(AudioInputStream)
	 */
	protected StreamedSample(Object res, AudioInputStream stream, int bufsize) throws IOException {
		// The data array is a ring of bufsize shorts plus two guard shorts, not the whole file.
		super(res, new short[bufsize + 2], (int) stream.getFormat().getSampleRate(), stream.getFormat().getChannels() == 1);
		prepare(stream);
	}

	/**
	 * Only one player can be created right now; returns <code>null</code> if a channel already exists.
	 * 
	 * @see Sample#createChannel(Mixer, boolean)
	 */
	@Override
	protected StreamChannel createChannel(Mixer mixer, boolean loop) {
		if (channel != null) {
			// Only one channel per streamed sample, since it shares a single ring buffer and read
			// position.
			return null;
		}
		try {
			// Once read through or stopped, the source is read again from its start, if it can be.
			if (thr == null && !reload()) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		channel = new StreamChannel(mixer, this, loop);
		channel.setVolume(defaultVol);
		return channel;
	}

	public void run() {

		int v;
		boolean b8 = stream.getFormat().getSampleSizeInBits() == 8;
		boolean bigEndian = stream.getFormat().isBigEndian();

		byte[] buf = new byte[SBUFSIZE];
		int n = 0;
		// Ring length in shorts. length counts frames, so it is doubled for stereo.
		int blen = length;

		if (!mono) {
			blen *= 2;
		}

		try {
			while (thr != null && !finished) {
				while (thr != null && !finished) {
					// Load new samples
					n = stream.read(buf, 0, buf.length);
					if (n <= 0)
						break;

					// Save new data; limit counts frames, pos the shorts of the ring.
					int pos = (limit % length) << (mono ? 0 : 1);
					for (int i = 0; i < n; i++) {
						// Busy-waits while the ring holds a whole length of unread frames, so that
						// unread data is not overwritten. It also waits until a channel exists.
						while (channel == null || limit - channel.totalpos >= length) {
							// Must wait !
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// Stopped: the channel's hookStop waits for this thread to end.
								return;
							}
						}

						if (b8) {
							// 8 bit support
							v = buf[i] << 8;
							data[pos++] = (short) v;
						} else { // 16-bit
							v = (((buf[i++] & 0xff) << (bigEndian ? 8 : 0))) + (((buf[i] & 0xff) << (bigEndian ? 0 : 8)));
							data[pos++] = (short) v;
						}
						// The first frame is copied to the guard shorts too, for interpolation
						// across the wrap, as Sample.load does.
						if (pos <= 2)
							data[blen + pos - 1] = (short) v;
						// Wraps the write index within the ring, skipping the two guard shorts.
						if (pos >= data.length - 2)
							pos -= data.length - 2;
						// A frame is written once all of its channels are.
						if (mono || pos % 2 == 0)
							limit++;
					}
				}
				// Reopens the source for another pass only when the channel loops and the stream
				// is at its end.
				if ((thr == null || thr.isInterrupted()) || channel == null || !channel.loop || n > 0 || !reload()) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The source is released at once; a new play opens it again through reload.
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// thr is cleared last: once it is null, the channel ends after what was written and a new
		// channel may start another reader thread.
		finished = true;
		thr = null;
	}

	/**
	 * Setup streaming and start threads, from an input stream.
	 * 
	 * @param stream
	 *            The input stream to fetch sample data from (converted to PCM,
	 *            signed if needed).
	 * @throws IOException
	 *             If an I/O error occurs.
	 * @see AudioManager#translateStream(AudioInputStream)
	 */
	protected void prepare(AudioInputStream stream) throws IOException {
		AudioInputStream translated = AudioManager.getInstance().translateStream(stream);
		// A format translateStream cannot convert would leave the reader thread nothing to read.
		if (translated == null)
			throw new IOException("Unsupported audio format");
		this.stream = translated;
		finished = false;
		// Same count as in the Sample constructor: the guard shorts are excluded and stereo frames
		// take two shorts.
		this.length = (this.data.length - 2) >> (this.mono ? 0 : 1);
		// Called again on reload from inside the reader thread; the existing thread is reused, not
		// duplicated.
		if (thr == null) {
			// A new reader thread fills the ring from its first frame for a new channel; limit
			// counts the frames it writes, which a loop's next pass goes on counting.
			this.limit = 0;
			thr = new Thread(this);
			thr.setDaemon(true);
			thr.start();
		}
	}

	/**
	 * Try to reload input stream.
	 */
	protected boolean reload() throws IOException {
		try {
			// Streams given without a File or URL cannot be reopened, so they never loop.
			if (res == null) {
				return false;
			}
			stream.close();
			if (res instanceof File) {
				prepare(AudioSystem.getAudioInputStream((File) res));
			} else if (res instanceof URL) {
				prepare(AudioSystem.getAudioInputStream((URL) res));
			}
			return true;
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Load a new Sample instance from a file, using a default buffer
	 * size.
	 * 
	 * @param file
	 *            The file to load.
	 * @return The streamed Sample instance of the file.
	 * @throws IOException
	 *             If an I/O error occurred.
	 * @see #load(InputStream)
	 * @see #load(URL)
	 * @see #load(AudioInputStream)
	 * @see Sample#load(File) for non-streamed Sample.
	 */
	public static StreamedSample load(File file) throws IOException {
		try {
			AudioInputStream stream = AudioSystem.getAudioInputStream(file);
			return new StreamedSample(file, stream, BUFSIZE);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Load a new Sample instance from an URL, using a default
	 * buffer size.
	 * 
	 * @param url
	 *            The URL to load.
	 * @return The streamed Sample instance of the URL's file.
	 * @throws IOException
	 *             If an I/O error occurred.
	 * @see #load(File)
	 * @see #load(InputStream)
	 * @see #load(AudioInputStream)
	 * @see Sample#load(URL) for non-streamed Sample.
	 */
	public static StreamedSample load(URL url) throws IOException {
		try {
			AudioInputStream stream = AudioSystem.getAudioInputStream(url);
			return new StreamedSample(url, stream, BUFSIZE);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Load a new Sample instance from an input stream, streaming its data
	 * and using a default buffer size.
	 * 
	 * @param stream
	 *            The stream to read from.
	 * @return The streamed Sample instance of the bounded stream.
	 * @throws IOException
	 *             If an I/O error occurred.
	 * @see #load(File)
	 * @see #load(URL)
	 * @see #load(AudioInputStream)
	 * @see Sample#load(InputStream) for non-streamed Sample.
	 */
	public static StreamedSample load(InputStream stream) throws IOException {
		try {
			return load(AudioSystem.getAudioInputStream(stream));
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Load a new Sample instance from an audio input stream. Note
	 * that the data is streamed from the input stream. This method uses a default
	 * buffer size. The sample rate will be taken from the input stream.
	 * 
	 * @param stream
	 *            The stream to read from.
	 * @return The streamed Sample instance of the bounded stream.
	 * @throws IOException
	 *             If an I/O error occurred.
	 * @see #load(URL)
	 * @see #load(File)
	 * @see #load(InputStream)
	 * @see Sample#load(AudioInputStream) for non-streamed Sample.
	 */
	public static StreamedSample load(AudioInputStream stream) throws IOException {
		return new StreamedSample(null, stream, BUFSIZE);
	}

	public void finalize() {
		try {
			if (stream != null) {
				stream.close();
			}
			super.finalize();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
}
