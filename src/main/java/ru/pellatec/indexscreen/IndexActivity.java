/*
 * Runs the home screen for the chosen town and sends the user to the towns screen when no town is
 * chosen. It wires taps to the directory, map, preferences, speech search, text search and, when
 * the checked route data allows, route search. The update button starts TownsInstallingService for
 * the chosen town and binds to it, and the installing callbacks then drive updateBaseDialog
 * through the shared flags townUpdatingFinished and installingErrorOccurred. An app-version check
 * and a store-availability check run at the same time. They meet on an UpdateAvailability monitor,
 * so the update prompt appears only after both have answered.
 */
package ru.pellatec.indexscreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;

import ru.pellatec.Mobile4geo;
import ru.pellatec.PreferencesActivity;
import ru.pellatec.R;
import ru.pellatec.TagGroupActivity;
import ru.pellatec.impl.CommonMenuActivity;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.impl.search.ui.SearchActivity;
import ru.pellatec.impl.search.ui.SearchActivityTemplate;
import ru.pellatec.indexscreen.notifications.ApplicationUpdateChecker;
import ru.pellatec.indexscreen.notifications.Notification;
import ru.pellatec.indexscreen.notifications.NotificationsDisplayer;
import ru.pellatec.indexscreen.notifications.NotificationsFactory;
import ru.pellatec.indexscreen.notifications.Notificator;
import ru.pellatec.indexscreen.notifications.NotificatorListener;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.motorcarroute.CheckRouteSearchAvailableTask;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.RouteSearchActivity;
import ru.pellatec.motorcarroute.RouteTipsAdapter;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.HumanizeToolkit;
import ru.pellatec.system.SearchTextHolder;
import ru.pellatec.system.ThreadPool;
import ru.pellatec.towns.ChosenTownUpdater;
import ru.pellatec.towns.UpdatableTownsReceiver;
import ru.pellatec.towns.services.TownManipulationFailReason;
import ru.pellatec.towns.services.TownReplacementData;
import ru.pellatec.towns.services.TownsInstallingService;
import ru.pellatec.towns.services.TownsInstallingServiceListener;
import ru.pellatec.towns.ui.TownsActivity;
import ru.pellatec.view.MapView;

public class IndexActivity extends CommonMenuActivity implements NotificatorListener, CheckRouteSearchAvailableTask.Listener, TownsInstallingServiceListener, AppUpdateDialog.ResultListener {

    /**
     * Top of the scale for updateBaseDialog. Progress percentages from the installing service are
     * used as they are, and a successful finish sets the bar to this value.
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * Started in onResume with this activity as its listener and paused in onPause, so onNotified
     * is delivered only while the screen is resumed.
     */
    private final Notificator notificator = new Notificator();

    /**
     * Created by routingCheckTown. The route-search tap asks it whether the check is still
     * running, to choose between opening the route screen and showing checkProgressDialog.
     */
    private CheckRouteSearchAvailableTask checkTask;
    /**
     * Shown when route search is tapped during the check. onCheckFinished reads isShowing() as the
     * sign that the user is waiting, and opens route search only then.
     */
    private ProgressDialog checkProgressDialog;
    private View routeSearchLayout;

    private final String LANGUAGE_IS_NOT_SPECIFIED = "languageIsNotSpecified";

    private String cancelText;
    private String routeSearchCheckMessage;

    private ProgressDialog updateBaseDialog;
    private Button buttonUpdatebase;
    /**
     * Read only in onCreate. When true, the town title and towns button open the towns screen.
     * When false, index_more is hidden and those views get no listener.
     */
    public static boolean IsMultiDirectoryApp;
    /**
     * Null until the service connects and again after it disconnects. The cancel button of
     * updateBaseDialog sends CANCEL through it only when it is not null.
     */
    private Messenger installingService;
    /**
     * Replaced on each update press and released in onDestroy, so at most one connection from this
     * screen is held at a time.
     */
    private ServiceConnection bindToInstallingService;
    private final UpdatableTownsReceiver updatableTownsReceiver = new UpdatableTownsReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // The early return skips setContentView, so no views or dialogs exist. onResume checks the
        // same condition and leaves before touching them.
        if(!Configuration.isTownChosen())
        {
            TownsActivity.startBy(this);
            return;
        }

