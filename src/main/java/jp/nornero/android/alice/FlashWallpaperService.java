/*
 * Runs a live wallpaper that shows an animation through a GIF player, or status text, on the
 * wallpaper surface. onCreateEngine pre-installs content through the installer before each engine
 * is built, and each engine re-runs selectPlayPattern whenever it becomes visible or its surface
 * changes size. selectPlayPattern branches on the installer status: it draws message lines while
 * authorizing or on errors, and for VALID_TERM or INVALID_TERM it sizes the player and hands it
 * either the selected file or a bundled raw resource. The player calls back onDataLoaded, which
 * closes any raw stream and starts or restarts playback. SwfSelect searches the app files
 * directory in a fixed order and keeps the parsed config for the player setup.
 */
package jp.nornero.android.alice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.nornero.android.alice.common.Logging;
import jp.nornero.android.alice.common.PlayerException;
import jp.nornero.android.alice.common.PlayerInterface;
import jp.nornero.android.eaglet.EagletInstaller;
import jp.nornero.android.gifplayer.GifPlayer;
import jp.nornero.android.standalone.peepinglife01.R;
import jp.nornero.cup.Config;

/**
 * LiveWallpaper Service for Flash Player.
 * 
 */
public class FlashWallpaperService extends WallpaperService {

    private static final String LOG_TAG = "FlashWallpaperService";

    /**
     * Shared by every engine this service creates and replaced on each onCreateEngine call;
     * engines read its status to decide what to draw or play.
     */
    private EagletInstaller mInstaller = null;

    /**
     * onCreateEngine LiveWallpaper Engine.
     * 
     */
    public Engine onCreateEngine() {
        Logging.d(LOG_TAG, "## onCreateEngine ##");

        // Set before the engine exists because FlashEngine.onCreate passes this context to
        // SwfSelect and GifPlayer.
        mContext = this;

        mInstaller = new EagletInstaller(this);
        // A failed pre-install is only logged and the engine is still returned; getTargetSwfUri
        // later forces another pre-install when it finds no file.
        try {
            mInstaller.preInstall();
        } catch (IOException ioe) {
            Log.w(LOG_TAG, ioe.toString());
        }

        return new FlashEngine();
    }

    /**
     * Service context used by the inner classes; SwfSelect's constructor also assigns it.
     */
    private Context mContext;

    /**
     * Receives surface events from the holder and load notifications from the player.
     */
    class FlashEngine extends Engine
    implements SurfaceHolder.Callback, PlayerInterface.Callback {

        /**
         * Preferences file read by getTargetFromSharedPreferences for the debug-mode file path.
         */
        public static final String PREFS_NAME = "swf";

        private SwfSelect mSelect = null;

        private PlayerInterface mPlayer = null;

        /**
         * Holds the last size from surfaceChanged and starts as 0x0, so touch handling and
         * drawMessage layout work with zero sizes until the first change.
         */
        private Rect mFrameSize = new Rect();

        /**
         * Raw resource stream handed to the player in the INVALID_TERM case; closed in
         * onDataLoaded.
         */
        private InputStream mGifIs = null;

        FlashEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Logging.d(LOG_TAG, "## Engine#onCreate " + surfaceHolder);

            mSelect = new SwfSelect(mContext);

            // タッチイベントを有効にする
            setTouchEventsEnabled(true);

            // Registers the engine so that surfaceCreated, surfaceChanged and surfaceDestroyed are
            // delivered to it.
            surfaceHolder.addCallback(this);

            // If the player cannot be built, mPlayer stays null and the null checks in
            // surfaceChanged, onTouchEvent and the hide branch skip player calls.
            try {
                mPlayer = new GifPlayer(mContext);
                mPlayer.setCallback(this);
            } catch (PlayerException e) {
                e.printStackTrace();
            }
        }

