/*
 * Runs the update checks and the APK download on the ThreadPool and returns results through
 * callbacks. checkNewVersion pairs the installed version with the remotely fetched one in an APK
 * whose isNewer compares them. checkPlaymarketAvailable reports whether the market package is
 * installed. Both go through submit, which posts callbacks through the given Handler when one is
 * passed. updateFromApk streams the file from the configured link to getSavePath, reporting start,
 * percentage, completion and failure to a TownsInstallingServiceListener.
 */
package ru.pellatec.indexscreen.notifications;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import ru.pellatec.ApplicationVersionReceiver;
import ru.pellatec.R;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.CopyProgress;
import ru.pellatec.system.IO;
import ru.pellatec.system.ThreadPool;
import ru.pellatec.towns.services.TownManipulationFailReason;
import ru.pellatec.towns.services.TownsInstallingServiceListener;

/**
 * Checks for a newer published application and downloads its APK. Without a Handler the callbacks
 * run on the worker thread.
 */
public final class ApplicationUpdateChecker {

    /**
     * This is the package name that checkPlaymarketAvailable looks up.
     */
    private static final String MARKET_PACKAGE = "com.android.vending";
    /**
     * Applied as the download connection's read timeout, in milliseconds.
     */
    private static final int DOWNLOADING_TIMEOUT = 10000;

    private ApplicationUpdateChecker() {
    }

    /**
     * The published version against the installed one.
     */
    public static final class APK {
        private final String installedVersion;
        private final String publishedVersion;

        public APK(String installedVersion, String publishedVersion) {
            this.installedVersion = installedVersion;
            this.publishedVersion = publishedVersion;
        }

        /**
         * Dotted versions compare number by number, so "1.10" is newer than "1.9". No published
         * version is never newer.
         */
        public boolean isNewer() {
            if (publishedVersion == null) {
                return false;
            }
            // Splitting on runs of non-digits turns "1.10-beta2" into 1, 10, 2; a leading
            // non-digit yields an empty first part, read as 0.
            String[] published = publishedVersion.split("\\D+");
            String[] installed = installedVersion.split("\\D+");
            // The loop runs over the longer list and pads the shorter with zeros, so 1.2 and 1.2.0
            // are equal. Published 1.10 against installed 1.9 stops at 10 > 9 and returns true.
            for (int i = 0; i < Math.max(published.length, installed.length); i++) {
                long p = i < published.length && !published[i].isEmpty() ? Long.parseLong(published[i]) : 0;
                long c = i < installed.length && !installed[i].isEmpty() ? Long.parseLong(installed[i]) : 0;
                if (p != c) {
                    return p > c;
                }
            }
            // Every part is equal, so the published version is the same, not newer.
            return false;
        }
    }

    public static void checkNewVersion(final Context context, ThreadPool.AsyncResult<APK> onResult,
                                       ThreadPool.AsyncResult<Exception> onError, Handler handler) {
        // Only the application context is captured by the task, so the check does not hold the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        submit(new Callable<APK>() {
            @Override
            public APK call() {
                return new APK(Configuration.getApplicationVersion(),
                        new ApplicationVersionReceiver().getRemoteApplicationVersion(appContext));
            }
        }, onResult, onError, handler);
    }

    public static void checkPlaymarketAvailable(final Context context, ThreadPool.AsyncResult<Boolean> onResult,
                                                ThreadPool.AsyncResult<Exception> onError, Handler handler) {
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // A missing package throws NameNotFoundException, which becomes a false result
                    // instead of the error callback.
                    packageManager.getPackageInfo(MARKET_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        }, onResult, onError, handler);
    }

    private static <T> void submit(Callable<T> task, ThreadPool.AsyncResult<T> onResult,
                                   ThreadPool.AsyncResult<Exception> onError, Handler handler) {
        if (handler == null) {
            ThreadPool.submit(task, onResult, onError);
        } else {
            ThreadPool.submit(task, onResult, onError, handler);
        }
    }

    /**
     * The downloaded APK, named after the last part of the APK link, in the public downloads
     * folder, where the package installer can read it.
     */
    public static File getSavePath() {
        // The name is everything after the last slash; a link without a slash gives the whole link
        // as the name.
        String apkUrl = Configuration.getApkUrl();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
    }

    /**
     * Downloads the APK to getSavePath, reporting to the listener. Cancelling the future stops the
     * copy and reports nothing more.
     */
    public static Future<?> updateFromApk(final Context context, final TownsInstallingServiceListener listener) {
        final String message = context.getString(R.string.update_downloading);
        return ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Start is reported before connecting, so a failure callback always follows a
                // start.
                listener.onStartedInstalling();
                InputStream in = null;
                OutputStream out = null;
                try {
                    URLConnection connection = new URL(Configuration.getApkUrl()).openConnection();
                    connection.setReadTimeout(DOWNLOADING_TIMEOUT);
                    // The length is -1 when the server sends none; the copy still runs but reports
                    // no percentage.
                    final int size = connection.getContentLength();
                    in = connection.getInputStream();
                    File apk = getSavePath();
                    // The result of mkdirs is not checked; if the folder cannot be made,
                    // FileOutputStream throws an IOException handled below.
                    apk.getParentFile().mkdirs();
                    out = new FileOutputStream(apk);
                    boolean done = IO.copy(in, out, new CopyProgress() {
                        @Override
                        public boolean progress(int totalBytes) {
                            if (size > 0) {
                                // The percentage is the bytes copied over the total: 512000 of
                                // 2048000 bytes gives 25.
                                listener.onTownInstallingProgress(null, (int) ((float) totalBytes / size * 100), message);
                            }
                            // A false return ends the copy early, which happens once the worker
                            // thread is interrupted, as cancelling the returned future with
                            // interruption does.
                            return isContinuing();
                        }

                        @Override
                        public boolean isContinuing() {
                            return !Thread.currentThread().isInterrupted();
                        }
                    });
                    // The stream is closed before reporting completion, so the file is fully
                    // written when the listener runs.
                    out.close();
                    // Only a copy that ran to the end reports completion.
                    if (done) {
                        listener.onFinishedInstalling();
                    }
                } catch (IOException e) {
                    // Any IOException from connecting, reading or writing is reported as a
                    // download failure with no town.
                    listener.onTownFailedInstalling(null, TownManipulationFailReason.DOWNLOADING_FAIL, e);
                } finally {
                    IO.closeQuietly(in);
                    IO.closeQuietly(out);
                }
            }
        });
    }
}
