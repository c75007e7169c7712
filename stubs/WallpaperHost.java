/*
 * Drives one wallpaper engine by hand under Robolectric, as Android's host would, but with a
 * surface that draws into a bitmap instead of a window.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import sun.misc.Unsafe;

import jp.nornero.android.alice.FlashWallpaperService;
import jp.nornero.android.eaglet.EagletInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for Android's wallpaper host, run under Robolectric: binds FlashWallpaperService,
 * attaches an engine as preview or home screen to a surface drawn into a bitmap, shows it, lets
 * time run, passes one touch, saves the surface as a PNG, then hides and destroys the engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

    FlashWallpaperService service;

    WallpaperService.Engine engine;

    Bitmap screen;

    /** The canvas of the last frame drawn. */
    Canvas canvas;

    static WallpaperHost show(boolean preview, int width, int height) throws Exception {
        WallpaperHost host = new WallpaperHost();
        host.service = Robolectric.buildService(FlashWallpaperService.class).create().get();
        host.attach(preview, width, height);
        return host;
    }

    /** Attaches a new engine of the service to a new surface and shows it. */
    void attach(boolean preview, int width, int height) throws Exception {
        engine = service.onCreateEngine();
        // isPreview() reads the host's engine wrapper; only its preview flag is needed here.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        // allocateInstance skips the constructor, so this wrapper has only its preview flag set
        // and every other field left at its default, unlike the host's own wrapper.
        Object wrapper = ((Unsafe) theUnsafe.get(null)).allocateInstance(
                Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper"));
        set(wrapper, "mIsPreview", preview);
        set(engine, "mIWallpaperEngine", wrapper);
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        holder.mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock wraps the same bitmap in a new canvas and ignores the dirty rectangle.
                return canvas = new Canvas(screen);
            }

            // Posting does nothing here, unlike Android's Surface, which queues the drawn frame
            // for display.
            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };
        holder.setSurfaceFrameSize(width, height);
        set(engine, "mDrawingAllowed", true);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        holder.ungetCallbacks();
        engine.onVisibilityChanged(true);
    }

    /** Lets the main looper and real time run together. */
    static void run(long millis) throws InterruptedException {
        for (long time = 0; time < millis; time += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    void touch(float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    EagletInstaller.Status status() throws IllegalAccessException {
        return ((EagletInstaller) get(service, "mInstaller")).getStatus();
    }

    static Field field(Object object, String name) {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared in a superclass
            }
        }
    }

    static Object get(Object object, String name) throws IllegalAccessException {
        return field(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws IllegalAccessException {
        field(object, name).set(object, value);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String[] size = System.getProperty("size", "480x800").split("x");
        WallpaperHost host = show(Boolean.getBoolean("preview"), Integer.parseInt(size[0]),
                Integer.parseInt(size[1]));
        run(2000);
        String touch = System.getProperty("touch");
        if (touch != null) {
            String[] point = touch.split(",");
            host.touch(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
            run(500);
        }
        File png = new File(System.getProperty("png", "target/wallpaper.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("status: " + host.status() + ", saved " + png);
        Intent intent = shadowOf(host.service.getApplication()).getNextStartedActivity();
        if (intent != null) {
            System.out.println("started: " + intent.getAction() + " " + intent.getData());
        }
        host.engine.onVisibilityChanged(false);
        host.engine.onDestroy();
    }
}
