/*
 * Builds GIFs of solid colour frames with javax.imageio and plays them through GifPlayer on a
 * WallpaperHost surface. The tests check fit, rotation, play count, taps, pause, destroy and load
 * cancelling by reading pixels. play starts the player from its own data-loaded callback and waits
 * until it plays. colours samples the centre pixel after each 20 ms of run time.
 */
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import jp.nornero.android.alice.common.PlayerInterface;
import jp.nornero.android.gifplayer.GifPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifPlayerTest {

    static final int RED = 0xFFFF0000;

    static final int BLUE = 0xFF0000FF;

    static final int BLACK = 0xFF000000;

    static final int GREEN = 0xFF00FF00;

    /** A GIF of solid frames, one per colour, 200 ms each. */
    static byte[] gif(int width, int height, int... colours) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            // A sequence is needed so that several frames go into one animated file.
            writer.prepareWriteSequence(null);
            for (int colour : colours) {
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[width * height];
                Arrays.fill(pixels, colour);
                frame.setRGB(0, 0, width, height, pixels, 0, width);
                // The default frame metadata is merged with the control extension below.
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(frame), null);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                // delayTime counts hundredths of a second, so 20 gives each frame 200 ms; no
                // transparency is used.
                String[] attributes = {"disposalMethod", "none", "userInputFlag", "FALSE",
                    "transparentColorFlag", "FALSE", "delayTime", "20", "transparentColorIndex", "0"};
                for (int i = 0; i < attributes.length; i += 2) {
                    control.setAttribute(attributes[i], attributes[i + 1]);
                }
                IIOMetadataNode root = new IIOMetadataNode("javax_imageio_gif_image_1.0");
                root.appendChild(control);
                metadata.mergeTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    /** Plays the GIF on the host's surface, started as soon as it is loaded. */
    static GifPlayer play(WallpaperHost host, byte[] gif, int fit, float degrees, int count)
            throws Exception {
        GifPlayer player = new GifPlayer(host.service);
        player.setPlayerSize(host.engine.getSurfaceHolder(), host.screen.getWidth(),
                host.screen.getHeight());
        player.setFit(fit);
        player.setDegrees(degrees);
        player.setPlayCount(count);
        // Starting from the data-loaded callback plays the data as soon as it arrives on the main
        // thread.
        player.setCallback(player::start);
        player.setDataSource(new ByteArrayInputStream(gif));
        // Waits at most 100 steps of 20 ms for play to begin.
        for (int i = 0; i < 100 && player.getStatus() != PlayerInterface.Status.PLAYING; i++) {
            WallpaperHost.run(20);
        }
        return player;
    }

    /** The colours shown in the middle of a 100 x 100 surface during the given time. */
    static Set<Integer> colours(WallpaperHost host, long millis) throws Exception {
        Set<Integer> colours = new HashSet<>();
        // Each step samples once, so 400 ms gives 20 samples.
        for (long time = 0; time < millis; time += 20) {
            WallpaperHost.run(20);
            colours.add(host.screen.getPixel(50, 50));
        }
        return colours;
    }

    @Test
    public void fitAndRotationKeepTheAspect() throws Exception {
        WallpaperHost host = WallpaperHost.show(false, 800, 480);
        // A 40 x 20 GIF at fit 12 scales by min(20, 24) = 20 to 800 x 400, rows 40 to 440, so row
        // 20 stays black.
        play(host, gif(40, 20, RED), 12, 0f, 1);
        assertEquals(BLACK, host.screen.getPixel(400, 20));
        // Fit 11 scales by 24 to 960 x 480, filling every row.
        play(host, gif(40, 20, RED), 11, 0f, 1);
        assertEquals(RED, host.screen.getPixel(400, 20));
        // A 20 x 40 GIF scales by min(40, 12) = 12 to 240 x 480, columns 280 to 520, so column 100
        // stays black.
        play(host, gif(20, 40, RED), 12, 0f, 1);
        assertEquals(BLACK, host.screen.getPixel(100, 240));
        // Turned by 270 degrees, it scales by min(20, 24) = 20 and spans the full width.
        play(host, gif(20, 40, RED), 12, 270f, 1);
        assertEquals(RED, host.screen.getPixel(100, 240));
    }

    @Test
    public void playCountEndsOnLastFrameUntilTapWhileZeroLoops() throws Exception {
        WallpaperHost host = WallpaperHost.show(false, 100, 100);
        byte[] frames = gif(10, 10, RED, BLUE);
        // One play of two 200 ms frames has ended within 800 ms and stays on the blue frame.
        GifPlayer once = play(host, frames, 12, 0f, 1);
        WallpaperHost.run(800);
        assertEquals(Set.of(BLUE), colours(host, 400));
        // A tap plays both frames again.
        once.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(Set.of(RED, BLUE), colours(host, 600));
        once.destroy();

        // A play count of 0 keeps switching frames.
        GifPlayer loop = play(host, frames, 12, 0f, 0);
        WallpaperHost.run(800);
        assertEquals(Set.of(RED, BLUE), colours(host, 600));
        // Neither a paused nor a destroyed player draws.
        loop.pause();
        // The screen is painted green by the test, so any draw by the player would show.
        host.screen.eraseColor(GREEN);
        assertEquals(Set.of(GREEN), colours(host, 400));
        loop.destroy();
        assertEquals(Set.of(GREEN), colours(host, 400));
    }

    @Test
    public void cancelledOrUndecodableLoadsDoNotReport() throws Exception {
        WallpaperHost host = WallpaperHost.show(false, 100, 100);
        int[] loaded = {0};
        GifPlayer player = new GifPlayer(host.service);
        player.setCallback(() -> loaded[0]++);
        File swf = new File(host.service.getFilesDir(), "service.swf");
        // Bytes the decoder rejects, so this load reports nothing.
        Files.write(swf.toPath(), "FWS".getBytes());
        player.setDataSource(Uri.fromFile(swf));
        // This load supersedes the file load and is then cancelled itself.
        player.setDataSource(new ByteArrayInputStream(gif(10, 10, RED)));
        player.cancelLoad();
        WallpaperHost.run(500);
        assertEquals(0, loaded[0]);
        // A load started after the cancel reports exactly once.
        player.setDataSource(new ByteArrayInputStream(gif(10, 10, RED)));
        WallpaperHost.run(500);
        assertEquals(1, loaded[0]);
    }
}
