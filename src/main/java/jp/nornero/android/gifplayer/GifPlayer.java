/*
 * Decodes GIF data on a worker thread into a Drawable and paints it onto a SurfaceHolder's canvas.
 * A finished load is posted to the main thread. There it becomes pending data and is reported
 * through the Callback, and start then swaps it in as the drawable being shown. The player
 * registers as that drawable's Drawable.Callback. Frame timing arrives through scheduleDrawable
 * and runs on the main-thread handler, and each invalidateDrawable repaints the surface. Painting
 * happens only while PLAYING with both a drawable and a holder.
 */
package jp.nornero.android.gifplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import jp.nornero.android.alice.common.Logging;
import jp.nornero.android.alice.common.PlayerInterface;

/**
 * Plays a GIF on the wallpaper surface. The platform's ImageDecoder decodes it and times its
 * frames; each new frame is drawn centred on black, turned and scaled to the frame.
 */
public class GifPlayer implements PlayerInterface, Drawable.Callback {

    private static final String LOG_TAG = "GifPlayer";

    /**
     * Load results, the drawable's frame runnables and extra redraws all run on the main thread
     * through this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Surface size from setPlayerSize; getFrame hands out a copy, so callers cannot change it.
     */
    private final Rect mFrame = new Rect();

    private Callback mCallback = null;

    private Status mStatus = Status.IDLE;

    private SurfaceHolder mHolder = null;

    private int mPlayCount = 0;

    /**
     * Read by draw: 12 and 11 select the two fitting modes, and any other value draws at intrinsic
     * size.
     */
    private int mFit = 0;

    /**
     * Clockwise rotation about the frame centre, applied in draw.
     */
    private float mDegrees = 0f;

    /** Loaded data, waiting for start or restart. */
    private Drawable mLoaded = null;

    /**
     * Drawable now shown; its callback is this player until release clears it.
     */
    private Drawable mDrawable = null;

    /** Counts the loads, so that only the last one, if not cancelled, reports. */
    private int mLoadId = 0;

    /** Set when the drawable asks for its next frame. */
    private boolean mScheduled = false;

