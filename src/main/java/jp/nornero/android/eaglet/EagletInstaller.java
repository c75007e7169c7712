/*
 * Unpacks the zipped content from the assets into the app's files directory once, and keeps the
 * licence server's answer as a term end date in private preferences. getStatus merges two sources.
 * While a check runs, or after it failed on the network, the in-memory connection status wins.
 * Otherwise the stored date is compared with today. authentificate sets AUTHORIZING on the calling
 * thread, then fetches and commits the answer on a worker thread. It then updates the connection
 * status and reports on the main thread, so getStatus read there already sees the new answer.
 */
package jp.nornero.android.eaglet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.nornero.android.alice.common.Logging;
import jp.nornero.android.ys.common.R;

/**
 * Installs the bundled content and checks the licence with the licence server.
 */
public class EagletInstaller {

    private static final String LOG_TAG = "EagletInstaller";

    private static final String PREFS_NAME = "eaglet";

    /** End date (yyyy-MM-dd) of the granted term, or "" after a refusal. */
    private static final String KEY_TERM = "term";

    /**
     * Written only after every entry has been copied, so an unpack that throws leaves it unset and
     * the next preInstall tries again.
     */
    private static final String KEY_INSTALLED = "installed";

    /**
     * AUTHORIZING and NETWORK_ERROR come from the running or last failed check; NO_DATA,
     * VALID_TERM and INVALID_TERM come from the stored term.
     */
    public enum Status {
        AUTHORIZING, NETWORK_ERROR, NO_DATA, VALID_TERM, INVALID_TERM
    }

    /**
     * onStartConnection runs synchronously on the thread that calls authentificate; onFinish is
     * always posted to the main thread.
     */
    public interface Callback {
        void onStartConnection();

        void onFinish(boolean result);
    }

    private final Context mContext;

    private final SharedPreferences mPrefs;

    /** AUTHORIZING or NETWORK_ERROR while it lasts; null when the stored answer counts. */
    private Status mConnection = null;

    public EagletInstaller(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void preInstall() throws IOException {
        preInstall(false);
    }

    /** Unpacks the bundled content into the files dir, unless installed and not forced. */
    public void preInstall(boolean force) throws IOException {
        // force unpacks again over any existing files, for content that has gone missing.
        if (!force && mPrefs.getBoolean(KEY_INSTALLED, false)) {
            return;
        }
        String name = mContext.getString(R.string.content_filename);
        // try-with-resources closes the asset stream whether the copy ends normally or throws.
        try (ZipInputStream zip = new ZipInputStream(mContext.getAssets().open(name))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entries keep their inner paths, resolved under the files directory.
                File file = new File(mContext.getFilesDir(), entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because an archive may list a file before, or without,
                // its directory entry.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        // apply writes to disk in the background, but the in-memory value is visible at once to
        // later calls.
        mPrefs.edit().putBoolean(KEY_INSTALLED, true).apply();
    }

    public Status getStatus() {
        // A network error keeps hiding any earlier stored term until the next check succeeds.
        if (mConnection != null) {
            return mConnection;
        }
        String term = mPrefs.getString(KEY_TERM, null);
        // No stored term means the server has never answered.
        if (term == null) {
            return Status.NO_DATA;
        }
        // Both strings are yyyy-MM-dd, so string order matches date order; a term equal to today
        // still counts as valid.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return term.compareTo(today) >= 0 ? Status.VALID_TERM : Status.INVALID_TERM;
    }

    /**
     * Asks the licence server in the background and stores its answer. The callback's onFinish
     * runs on the main thread, with true when a term is granted.
     */
    public void authentificate(final Callback callback) {
        // Set before the callback, so a status read inside onStartConnection already gives
        // AUTHORIZING.
        mConnection = Status.AUTHORIZING;
        callback.onStartConnection();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Status failure = null;
                try {
                    // commit writes synchronously, so the term is stored before the main-thread
                    // post reads it; on IOException the old term stays.
                    mPrefs.edit().putString(KEY_TERM, askTerm()).commit();
                } catch (IOException e) {
                    Logging.w(LOG_TAG, e.toString());
                    failure = Status.NETWORK_ERROR;
                }
                final Status connection = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null on success, so getStatus falls back to the term just stored.
                        mConnection = connection;
                        callback.onFinish(getStatus() == Status.VALID_TERM);
                    }
                });
            }
        }).start();
    }

    /**
     * The server answers "granted yyyy-MM-dd" for a term up to that date; any other answer
     * refuses.
     */
    private String askTerm() throws IOException {
        URL url = new URL(mContext.getString(R.string.eaglet_auth_url) + "?package="
                + mContext.getPackageName());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(url.openStream(), "UTF-8"))) {
            String answer = reader.readLine();
            // Only the first line is read; substring(8) drops the eight characters of "granted "
            // and keeps the date.
            return answer != null && answer.matches("granted \\d{4}-\\d{2}-\\d{2}")
                    ? answer.substring(8) : "";
        }
    }
}