        // when this lwp is visible or not visible.
        @Override
        public void onVisibilityChanged(boolean visible) {

            Logging.d(LOG_TAG, "## onVisibilityChanged visible=" + visible);

            if (visible) {
                // create / init.

                if (isPreview() && mInstaller.getStatus() == EagletInstaller.Status.NO_DATA) {
                    // In preview with no data, authentication starts; when it finishes, the result
                    // flag is not read and the pattern is selected again, so the screen moves on
                    // from the status message once the installer status changes.
                    mInstaller.authentificate(new EagletInstaller.Callback() {
                        @Override
                        // doing now.
                        public void onStartConnection() {
                        }

                        @Override
                        public void onFinish(boolean result) {
                            try {
                                selectPlayPattern(mSelect.getTargetSwfUri());
                            } catch (PlayerException e) {
                                Logging.w(LOG_TAG, e.toString());
                            }
                        }
                    });
                }

                try {
                    // Runs at once, so while authentication is still pending the current installer
                    // status decides which message is drawn.
                    selectPlayPattern(mSelect.getTargetSwfUri());
                } catch (PlayerException e) {
                    Logging.w(LOG_TAG, e.toString());
                }
            } else {
                // On hide, pauses and cancels any pending load unless already paused; the player
                // is kept, and the next selectPlayPattern leads to onDataLoaded, which restarts
                // it.
                if (mPlayer != null && !mPlayer.getStatus().equals(PlayerInterface.Status.PAUSED)) {
                    try {
                        mPlayer.pause();
                        mPlayer.cancelLoad();
                    } catch (PlayerException e) {
                        Logging.w(LOG_TAG, e.toString());
                    }
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            Logging.d(LOG_TAG, "## onDestroy");

            // Releases the player when the engine goes away.
            if (mPlayer != null) {
                try {
                    mPlayer.destroy();
                } catch (PlayerException e) {
                    Logging.w(LOG_TAG, e.toString());
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Forwards to Engine.onSurfaceCreated so the base class still sees the event.
            super.onSurfaceCreated(holder);
            Logging.d(LOG_TAG, "## surfaceCreated " + holder);

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logging.d(LOG_TAG, "## surfaceChanged");
            // Stored before the reload because selectPlayPattern and initializeGifPlayer read
            // mFrameSize.
            mFrameSize.set(0, 0, width, height);

            if (mPlayer != null) {
                try {
                    mPlayer.setPlayerSize(holder, width, height);
                    // Each size change reloads the target, since getTargetFromConfig picks the
                    // landscape or portrait file from the frame's shape.
                    selectPlayPattern(mSelect.getTargetSwfUri());
                } catch (PlayerException e) {
                    Logging.w(LOG_TAG, e.toString());
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logging.d(LOG_TAG, "## surfaceDestroyed " + holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Bottom strip height is one sixth of the longer side; for 480x800 it is 800 / 6 =
            // 133.
            int btnHeight;
            if (mFrameSize.height() > mFrameSize.width()) {
                btnHeight = mFrameSize.height() / 6;
            } else {
                btnHeight = mFrameSize.width() / 6;
            }

            // In preview with INVALID_TERM, touches above the bottom strip open the store page;
            // with 480x800 a touch at y < 667 launches it, while lower touches go to the player.
            if (isPreview() && event.getY() < mFrameSize.height() - btnHeight
                    && mInstaller.getStatus() == EagletInstaller.Status.INVALID_TERM) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.ystore_top)
                        + getString(jp.nornero.android.ys.common.R.string.eaglet_commercial_url2)));
                // NEW_TASK is set because the activity is started from a Service context, not from
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);

            } else if (mPlayer != null) {
                try {
                    mPlayer.onTouchEvent(event);
                } catch (PlayerException e) {
                    Logging.w(LOG_TAG, e.toString());
                }
            }
        }

        @Override
        public void onDataLoaded() {
            Logging.v(LOG_TAG, "onDataLoaded() start");

            // Once the player has loaded, the raw resource stream is closed and cleared.
            if (mGifIs != null) {
                try {
                    mGifIs.close();
                    mGifIs = null;
                } catch (IOException e) {}
            }

            // Uses start when the player is neither playing nor paused; otherwise it resumes
            // through restart.
            try {
                if (!mPlayer.getStatus().equals(PlayerInterface.Status.PLAYING)
                        && !mPlayer.getStatus().equals(PlayerInterface.Status.PAUSED)) {
                    mPlayer.start();
                } else {
                    mPlayer.restart();
                }
            } catch (PlayerException e) {
                Logging.w(LOG_TAG, e.toString());
            }
        }

        /**
         * set actual load swf file
         * 
         * @param uri
         * @throws PlayerException 
         */
        private void selectPlayPattern(Uri uri) throws PlayerException {
            Logging.d(LOG_TAG, "## selectPlayPattern() start: uri = " + uri);

            // Only VALID_TERM and INVALID_TERM reach the player; the other listed statuses only
            // draw text.
            switch (mInstaller.getStatus()) {
                case AUTHORIZING:
                    drawMessage(jp.nornero.android.ys.common.R.array.eaglet_authorizing);
                    break;

                case NETWORK_ERROR:
                    if (isPreview()) {
                        drawMessage(jp.nornero.android.ys.common.R.array.eaglet_network_error);
                    } else {
                        drawMessage(jp.nornero.android.ys.common.R.array.eaglet_network_error_home);
                    }
                    break;

                // Preview shows the authorizing text because onVisibilityChanged starts
                // authentication there; the home screen shows the network error text.
                case NO_DATA:
                    if (isPreview()) {
                        drawMessage(jp.nornero.android.ys.common.R.array.eaglet_authorizing);
                    } else {
                        drawMessage(jp.nornero.android.ys.common.R.array.eaglet_network_error_home);
                    }
                    break;

                case VALID_TERM:
                case INVALID_TERM:
                    // Resized and the callback is reattached before loading, so onDataLoaded comes
                    // back to this engine.
                    mPlayer.setPlayerSize(getSurfaceHolder(), mFrameSize.width(), mFrameSize.height());
                    mPlayer.setCallback(this);

                    if (mInstaller.getStatus() == EagletInstaller.Status.VALID_TERM) {
                        // Uses the config parsed by the last getTargetSwfUri call; it is null when
                        // no config file exists, and initializeGifPlayer then applies zero
                        // settings.
                        initializeGifPlayer((GifPlayer) mPlayer, mSelect.getGifConfiguration());

                        mPlayer.setDataSource(uri);

                    } else {

                        if (isPreview()) {
                            // Preview and home screen each load a different bundled raw resource.
                            mGifIs = getResources().openRawResource(jp.nornero.android.ys.common.R.raw.trial_apk_1);
                        } else {
                            mGifIs = getResources().openRawResource(jp.nornero.android.ys.common.R.raw.trial_apk_2);
                        }

                        // A config holding only the type "S" gives a play count of 1, the
                        // FitToScreen setting and rotation decided by surface shape alone.
                        Config config = new Config();
                        config.put("Alice-Gif-Type", "S");
                        initializeGifPlayer((GifPlayer) mPlayer, config);

                        ((GifPlayer) mPlayer).setDataSource(mGifIs);

                    }
                    break;

                default:
                    // Any other installer status becomes a PlayerException, which every caller
                    // logs.
                    throw new PlayerException();
            }
        }

        private void drawMessage(int stringId) {
            Logging.v(LOG_TAG, "drawNoFEPlayerMessage() start");
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas may return null when the surface is not ready; then nothing is drawn and
            // nothing is posted.
            Canvas canvas = holder.lockCanvas();

            if (canvas != null) {

                canvas.drawColor(Color.BLACK);
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setColor(Color.WHITE);
                text.setTextSize(20f);
                String[] messages = getResources().getStringArray(stringId);
                // Centers the block vertically with 28 px per line (20 + 8); for height 800 and 3
                // lines the first baseline is (800 - 84) / 2 = 358.
                int y = (int) (mFrameSize.height() - (text.getTextSize() + 8) * messages.length) / 2;
                for (String message : messages) {
                    canvas.drawText(message, 20, y, text);
                    y += text.getTextSize() + 8;
                }

                holder.unlockCanvasAndPost(canvas);
            }
        }

        private void initializeGifPlayer(GifPlayer player, Config config) {

            // With no config the player gets a play count of 0, fit 0 and no rotation.
            if (config == null) {
                player.setPlayCount(0);
                player.setFit(0);
                player.setDegrees(0f);
            } else {
                // PlayCount
                String playcount = config.get("Alice-Gif-PlayCount");
                if (playcount == null || playcount.equals("")) {
                    // 1の場合は指定しないのでDefault値にする場合も1
                    player.setPlayCount(1);
                } else {
                    player.setPlayCount(Integer.parseInt(playcount));
                }

                // Fit
                String gifType = config.get("Alice-Gif-Type");
                // A missing or empty type is treated the same as "S".
                if (gifType == null || gifType.equals("") || gifType.equals("S")) {
                    // デフォルトはFitToScreen
                    player.setFit(12);
                } else {
                    // FitOutSide
                    player.setFit(11);
                }

                // Portrait / Landscape
                String portrait = config.get("Alice-Portrait");
                // Only landscape is compared with portrait, to tell whether the config names a
                // separate landscape file.
                String landscape = config.get("Alice-Landscape");

                // Rotation
                String rotation = config.get("Alice-Gif-Rotation");

                // 設定のためのPortrait / Landscapeの判定
                if (mFrameSize.width() > mFrameSize.height()
                        && (landscape == null || landscape.equals("") || landscape
                                .equals(portrait))
                                && (rotation == null || rotation.equals("") || rotation.equals("Y"))) {
                    // 回転しなければならない
                    player.setDegrees(270f);
                } else {
                    // 回転不要
                    player.setDegrees(0f);
                }
            }
        }

        /**
         * Finds the file to play under the app files directory and keeps the config parsed along
         * the way.
         */
        public class SwfSelect {

            private Uri mDataDirUri;

            private static final String DEFAULT_SWF_FILENAME = "service.swf";

            private static final String DEFAULT_GIF_FILENAME = "service.gif";

            private static final String ENGINE_SWF_FILENAME = "CupEngineDash.swf";

            private static final String CONFIG_FILENAME = "META-INF/config.txt";

            /**
             * Set by getTargetFromConfig and reset at the start of every getTargetSwfUri call.
             */
            private Config mConfig = null;

            /**
             * Set during the nested retry in getTargetSwfUri so that the retry cannot force
             * another install.
             */
            private boolean mForcedInstall = false;

            public SwfSelect(Context context) {

                // Assigns the outer service field, not a field of this class.
                mContext = context;

                mDataDirUri = Uri.fromFile(getFilesDir());
            }

            public Config getConfig() {
                InputStream in = null;
                Config config = null;

                // A missing or unreadable config file is swallowed and null is returned.
                try {
                    in = new FileInputStream(new File(mDataDirUri.getPath(), CONFIG_FILENAME));
                    config = new Config(in);
                } catch (IOException e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Logging.w(LOG_TAG, e.toString());
                        }
                        in = null;
                    }
                }

                return config;
            }

            /**
             * @return uri of the file to play, or null if none was found.
             */
            public Uri getTargetSwfUri() {
                // Candidates in order: target named in the config, service.swf, service.gif,
                // CupEngineDash.swf, then the debug-mode preference path.
                Uri uri = null;
                mConfig = null;

                if (new File(mDataDirUri.getPath(), CONFIG_FILENAME).exists()) {
                    uri = getTargetFromConfig(new File(mDataDirUri.getPath(), CONFIG_FILENAME));
                }

                if (uri == null && new File(mDataDirUri.getPath(), DEFAULT_SWF_FILENAME).exists()) {
                    uri = Uri.fromFile(new File(mDataDirUri.getPath(), DEFAULT_SWF_FILENAME));
                }

                if (uri == null && new File(mDataDirUri.getPath(), DEFAULT_GIF_FILENAME).exists()) {
                    uri = Uri.fromFile(new File(mDataDirUri.getPath(), DEFAULT_GIF_FILENAME));
                }

                if (uri == null && new File(mDataDirUri.getPath(), ENGINE_SWF_FILENAME).exists()) {
                    uri = Uri.fromFile(new File(mDataDirUri.getPath(), ENGINE_SWF_FILENAME));
                }

                // In debug mode the path from preferences is used only if that file exists.
                if (uri == null && ((AliceApplication) getApplication()).getDebugMode()) {

                    try {
                        uri = getTargetFromSharedPreferences();

                        if (!new File(uri.getPath()).exists()) {
                            uri = null;
                        }
                    } catch (IOException e) {
                        Logging.w(LOG_TAG, e.toString());
                    }
                }

                // On a miss, forces one pre-install and searches again; the flag stops the nested
                // call from installing again, and finally clears it so later calls may force
                // again.
                if (uri == null && !mForcedInstall) {
                    try {
                        mForcedInstall = true;
                        mInstaller.preInstall(true);
                        return getTargetSwfUri();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, e.toString());
                    } finally {
                        mForcedInstall = false;
                    }
                }

                Logging.d(LOG_TAG, "return getTargetSwfUri " + uri);
                return uri;
            }