        SearchTextHolder.reset();

        setContentView(R.layout.index_view);

        checkProgressDialog = new ProgressDialog(this);

        // Not cancelable, so it closes only through its negative button. setMax(PROGRESS_MAX)
        // makes the progress values percentages.
        updateBaseDialog = new ProgressDialog(this);
        updateBaseDialog.setTitle(getString(R.string.updating));
        updateBaseDialog.setMax(PROGRESS_MAX);
        updateBaseDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateBaseDialog.setCancelable(false);
        // One button with two roles. After a successful run it acknowledges and shows the
        // town-finished notification. Otherwise it asks the bound service to cancel, and if no
        // connection exists yet the dialog simply closes.
        updateBaseDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateBaseDialog.dismiss();

                if (townUpdatingFinished) {
                    NotificationsDisplayer displayer = new NotificationsDisplayer(findViewById(android.R.id.content), findViewById(R.id.notification_layout));
                    displayer.display(NotificationsFactory.createTownFinishedUpdatingNotification(IndexActivity.this, findViewById(R.id.notification_layout)));
                } else {
                    if (installingService != null) {
                        // Carries only the CANCEL code, with both int arguments set to 0 and no
                        // reply target.
                        Message msg = Message.obtain(null, TownsInstallingService.CANCEL, 0, 0);
                        try {
                            installingService.send(msg);
                        } catch (RemoteException e) {
                            Log.e("4geo", e.getMessage());
                        }
                    }
                }
            }
        });


        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TownsActivity.startBy(IndexActivity.this);
            }
        };

        if (IsMultiDirectoryApp)
        {
            findViewById(R.id.town_title_layout).setOnClickListener(onClickListener);
            findViewById(R.id.towns_button).setOnClickListener(onClickListener);
        }
        else
        {
            findViewById(R.id.index_more).setVisibility(View.GONE);
        }

        findViewById(R.id.directory_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(IndexActivity.this, TagGroupActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.map_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(IndexActivity.this, MapActivity.class);
                // SINGLE_TOP reuses a MapActivity already on top of the stack instead of stacking
                // a second one.
                intent.setAction(MapActivity.INTENT_SHOW_LAST_POSITION);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        findViewById(R.id.preferences_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(intent);
            }
        });

        // The search box here only opens the search screen on tap, so the clear button is hidden.
        findViewById(R.id.clear_button).setVisibility(View.GONE);

        findViewById(R.id.speech_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SearchActivity.constructForSpeechRecognition(IndexActivity.this);
            }
        });

        buttonUpdatebase = ((Button)findViewById(R.id.update_base));
        buttonUpdatebase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                final Intent intent = new Intent(IndexActivity.this, TownsInstallingService.class);

                TownDescriptor townDescriptor = Configuration.getChosenTown();
                // The service takes a list, and a single-element list limits the update to the
                // chosen town.
                List<TownDescriptor> townsToUpdate = Collections.singletonList(townDescriptor);

                intent.putParcelableArrayListExtra(TownsInstallingService.TOWNS_DESCRIPTORS_BUNDLE, new ArrayList<TownDescriptor>(townsToUpdate));
                startService(intent);
                // Cleared on each run, so onFinishedInstalling reports success unless
                // onTownFailedInstalling fires during this run.
                installingErrorOccurred = false;
                // A new connection is made on each press, and the previous one is released. Until
                // it connects, installingService stays null and the dialog's negative button sends
                // nothing.
                if (bindToInstallingService != null)
                {
                    unbindService(bindToInstallingService);
                }
                bindToInstallingService = new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service)
                    {
                        installingService = new Messenger(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name)
                    {
                        installingService = null;
                    }
                };
                // Flags of 0 mean the bind does not create the service; it connects to the
                // instance started just above.
                bindService(intent, bindToInstallingService, 0);
            }
        });

        ViewGroup viewRoot = (ViewGroup) findViewById(android.R.id.content);
        IndexActivityTranslator.configure(viewRoot);

        routeSearchLayout = findViewById(R.id.route_search_layout);
        // Runs once per onCreate. The layout is visible while the check runs and is hidden by
        // onCheckFinished if routes are unavailable.
        routingCheckTown();

        routeSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkTask.isCheckInProgress()) {
                    Intent intent = new Intent(IndexActivity.this, RouteSearchActivity.class);
                    startActivity(intent);
                } else {
                    checkProgressDialog.show();
                }
            }
        });

        // Shared by the version-check callbacks, which record the answer and notify, and by
        // marketCheckCallback, which waits for that answer. The done flag lets whichever callback
        // arrives second proceed correctly.
        final UpdateAvailability updateStatus = new UpdateAvailability();
        // Receives whether the store is available, then waits for the version result. If an update
        // exists, AppUpdateDialog is shown when the store is available; its choices come back
        // through onUpdateFromPlayMarket, onUpdateManually or onCancelUpdate. Otherwise an alert
        // offers ManualUpdateActivity.
        ThreadPool.AsyncResult<Boolean> marketCheckCallback = new ThreadPool.AsyncResult<Boolean>()
        {
            @Override
            public void completeWith(final Boolean isMarketAvailable)
            {
                try
                {
                    // Wait until the new version check has reported its result
                    synchronized (updateStatus)
                    {
                        if (!updateStatus.isDone())
                        {
                            updateStatus.wait();
                        }
                    }

                    // With no newer version, nothing is shown whatever the store answered. For
                    // example, a newer version with no store leads to the alert, and OK opens
                    // ManualUpdateActivity.
                    if(updateStatus.isUpdateAvailable())
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (isMarketAvailable)
                                {
                                    AppUpdateDialog updateDialog = new AppUpdateDialog();
                                    updateDialog.setMessage(getString(R.string.update_application_available));
                                    updateDialog.show(getSupportFragmentManager(), "app_update_dialog");
                                }
                                else
                                {
                                    new AlertDialog.Builder(IndexActivity.this)
                                            .setMessage(R.string.play_market_isnt_available)
                                            .setPositiveButton(R.string.exit_dialog_ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    Intent intent = new Intent(IndexActivity.this, ManualUpdateActivity.class);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton(R.string.later, null).show();

                                }
                            }
                        });
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
        };

        ApplicationUpdateChecker.checkNewVersion(this, new ThreadPool.AsyncResult<ApplicationUpdateChecker.APK>()
        {
            @Override
            public void completeWith(ApplicationUpdateChecker.APK result)
            {
                // The flag is set before notify, so the waiter sees done set to true whether it
                // wakes now or checks later.
                updateStatus.setUpdateAvailable(result.isNewer());
                synchronized (updateStatus)
                {
                    updateStatus.notify();
                }
            }
        }, new ThreadPool.AsyncResult<Exception>()
        {
            @Override
            public void completeWith(Exception result)
            {
                // Marks the check done with no update, so nothing is shown, and wakes the waiter;
                // a waiter that comes later sees it done and does not wait.
                updateStatus.setUpdateAvailable(false);
                synchronized (updateStatus)
                {
                    updateStatus.notify();
                }
            }
        }, null);
        // The two trailing nulls are passed the same way as the last argument of checkNewVersion.
        ApplicationUpdateChecker.checkPlaymarketAvailable(this, marketCheckCallback, null, null);
    }

    /**
     * One-shot result holder. done turns true on the first setUpdateAvailable and never back, and
     * it is used as the wait and notify monitor.
     */
    private static class UpdateAvailability
    {
        private boolean isUpdateAvailable = false;
        private boolean done = false;

        public boolean isUpdateAvailable()
        {
            return isUpdateAvailable;
        }
        public void setUpdateAvailable(boolean value)
        {
            isUpdateAvailable = value;
            done = true;
        }

        public boolean isDone()
        {
            return done;
        }

    }


    /**
     * Cancelling only closes the dialog and the check keeps running. Because the dialog is no
     * longer showing, the later onCheckFinished does not open route search.
     */
    private void setupCheckProgressDialog() {
        checkProgressDialog.setTitle(R.string.please_wait);
        checkProgressDialog.setCancelable(true);
        checkProgressDialog.setMessage(routeSearchCheckMessage);
        checkProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void routingCheckTown() {
        if (!Configuration.isTownChosen()) {
            routeSearchLayout.setVisibility(View.GONE);
            return;
        }
        checkTask = new CheckRouteSearchAvailableTask();
        checkTask.addListener(this);
        // Both the motorcar and the public-transport route folders of the chosen town are passed
        // to the check.
        checkTask.execute(Configuration.getChosenTownMotorcarRouteFilesFolder(), Configuration.getChosenTownPublicTransportRouteFilesFolder());
        routeSearchLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Guards the same condition as onCreate. Everything below needs the views and dialogs that
        // onCreate sets up only when a town is chosen.
        if(!Configuration.isTownChosen())
        {
            onBackPressed();
            return;
        }
        // Paired with removeListener in onPause, so installing callbacks reach this screen only
        // while it is resumed.
        TownsInstallingService.addListener(this);

        // The update query runs on the pool, and only the visibility change goes to the UI thread.
        // On HttpException the button keeps its current visibility.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Collection<?> updateData = updatableTownsReceiver.getUpdateDataFor(Collections.singletonList(Configuration.getChosenTown()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button shows when at least one update entry exists for the
                            // chosen town.
                            setBaseUpdateAvailable(!updateData.isEmpty());
                        }
                    });
                } catch (HttpException e) {
                    Log.e("4geo", e.getMessage());
                }
            }
        });

        routeSearchCheckMessage = Mobile4geo.getAppContext().getString(R.string.route_search_avaliable_for_current_town_in_progress);
        cancelText = Mobile4geo.getAppContext().getString(R.string.cancel);
        // Runs after both strings are loaded because the dialog's message and button label use
        // them.
        setupCheckProgressDialog();
        notificator.startFor(this, this);

        SearchTextHolder.reset();

        final TextView searchEditText = (TextView)findViewById(R.id.search_box_edittext);
        // Taps open SearchActivity instead of editing. The text is cleared just below, so a search
        // from here starts with an empty query.
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view) {
                startSearchActivity();
            }
        });
        searchEditText.setText("");

        TextView textView = (TextView)findViewById(R.id.town_title);
        textView.setText(Configuration.getChosenTown().getTownName());
        textView = (TextView)findViewById(R.id.map_of_town_title);
        textView.setText(Configuration.getChosenTown().getTownName());

        localizeView();
    }

    private void startSearchActivity()
    {
        TextView searchEditText = (TextView)findViewById(R.id.search_box_edittext);
        final String searchText = searchEditText.getText().toString();
        SearchActivityTemplate template = new SearchActivityTemplate(searchText, true);

        SearchActivity.constructFrom(template, IndexActivity.this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        TownsInstallingService.removeListener(this);
        notificator.pause();
    }

    @Override
    protected void onDestroy()
    {
        // The connection stays bound while the screen is paused and is released only here.
        super.onDestroy();
        if (bindToInstallingService != null)
        {
            unbindService(bindToInstallingService);
        }
    }

    @Override
    public void onNotified(final Notification notification) {
        // Posted to the UI thread because it updates text views. It then refreshes the cached
        // strings of the helper classes and clears the route manager cache.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IndexActivityTranslator.updateTextViews(IndexActivity.this, notification);
                HumanizeToolkit.refreshStringResources();
                EndPoint.refreshStringResources();
                RouteTipsAdapter.refreshStringResources();
                MapView.getRouteManager().clearCache();
            }
        });
    }

    @Override
    public void onCheckFinished(boolean available) {
        // Available routes keep the layout visible and open route search only if the user is
        // waiting on the dialog. Unavailable routes make it INVISIBLE, which keeps its space,
        // unlike the GONE used when no town is chosen. The dialog is dismissed in both cases.
        if (available)
        {
            routeSearchLayout.setVisibility(View.VISIBLE);
            if (checkProgressDialog.isShowing())
                startActivity(new Intent(IndexActivity.this, RouteSearchActivity.class));
        } else {
            routeSearchLayout.setVisibility(View.INVISIBLE);
        }
        checkProgressDialog.dismiss();
    }

    /**
     * Set by the failure callback and reset on each update press. While it is true,
     * onFinishedInstalling leaves the dialog as it is.
     */
    private boolean installingErrorOccurred = false;

    @Override
    public void onTownInstallingStarted(TownDescriptor townDescriptor) {
    }

    @Override
    public void onTownInstalled(TownDescriptor townDescriptor) {
    }

    @Override
    public void onTownInstallingFinished(TownDescriptor townDescriptor) {
    }

    @Override
    public void onTownFailedInstalling(final TownDescriptor townDescriptor, final TownManipulationFailReason failReason, final Throwable error) {
        installingErrorOccurred = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The failure reason becomes the dialog title. townUpdatingFinished stays false,
                // so the button still sends CANCEL.
                updateBaseDialog.setTitle(failReason.getReason());
            }
        });
    }

    @Override
    public boolean consumeCurrentTownReplacementRefuse(TownReplacementData townReplacementData) {
        // Applies the replacement to the current town without asking the user, passes a non-null
        // result to onTownInstalled (empty here) and returns true in every case.
        final ChosenTownUpdater townUpdater = ChosenTownUpdater.instance();
        townUpdater.prepareUpdateOf(townReplacementData);
        final TownDescriptor updateTown = townUpdater.updateCurrentTownQuietly(IndexActivity.this);
        if(updateTown != null) {
            onTownInstalled(updateTown);
        }
        return true;
    }

    /**
     * Switches the meaning of the dialog's negative button from cancelling to acknowledging. Only
     * a finish without error sets it.
     */
    private boolean townUpdatingFinished = false;
    @Override
    public void onStartedInstalling() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is reused across runs, so progress is reset to 0 on each start, and
                // its button cancels again until this run finishes.
                updateBaseDialog.show();
                updateBaseDialog.setProgress(0);
                updateBaseDialog.setTitle(R.string.loading);
                updateBaseDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setText(R.string.cancel);
                townUpdatingFinished = false;
            }
        });
    }

    @Override
    public void onFinishedInstalling() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After an error the dialog keeps the failure title and the Cancel label, and the
                // update button stays visible so the update can be retried.
                if (!installingErrorOccurred) {
                    updateBaseDialog.setTitle(getString(R.string.update_done_major));
                    updateBaseDialog.setProgress(PROGRESS_MAX);
                    updateBaseDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setText(R.string.exit_dialog_ok);
                    buttonUpdatebase.setVisibility(View.INVISIBLE);

                    townUpdatingFinished = true;
                }
            }
        });
    }

    @Override
    public void onTownInstallingProgress(final TownDescriptor townDescriptor, final int progressInPercent, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBaseDialog.setTitle(message);
                updateBaseDialog.setProgress(progressInPercent);
            }
        });
    }

    private void setBaseUpdateAvailable(boolean updateAvailable)
    {
        // INVISIBLE rather than GONE keeps the layout from shifting when the button hides.
        buttonUpdatebase.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onUpdateFromPlayMarket(AppUpdateDialog dialog)
    {
        String packageName = getPackageName();
        try
        {
            // The store app is tried through its market: scheme first. If no app handles that
            // intent, the web page for the same package id is opened.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        return true;
    }

    @Override
    public boolean onUpdateManually(AppUpdateDialog dialog)
    {
        // ManualUpdateActivity is started from the pool after a 300 ms delay rather than directly.
        ThreadPool.executeLater(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(IndexActivity.this, ManualUpdateActivity.class);
                startActivity(intent);
            }}, 300L, TimeUnit.MILLISECONDS);
        return true;
    }

    @Override
    public boolean onCancelUpdate(AppUpdateDialog dialog)
    {
        // Declining does nothing beyond returning true.
        return true;
    }
}
