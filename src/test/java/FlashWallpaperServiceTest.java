/*
 * Robolectric tests that drive the wallpaper through WallpaperHost and, where needed, a local
 * licence server. They check status screens, installed content, the store link on touch, the
 * player lifecycle, content lookup and GIF settings. Private engine members are reached by
 * reflection through call and through WallpaperHost.get and set. Screens are checked either by
 * pixels of host.screen or, under LEGACY graphics, by the text the shadow canvas recorded.
 * stopServer stops any server a test started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import jp.nornero.android.alice.common.PlayerInterface;
import jp.nornero.android.eaglet.EagletInstaller;
import jp.nornero.android.eaglet.EagletInstaller.Status;
import jp.nornero.android.gifplayer.GifPlayer;
import jp.nornero.android.ys.common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashWallpaperServiceTest {

    /**
     * Null in tests that run without a licence server.
     */
    HttpServer server;

    /** Count, fit and degrees that the engine last set on the player. */
    final float[] settings = new float[3];

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Picks the first method of that name declared on the object's own class, ignoring parameter
     * types, and invokes it even if private; inherited methods are not searched.
     */
    static Object call(Object object, String name, Object... args) throws Exception {
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void write(File file, String text) throws Exception {
        // Replaces any earlier content of the file.
        Files.writeString(file.toPath(), text);
    }

    /** Lets time run until the licence check has an answer. */
    static void answer(WallpaperHost host) throws Exception {
        // At most 100 rounds of 50 ms, then it returns even if the check is still running.
        for (int i = 0; i < 100 && host.status() == Status.AUTHORIZING; i++) {
            WallpaperHost.run(50);
        }
    }

    /** The text of the last status screen, from the canvas record. */
    static void assertScreen(int arrayId, WallpaperHost host) {
        // The recorded texts must equal the whole string array in order, so an extra or missing
        // line fails.
        ShadowCanvas canvas = Shadow.extract(host.canvas);
        String[] drawn = new String[canvas.getTextHistoryCount()];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = canvas.getDrawnTextEvent(i).text;
        }
        assertArrayEquals(host.service.getResources().getStringArray(arrayId), drawn);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void homeScreenWaitsWhilePreviewAsksTheLicence() throws Exception {
        server = LicenceServer.start();
        LicenceServer.requests = 0;
        WallpaperHost host = WallpaperHost.show(false, 480, 800);
        // Showing the wallpaper installs the bundled content before anything is drawn.
        assertTrue(new File(host.service.getFilesDir(), "portrait.gif").exists());
        assertScreen(R.array.eaglet_network_error_home, host);
        // 300 ms pass with no request reaching the server, so the home screen alone never starts a
        // check.
        WallpaperHost.run(300);
        assertEquals(0, LicenceServer.requests);

        // A preview on the same service starts the check, shown by the authorizing screen.
        host.attach(true, 480, 800);
        assertScreen(R.array.eaglet_authorizing, host);
        answer(host);
        assertEquals(Status.INVALID_TERM, host.status());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void previewWithoutServerShowsNetworkError() throws Exception {
        // No server is started, so the connection fails.
        WallpaperHost host = WallpaperHost.show(true, 480, 800);
        answer(host);
        assertEquals(Status.NETWORK_ERROR, host.status());
        assertScreen(R.array.eaglet_network_error, host);
    }

    @Test
    public void refusedTermPlaysTrialOpensStoreAndFollowsLifecycle() throws Exception {
        server = LicenceServer.start();
        WallpaperHost host = WallpaperHost.show(true, 480, 800);
        answer(host);
        // Leaves time to decode the trial content and draw its first frame.
        WallpaperHost.run(300);
        // trial_apk_1 fitted inside: 480 x 640 in the middle.
        assertEquals(0xFFC2185B, host.screen.getPixel(240, 100));
        // Fitting 480 x 640 into 800 rows leaves 80 black rows at top and bottom, so y 40 is black
        // and y 100 is inside the picture.
        assertEquals(0xFF000000, host.screen.getPixel(240, 40));

        // This touch starts no activity, while the one at y 100 opens the store.
        host.touch(240, 700);
        assertNull(shadowOf(host.service.getApplication()).getNextStartedActivity());
        host.touch(240, 100);
        Intent store = shadowOf(host.service.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the ystore_top string followed by eaglet_commercial_url2.
        assertEquals(host.service.getString(R.string.ystore_top)
                + host.service.getString(R.string.eaglet_commercial_url2), store.getDataString());

        PlayerInterface player = (PlayerInterface) WallpaperHost.get(host.engine, "mPlayer");
        ((SurfaceHolder.Callback) host.engine).surfaceChanged(host.engine.getSurfaceHolder(), 0, 400, 800);
        WallpaperHost.run(300);
        assertEquals(new Rect(0, 0, 400, 800), player.getFrame());
        assertEquals(0xFF000000, host.screen.getPixel(240, 100));
        // Hiding the wallpaper pauses the player, and showing it again resumes play.
        host.engine.onVisibilityChanged(false);
        assertEquals(PlayerInterface.Status.PAUSED, player.getStatus());
        host.engine.onVisibilityChanged(true);
        WallpaperHost.run(300);
        assertEquals(PlayerInterface.Status.PLAYING, player.getStatus());
        assertEquals(0xFFC2185B, host.screen.getPixel(200, 400));
        // Destroying the engine leaves the player IDLE.
        host.engine.onDestroy();
        assertEquals(PlayerInterface.Status.IDLE, player.getStatus());

        // A new engine on the home screen knows the answer and plays trial_apk_2.
        host.attach(false, 480, 800);
        // The stored answer is read without a new check.
        WallpaperHost.run(300);
        assertEquals(Status.INVALID_TERM, host.status());
        assertEquals(0xFF388E3C, host.screen.getPixel(240, 400));
    }

    @Test
    public void lookupFollowsConfigThenDefaultNamesThenDebugPreference() throws Exception {
        WallpaperHost host = WallpaperHost.show(false, 480, 800);
        // Engine member that looks up the content to play.
        Object select = WallpaperHost.get(host.engine, "mSelect");
        File files = host.service.getFilesDir();
        File config = new File(files, "META-INF/config.txt");
        // The blank line between the two entries is skipped.
        write(config, "Alice-Portrait: other.gif\n\nAlice-Landscape: wide.gif\n");
        assertEquals(Uri.fromFile(new File(files, "other.gif")), call(select, "getTargetSwfUri"));
        // A line that is not "Name: value" makes the whole config unreadable.
        write(config, "Alice-Portrait other.gif\n");
        // The malformed line makes the config unreadable, and getConfig gives null.
        assertNull(call(select, "getConfig"));
        File stored = new File(files, "stored.gif");
        write(stored, "x");
        // A stored path under FILEPATH_ORG in the "swf" preferences, used here once the app is
        // made debuggable.
        host.service.getSharedPreferences("swf", 0).edit().putString("FILEPATH_ORG", stored.getPath())
                .commit();
        // The flag is changed before the lookup, so getDebugMode reports true.
        host.service.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(Uri.fromFile(stored), call(select, "getTargetSwfUri"));
        // Each default name, written in turn, comes before those written earlier.
        for (String name : new String[] {"CupEngineDash.swf", "service.gif", "service.swf"}) {
            write(new File(files, name), "x");
            assertEquals(Uri.fromFile(new File(files, name)), call(select, "getTargetSwfUri"));
        }
    }

    @Test
    public void lookupReinstallsMissingContentOnceAndEndsWithoutIt() throws Exception {
        WallpaperHost host = WallpaperHost.show(false, 480, 800);
        Object select = WallpaperHost.get(host.engine, "mSelect");
        File files = host.service.getFilesDir();
        File portrait = new File(files, "portrait.gif");
        new File(files, "META-INF/config.txt").delete();
        portrait.delete();
        // A lookup with neither config nor portrait file installs the content again and finds it.
        assertEquals(Uri.fromFile(portrait), call(select, "getTargetSwfUri"));
        assertTrue(portrait.exists());

        // This installer's assets hold no content, so the reinstall finds nothing and the lookup
        // gives null.
        WallpaperHost.set(host.service, "mInstaller", new EagletInstaller(new ContextWrapper(host.service) {
            @Override
            public AssetManager getAssets() {
                return new AssetManager();
            }
        }));
        new File(files, "META-INF/config.txt").delete();
        portrait.delete();
        assertNull(call(select, "getTargetSwfUri"));
        // Content put elsewhere ends it too.
        WallpaperHost.set(host.service, "mInstaller", new EagletInstaller(new ContextWrapper(host.service) {
            @Override
            public File getFilesDir() {
                return new File(files, "elsewhere");
            }
        }));
        assertNull(call(select, "getTargetSwfUri"));
    }

    /**
     * Writes the config and reads it through getTargetSwfUri, then passes its GIF settings, or
     * null for no config, to initializeGifPlayer. The returned copy does not change on later
     * calls.
     */
    float[] settings(WallpaperHost host, GifPlayer player, String config) throws Exception {
        Object select = WallpaperHost.get(host.engine, "mSelect");
        if (config != null) {
            write(new File(host.service.getFilesDir(), "META-INF/config.txt"), config);
            call(select, "getTargetSwfUri");
        }
        call(host.engine, "initializeGifPlayer", player,
                config == null ? null : call(select, "getGifConfiguration"));
        return settings.clone();
    }

    @Test
    public void gifSettingsFollowConfigAndOrientation() throws Exception {
        WallpaperHost host = WallpaperHost.show(false, 800, 480);
        // Records each value in settings instead of applying it to the player.
        GifPlayer player = new GifPlayer(host.service) {
            @Override
            public void setPlayCount(int count) {
                settings[0] = count;
            }

            @Override
            public void setFit(int fit) {
                settings[1] = fit;
            }

            @Override
            public void setDegrees(float degrees) {
                settings[2] = degrees;
            }
        };
        // On the 800 x 480 surface, a portrait-only config plays once, fitted inside and turned
        // 270 degrees.
        assertArrayEquals(new float[] {1, 12, 270}, settings(host, player, "Alice-Portrait: a.gif"), 0);
        // Type S keeps fit 12, rotation Y keeps 270, and the play count follows the config.
        assertArrayEquals(new float[] {3, 12, 270}, settings(host, player,
                "Alice-Portrait: a.gif\nAlice-Gif-Type: S\nAlice-Gif-PlayCount: 3\nAlice-Gif-Rotation: Y"), 0);
        // Type F selects fit 11, and rotation N turns nothing.
        assertArrayEquals(new float[] {1, 11, 0}, settings(host, player,
                "Alice-Portrait: a.gif\nAlice-Gif-Type: F\nAlice-Gif-Rotation: N"), 0);
        // With a landscape entry as well, the landscape surface needs no turn.
        assertArrayEquals(new float[] {1, 12, 0}, settings(host, player,
                "Alice-Portrait: a.gif\nAlice-Landscape: b.gif"), 0);
        // Without a config, count, fit and degrees are all 0.
        assertArrayEquals(new float[] {0, 0, 0}, settings(host, player, null), 0);
        ((SurfaceHolder.Callback) host.engine).surfaceChanged(host.engine.getSurfaceHolder(), 0, 480, 800);
        // On a 480 x 800 surface the portrait content needs no turn.
        assertArrayEquals(new float[] {1, 12, 0}, settings(host, player, "Alice-Portrait: a.gif"), 0);
    }
}
