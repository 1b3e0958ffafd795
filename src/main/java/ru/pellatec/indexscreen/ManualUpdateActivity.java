/*
 * Updates the app from a downloaded package when the store is not used. It shows a bundled HTML
 * guide in the preferred language and starts ApplicationUpdateChecker.updateFromApk on request.
 * Progress and failure reach it through the TownsInstallingServiceListener callbacks, which are
 * moved to the UI thread. On finish it opens the system installer only for an archive with this
 * app's package name and the same signatures, then closes.
 */
package ru.pellatec.indexscreen;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Future;

import ru.pellatec.Actions;
import ru.pellatec.R;
import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.indexscreen.notifications.ApplicationUpdateChecker;
import ru.pellatec.towns.services.TownManipulationFailReason;
import ru.pellatec.towns.services.TownReplacementData;
import ru.pellatec.towns.services.TownsInstallingServiceListener;

public class ManualUpdateActivity extends CommonActivity implements TownsInstallingServiceListener
{
    /**
     * The %s is filled with the language part of the preference, so "ru_RU" selects
     * update_guide_ru.html and "en" stays "en".
     */
    private static final String GUIDE = "file:///android_asset/update/update_guide_%s.html";

    /**
     * Null until the first download press, and replaced on each later press. onCancelUpdate
     * cancels it with interruption allowed.
     */
    private Future<?> updatingManually;
    private TextView progressMessage;
    private ProgressBar progressBar;
    private View buttonDownload;
    private ViewGroup layoutProgress;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_update_screen);

        layoutProgress = (ViewGroup)findViewById(R.id.progress_layout);
        progressBar = (ProgressBar)findViewById(R.id.installing_progress);
        progressMessage = (TextView)findViewById(R.id.installing_message);
        buttonDownload = findViewById(R.id.button_download);

        WebView webView = (WebView)findViewById(R.id.update_guide);
        // The regex removes everything from the first underscore to the end, so "pt_BR" becomes
        // "pt". A value without an underscore is kept whole.
        String language = Actions.getPreferenceLanguage(this).replaceFirst("_.+", "");
        webView.loadUrl(String.format(GUIDE, language));
        // Progress values arrive as percentages, so the bar runs from 0 to 100.
        progressBar.setMax(100);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    public void onDownloadAndInstall(View view)
    {
        updatingManually = ApplicationUpdateChecker.updateFromApk(this, this);
    }

    public void onCancelUpdate(View view)
    {
        // The null check covers a cancel before any download. The download button and progress
        // area are reset even then.
        if (updatingManually != null)
        {
            updatingManually.cancel(true);
        }
        buttonDownload.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
    }

    @Override
    public void onTownInstallingStarted(TownDescriptor townDescriptor)
    {
    }

    @Override
    public void onTownInstalled(TownDescriptor townDescriptor)
    {
    }

    @Override
    public void onTownInstallingFinished(TownDescriptor townDescriptor)
    {
    }

    @Override
    public void onTownFailedInstalling(TownDescriptor townDescriptor, final TownManipulationFailReason failReason, Throwable error)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressMessage.setText(failReason.getReason());
            }
        });
    }

    @Override
    public boolean consumeCurrentTownReplacementRefuse(TownReplacementData townReplacementData)
    {
        // Returns false, where IndexActivity returns true and applies the replacement itself.
        return false;
    }

    @Override
    public void onStartedInstalling()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                buttonDownload.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onFinishedInstalling()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressBar.setVisibility(View.GONE);
                try
                {
                    // An archive whose package or signatures differ from this app is not offered
                    // for install. Any exception on this path leads to the same download-failure
                    // message.
                    if (!isSignedAsThisApp(String.valueOf(ApplicationUpdateChecker.getSavePath())))
                    {
                        progressMessage.setText(TownManipulationFailReason.DOWNLOADING_FAIL.getReason());
                        return;
                    }
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    // The saved path becomes a file URI with the Android package MIME type.
                    // NEW_TASK is set, and the screen finishes once the installer is launched.
                    Uri savePath = Uri.parse("file://" + ApplicationUpdateChecker.getSavePath());
                    promptInstall.setDataAndType(savePath, "application/vnd.android.package-archive");
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(promptInstall);
                    finish();
                }
                catch (Throwable e)
                {
                    progressMessage.setText(TownManipulationFailReason.DOWNLOADING_FAIL.getReason());
                }
            }
        });
    }

    /**
     * Returns false for an unreadable archive, an archive with no signatures, a different package
     * name, or a missing installed package. Otherwise Arrays.equals requires the same signatures
     * in the same order and count.
     */
    private boolean isSignedAsThisApp(String apkPath)
    {
        PackageManager packageManager = getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName))
        {
            return false;
        }
        try
        {
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public void onTownInstallingProgress(TownDescriptor townDescriptor, final int progressInPercent, final String progressMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The parameter shadows the field of the same name, so the field is reached
                // through ManualUpdateActivity.this.
                ManualUpdateActivity.this.progressMessage.setText(progressMessage);
                ManualUpdateActivity.this.progressBar.setProgress(progressInPercent);
            }
        });
    }
}
