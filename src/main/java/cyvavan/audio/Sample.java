package cyvavan.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A class representing a PCM sample. This class can be created using {@link #load} method, and can return {@link SampleChannel} instances.
 */
public class Sample {

	protected short[] data;

	protected int sampleRate;
	
	protected int length;
	
	protected volatile int limit;

	protected boolean mono;
	
	protected Object res = null;
	
	protected float defaultVol = 1f;
	
	/**
	 * @return The default Sample volume, from 0 (inaudible) to 1 (max volume)
	 */
	public float getDefaultVolume() {
		return defaultVol;
	}
	
	/**
	 * Set the default Sample volume. Channels created from this Sample start with this volume,
	 * so you won't need to call {@link Channel#setVolume(float)} on each of them.
	 * @param vol The volume of the new Sample, from 0 (inaudible) to 1 (max volume).
	 * @return This sound object, useful for chaining methods.
	 */
	public Sample setDefaultVolume(float vol) {
		defaultVol = vol;
		return this;
	}
	
	/**
	 * Creates a new instance of a sample from the given data. This object holds the sample as is, and can create as much player as needed.
	 * @param res The resource the sample was loaded from, or <code>null</code>.
	 * @param data The sample data.
	 * @param rate the sample rate.
	 * @param mono <code>true</code> if the sample is mono, <code>false</code> otherwise.
	 */
	protected Sample(Object res, short[] data, int rate, boolean mono) {
		this.res = res;
		this.data = data;
		this.sampleRate = rate;
		this.mono = mono;
		// The last two shorts are guard copies used for interpolation, so they are not counted;
		// for stereo, frames are half the remaining shorts.
		this.length = (this.data.length-2)>>(mono?0:1);
		// -1 marks fully loaded data, so the mixer never waits for streaming.
		this.limit = -1;
	}

	/**
	 * Create a new {@link SampleChannel} from this instance.
	 */
	protected SampleChannel createChannel(Mixer mixer, boolean loop) {
		SampleChannel channel = new SampleChannel(mixer, this, loop);
		channel.setVolume(defaultVol);
		return channel;
	}

	/**
	 * Load a new Sample instance from an URL. For streamed sounds, use {@link StreamedSample#load(URL)} instead.
	 * @param url The URL pointing to the sound to load.
	 * @return The loaded Sample instance.
	 * @throws IOException If the sound is not supported by SPI installed on the computer.
	 * @see #load(File)
	 * @see #load(InputStream)
	 * @see #load(AudioInputStream)
	 * @see StreamedSample#load(URL)
	 */
	public static Sample load(URL url) throws IOException {
		// The stream is closed however loading ends.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
			Sample sample = load(in);
			// The resource is recorded after loading, because load(AudioInputStream) always leaves
			// it null.
			sample.res = url;
			return sample;
		} catch (UnsupportedAudioFileException e) {
			throw new IOException();
		}
	}

	/**
	 * Load a new Sample instance from a file. For streamed sounds, use {@link StreamedSample#load(File)} instead.
	 * @param file The file pointing to the sound to load.
	 * @return The loaded Sample instance.
	 * @throws IOException If the sound is not supported by SPI installed on the computer.
	 * @see #load(URL)
	 * @see #load(InputStream)
	 * @see #load(AudioInputStream)
	 * @see StreamedSample#load(File)
	 */
	public static Sample load(File file) throws IOException {
		// The stream is closed however loading ends.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
			Sample sample = load(in);
			sample.res = file;
			return sample;
		} catch (UnsupportedAudioFileException e) {
			throw new IOException();
		}
	}

	/**
	 * Load a new Sample instance from an input stream. For streamed sounds, use {@link StreamedSample#load(InputStream)} instead.
	 * @param stream The input stream to read in to load sample data.
	 * @return The loaded Sample instance.
	 * @throws IOException If the sound is not supported by SPI installed on the computer.
	 * @see #load(URL)
	 * @see #load(File)
	 * @see #load(AudioInputStream)
	 * @see StreamedSample#load(InputStream)
	 */
	public static Sample load(InputStream stream) throws IOException {
		try {
			return load(AudioSystem.getAudioInputStream(stream));
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("Unsupported audio file");
		}
	}
	
	/**
	 * Load a new Sample instance from an audio input stream. For streamed sounds, use {@link StreamedSample#load(AudioInputStream)} instead.
	 * @param in The input stream to read in to load sample data.
	 * @return The loaded Sample instance.
	 * @throws IOException If an I/O error occurs while reading the stream, or its format cannot be converted.
	 * @see #load(URL)
	 * @see #load(File)
	 * @see #load(InputStream)
	 * @see StreamedSample#load(AudioInputStream)
	 */
	public static Sample load(AudioInputStream in) throws IOException {

		in = AudioManager.getInstance().translateStream(in);
		// translateStream returns null for formats it cannot convert.
		if (in == null)
			throw new IOException("Unsupported audio format");
		int rate = (int) in.getFormat().getSampleRate();
		boolean mono = in.getFormat().getChannels() == 1;
		boolean b8 = in.getFormat().getSampleSizeInBits() == 8;
		boolean bigEndian = in.getFormat().isBigEndian();

		byte[] buf = new byte[1024];
		int n;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((n = in.read(buf, 0, buf.length)) > 0) {
			out.write(buf, 0, n);
		}

		byte[] in_buf = out.toByteArray();
		// Two extra shorts are reserved for the wrap-around guard at the end.
		short[] data = new short[in_buf.length / (b8 ? 1 : 2) + 2];
		// Convert bytes to 16-bit samples
		int pos = 0;
		for (int i = 0; i < data.length - 2; i++) {
			short d;
			if (b8) {
				// 8 bit support
				d = (short) (in_buf[pos++] << 8);
			} else { // 16-bit
				// One byte is shifted to the high half, chosen by endianness. Both are taken
				// unsigned, so that the low byte does not carry a sign into the high one.
				d = (short) ((((in_buf[pos++] & 0xff) << (bigEndian ? 8 : 0))) + (((in_buf[pos++] & 0xff) << (bigEndian ? 0 : 8))));
			}
			data[i] = d;
		}
		// Copies the first two shorts after the end, so reading pos + 1 at the last frame wraps to
		// the start and looping is seamless.
		data[data.length - 1] = data[1];
		data[data.length - 2] = data[0];
		return new Sample(null, data, rate, mono);
	}
}