            public Config getGifConfiguration() {
                Logging.d(LOG_TAG, "getGifConfiguration() start");

                return mConfig;
            }

            private Uri getTargetFromConfig(File configFile) {
                Uri uri = null;
                InputStream in = null;

                try {

                    in = new FileInputStream(configFile);
                    mConfig = new Config(in);

                    String targetSwf = null;

                    // Starts from the surface frame but prefers the player's frame when a player
                    // exists.
                    Rect frame = getSurfaceHolder().getSurfaceFrame();
                    if (mPlayer != null) {
                        frame = mPlayer.getFrame();
                    }
                    // Landscape falls back to the portrait entry when no landscape entry is given;
                    // portrait has no fallback.
                    if (frame.width() > frame.height()) {
                        targetSwf = mConfig.get("Alice-Landscape");
                        if (targetSwf == null || targetSwf.equals("")) {
                            targetSwf = mConfig.get("Alice-Portrait");
                        }
                    } else {
                        targetSwf = mConfig.get("Alice-Portrait");
                    }

                    // Returns null with mConfig still set, so the later fallbacks run but the
                    // parsed config is kept.
                    if (targetSwf == null) {
                        return uri;
                    }

                    // Resolved against the config file's grandparent, the files directory: with
                    // Alice-Portrait "a.gif" the result is files/a.gif.
                    uri = Uri.fromFile(new File(configFile.getParentFile().getParent(), targetSwf));

                } catch (IOException e) {
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                    } catch (IOException e) {
                        Logging.w(LOG_TAG, e.toString());
                    }
                }

                return uri;
            }

            private Uri getTargetFromSharedPreferences() throws IOException {
                SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
                // Path stored under FILEPATH_ORG.
                String path = preferences.getString("FILEPATH_ORG", null);
                if (path == null) {
                    // Reported as an IOException so the caller's catch logs it and the uri stays
                    // null.
                    throw new IOException("no prefs data.");
                }

                return Uri.fromFile(new File(path));
            }

        }

    }

}
