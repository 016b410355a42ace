package cyvavan.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Singleton that manages the audio output line and mixes the playing channels.<br/>
 * <br/>
 * This class should be initialized using {@link #open(int, int, float)} or {@link #open(int, int)} method.<br/>
 * <br/>
 * After being initialized, this class should be started using {@link #start()} that will create and start a special
 * thread to mix the {@link Sample}s and send the resulting stream to the audio line.<br/>
 * <br/>
 * You should use this class in the following manner :<br/>
 * 
 * <pre>
 * {@code public AudioManager audio = AudioManager.getInstance();
 * {@code
 * 		[...]
 * 		// Specify 16 as maximum numbers of virtual channels.
 * 		audio.open(44100, 16);
 * 		audio.start();
 * }
 * </pre>
 * 
 * @see #open(int, int)
 * @see #open(int, int, float)
 * @see #start()
 */
public class AudioManager extends Mixer implements Runnable {

    /**
     * Size of the mix buffer in shorts; one stereo frame takes two entries, so each pass mixes 512
     * frames.
     */
    private final static int BUFSIZE = 1024;

    /**
     * Default line buffer length in seconds; at 44100 Hz this requests 0.07 * 44100 * 4 = 12348
     * bytes.
     */
    private final static float DEFBUFLEN = 0.07f;

    /**
     * Interleaved left/right 16-bit mix target, cleared and refilled on every pass of the audio
     * thread.
     */
    private short[] buf;

    /**
     * Little-endian byte image of buf, twice its length because each short becomes two bytes.
     */
    private byte[] bufb;

    private SourceDataLine line;

    private volatile Thread thread;

    private static AudioManager singleton;

    /**
     * Creates a new AudioManager.
     */
    private AudioManager() {

    }

    /**
     * @return The unique instance of this class.
     */
    public static AudioManager getInstance() {
        // Lazy creation without synchronization; the first call is expected to come from a single
        // thread before the audio thread starts.
        if (singleton == null) {
            singleton = new AudioManager();
        }
        return singleton;
    }

    /**
     * @return <code>true</code>, if the audio manager is already open (see {@link #open(int, int)}),
     *         <code>false</code> if not.
     */
    public boolean isOpen() {
        // The line is set by open and cleared by close, so it also marks the open state.
        return line != null;
    }

    /**
     * Close audio manager and dispose audio line.
     */
    @Override
    public void close() {
        // The mixing thread must be told to stop before the line is closed under it.
        stop();
        line.close();
        line = null;
    }

    /**
     * Open the audio device using the given sample rate (16-bit signed stereo).
     * 
     * @param sampleRate
     *            The output sample rate.
     * @param maxStreams
     *            The maximum number of streams that can be played concurrently.
     * @throws LineUnavailableException
     *             If the line is not available.
     * @see #open(int, int, float)
     */
    public void open(int sampleRate, int maxStreams) throws LineUnavailableException {
        open(sampleRate, maxStreams, DEFBUFLEN);
    }

    /**
     * Open the audio device using the given sample rate (16-bit signed stereo).
     * 
     * @param sampleRate
     *            The output sample rate.
     * @param maxStreams
     *            The maximum number of streams that can be played concurrently.
     * @param bufferLength
     *            The underlying audio line buffer length in seconds.
     * @throws LineUnavailableException
     *             If the line is not available.
     * @see #open(int, int)
     */
    public void open(int sampleRate, int maxStreams, float bufferLength) throws LineUnavailableException {
        // The buffer size is in bytes: 4 bytes per stereo 16-bit frame, so seconds * rate * 4. The
        // format is signed little-endian, which matches the byte order written in run.
        line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, new AudioFormat(
                sampleRate, 16, 2, true, false), (int) (bufferLength * sampleRate * 4)));
        line.open();
        setMaxStreams(maxStreams);

        // Both buffers are allocated only here, so run must not start before open.
        buf = new short[BUFSIZE];
        bufb = new byte[BUFSIZE * 2];
    }

    public boolean start() {
        // Each call creates a new thread; the loop in run keeps going while this field is
        // non-null.
        thread = new Thread(this, "Audio thread");
        thread.start();
        return true;
    }

    @Override
    public boolean stop() {
        super.stop();
        // Clearing the field ends the loop in run after its current write; the interrupt only
        // wakes a sleep inside a channel's mix. Waiting for the thread keeps close from taking
        // the line from under it, and a new start from mixing beside it.
        Thread old = thread;
        thread = null;
        if (old != null) {
            old.interrupt();
            try {
                old.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Unlike a group, the manager is not dropped when stopped: it mixes again once started.
        stopped = false;
        return true;
    }

    public void run() {
        int p;
        int n;
        int vn;

        line.start();
        // The loop checks the field itself, so setting thread to null from stop is what ends
        // playback.
        while (thread != null) {
            // Clear up audio buffer
            for (vn = 0; vn < BUFSIZE; vn++) {
                // Channels add into the buffer rather than overwrite it, so it has to start at
                // silence.
                buf[vn] = 0;
            }
            // Mix down sounds
            n = mix(buf, 0, buf.length);
            // Write audio buffer to audio line
            vn = 0;
            // Only the n shorts reported by mix are converted; a stopped mixer returns -1, and
            // then nothing is written.
            for (p = 0; p < n; p++) {
                // Low byte first, to match the little-endian format requested in open.
                bufb[vn++] = (byte) (buf[p] & 0xff);
                bufb[vn++] = (byte) (buf[p] >> 8);
            }
            line.write(bufb, 0, vn);
        }
        // Pending audio is discarded rather than drained once the loop ends.
        line.flush();
        line.stop();
    }

    /**
     * @return The format of this audio manager.
     */
    public AudioFormat getFormat() {
        return line.getFormat();
    }

    /**
     * @return The sample rate of the audio manager.
     */
    public float getSampleRate() {
        return line.getFormat().getSampleRate();
    }

    /**
     * @return the current buffer length in seconds.
     */
    public float getLatency() {
        // Inverse of the size computed in open: bytes / (rate * 4) gives seconds.
        return line.getBufferSize() / (getSampleRate() * 4);
    }

    /**
     * Translate a stream to the correct format if needed. This method will translate a stream to PCM signed-encoded
     * stream of the same sample rate, checking if it's supported.
     * 
     * @param stream
     *            The input stream.
     * @return The translated stream, if format is unsupported, <code>null</code> instead.
     */
    protected AudioInputStream translateStream(AudioInputStream stream) {
        // PCM_SIGNED input is returned unchanged, whatever its sample size or byte order.
        if (!stream.getFormat().getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
            AudioFormat source = stream.getFormat();
            // 16-bit conversion is tried before 8-bit; both keep the source rate, channel count
            // and byte order.
            AudioFormat preferred = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, source
                    .isBigEndian());
            AudioFormat signed8 = new AudioFormat(source.getSampleRate(), 8, source.getChannels(), true, source
                    .isBigEndian());
            if (source.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
                // Unsigned PCM keeps its sample size, so that every value stays exact, and swaps its
                // byte order: the JDK leaves 16-bit data unsigned when the order stays.
                preferred = new AudioFormat(source.getSampleRate(), source.getSampleSizeInBits(), source.getChannels(),
                        true, !source.isBigEndian());
            }
            if (AudioSystem.isConversionSupported(preferred, source)) {
                return AudioSystem.getAudioInputStream(preferred, stream);
            } else if (AudioSystem.isConversionSupported(signed8, source)) {
                return AudioSystem.getAudioInputStream(signed8, stream);
            } else {
                // Callers get null when neither conversion is available.
                return null;
            }
        }
        return stream;

    }
}
