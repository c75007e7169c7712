package jp.nornero.android.alice.common;

import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * A player that draws content on the wallpaper surface.
 */
public interface PlayerInterface {

    enum Status {
        IDLE, PLAYING, PAUSED
    }

    interface Callback {
        /** Called on the main thread when data set by setDataSource is ready to play. */
        void onDataLoaded();
    }

    void setCallback(Callback callback) throws PlayerException;

    Status getStatus();

    /**
     * The holder is the surface to draw on; width and height set the frame that content is fitted
     * to.
     */
    void setPlayerSize(SurfaceHolder holder, int width, int height) throws PlayerException;

    void setDataSource(Uri uri) throws PlayerException;

    void start() throws PlayerException;

    void restart() throws PlayerException;

    void pause() throws PlayerException;

    /**
     * Keeps a pending setDataSource from reporting through onDataLoaded.
     */
    void cancelLoad() throws PlayerException;

    void destroy() throws PlayerException;

    void onTouchEvent(MotionEvent event) throws PlayerException;

    Rect getFrame();
}