    /**
     * Posted by draw when a draw left the running animation with no next frame scheduled.
     */
    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            draw();
        }
    };

    public GifPlayer(Context context) {
    }

    /** @param count times the animation plays; 0 loops for ever. */
    public void setPlayCount(int count) {
        mPlayCount = count;
    }

    public void setFit(int fit) {
        mFit = fit;
    }

    public void setDegrees(float degrees) {
        mDegrees = degrees;
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Rect getFrame() {
        return new Rect(mFrame);
    }

    @Override
    public void setPlayerSize(SurfaceHolder holder, int width, int height) {
        mHolder = holder;
        // The frame always starts at the origin; draw repaints at once if already playing.
        mFrame.set(0, 0, width, height);
        draw();
    }

    @Override
    public void setDataSource(Uri uri) {
        load(uri, null);
    }

    public void setDataSource(InputStream in) {
        load(null, in);
    }

    private void load(final Uri uri, final InputStream in) {
        // The pre-increment gives this load a fresh id; a later load or cancelLoad moves mLoadId
        // past it.
        final int id = ++mLoadId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole content is held in memory, read from the Uri's file path or from
                    // the stream.
                    byte[] data = (uri != null) ? Files.readAllBytes(new File(uri.getPath()).toPath())
                            : readAll(in);
                    // An animated GIF decodes to an AnimatedImageDrawable, which start, pause and
                    // draw test for.
                    final Drawable drawable = ImageDecoder.decodeDrawable(
                            ImageDecoder.createSource(ByteBuffer.wrap(data)));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Compared on the main thread after decoding, so a load superseded or
                            // cancelled meanwhile leaves mLoaded and the callback untouched.
                            if (id == mLoadId) {
                                mLoaded = drawable;
                                mCallback.onDataLoaded();
                            }
                        }
                    });
                } catch (IOException e) {
                    // Read and decode failures are only logged, and no onDataLoaded follows.
                    Logging.w(LOG_TAG, "cannot play " + uri + ": " + e);
                }
            }
        }).start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Plays the loaded data from its first frame. */
    @Override
    public void start() {
        // New pending data replaces the current drawable; without it, start resumes whatever is
        // already shown.
        if (mLoaded != null) {
            // Stops the old animation and detaches it so its frame requests no longer reach this
            // player.
            release();
            mDrawable = mLoaded;
            mLoaded = null;
            // Bounds stay at intrinsic size because draw does all fitting through the canvas
            // matrix.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
            mDrawable.setCallback(this);
        }
        if (mDrawable == null) {
            return;
        }
        mStatus = Status.PLAYING;
        if (mDrawable instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable animation = (AnimatedImageDrawable) mDrawable;
            // setRepeatCount counts plays after the first, so a play count of 3 becomes 2 and 0
            // becomes endless.
            animation.setRepeatCount((mPlayCount == 0) ? AnimatedImageDrawable.REPEAT_INFINITE
                    : mPlayCount - 1);
            animation.start();
        }
        draw();
    }

    @Override
    public void restart() {
        start();
    }

    @Override
    public void pause() {
        mStatus = Status.PAUSED;
        if (mDrawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) mDrawable).stop();
        }
    }

    @Override
    public void cancelLoad() {
        // Only loads still running are dropped; data already in mLoaded stays.
        mLoadId++;
    }

    @Override
    public void destroy() {
        // Cancelling first stops a running load from refilling mLoaded after the fields are
        // cleared.
        cancelLoad();
        release();
        mDrawable = null;
        mLoaded = null;
        mHolder = null;
        mStatus = Status.IDLE;
    }

    private void release() {
        if (mDrawable != null) {
            // Sets PAUSED as a side effect; destroy overwrites it with IDLE.
            pause();
            mDrawable.setCallback(null);
        }
    }

    /** A tap after the last play plays the animation again from its first frame. */
    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only on ACTION_UP while PLAYING, and only once a finite animation has stopped after its
        // last repeat.
        if (event.getAction() == MotionEvent.ACTION_UP && mStatus == Status.PLAYING
                && mDrawable instanceof AnimatedImageDrawable
                && !((AnimatedImageDrawable) mDrawable).isRunning()) {
            ((AnimatedImageDrawable) mDrawable).start();
        }
    }

    private void draw() {
        if (mStatus != Status.PLAYING || mDrawable == null || mHolder == null) {
            return;
        }
        // lockCanvas gives null while the surface cannot be drawn on, and the frame is then
        // skipped.
        Canvas canvas = mHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        int width = mDrawable.getIntrinsicWidth();
        int height = mDrawable.getIntrinsicHeight();
        // A quarter turn swaps the sides that are fitted to the frame.
        boolean turned = mDegrees % 180 != 0;
        // For a 20 x 40 GIF at 270 degrees in an 800 x 480 frame, scaleX = 800 / 40 = 20 and
        // scaleY = 480 / 20 = 24. Fit 12 takes 20, so the turned picture shows as 800 x 400.
        float scaleX = mFrame.width() / (float) (turned ? height : width);
        float scaleY = mFrame.height() / (float) (turned ? width : height);
        // Fit 12 puts the whole picture inside the frame; 11 fills the frame, cropping the rest.
        float scale = (mFit == 12) ? Math.min(scaleX, scaleY)
                : (mFit == 11) ? Math.max(scaleX, scaleY) : 1f;
        // Read bottom-up, the steps centre the picture on the origin, scale it, rotate it, then
        // move it to the frame centre.
        int saved = canvas.save();
        canvas.translate(mFrame.exactCenterX(), mFrame.exactCenterY());
        canvas.rotate(mDegrees);
        canvas.scale(scale, scale);
        canvas.translate(-width / 2f, -height / 2f);
        // Cleared just before drawing, so a scheduleDrawable made during this draw marks that a
        // next frame is due.
        mScheduled = false;
        mDrawable.draw(canvas);
        canvas.restoreToCount(saved);
        mHolder.unlockCanvasAndPost(canvas);
        // A draw just before the next frame is due asks for none: draw again.
        if (!mScheduled && mDrawable instanceof AnimatedImageDrawable
                && ((AnimatedImageDrawable) mDrawable).isRunning()) {
            // One millisecond later draw runs again and gets the animation to schedule its next
            // frame.
            mHandler.postDelayed(mRedraw, 1);
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Requests from a drawable no longer shown are ignored.
        if (who == mDrawable) {
            draw();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        mScheduled = true;
        // The drawable is the token, so unscheduleDrawable removes only its own runnable; when is
        // in uptimeMillis time, as postAtTime expects.
        mHandler.postAtTime(what, who, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        mHandler.removeCallbacks(what, who);
    }
}
