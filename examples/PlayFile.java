import java.io.File;

import cyvavan.audio.AudioManager;
import cyvavan.audio.Channel;
import cyvavan.audio.Sample;
import cyvavan.audio.StreamedSample;

/**
 * Plays a sound file once from memory and once streamed, then closes the mixer. Run from the
 * project's root, after a build: java -cp target/classes examples/PlayFile.java FILE
 */
public class PlayFile {

    public static void main(String[] args) throws Exception {
        AudioManager audio = AudioManager.getInstance();
        audio.open(44100, 16);
        audio.start();
        System.out.println("Output: " + audio.getFormat() + ", latency " + audio.getLatency() + " s");
        File file = new File(args[0]);
        playToTheEnd("Sample", audio.play(Sample.load(file)));
        playToTheEnd("StreamedSample", audio.play(StreamedSample.load(file)));
        // Only called after both channels have ended, so nothing is cut off.
        audio.close();
    }

    private static void playToTheEnd(String kind, Channel channel) throws InterruptedException {
        System.out.printf("%s: length %.2f s, pitch %.2f, volume %.2f%n", kind, channel.getLength(),
                channel.getPitch(), channel.getVolume());
        // Polls every 20 ms; a channel from play ends by itself, so this loop returns once the
        // source is used up.
        while (channel.isActive()) {
            Thread.sleep(20);
        }
        System.out.println(kind + ": ended");
    }
}
