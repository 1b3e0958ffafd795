/*
 * Hosts the map screen. Each incoming intent first picks a mode switcher from a map keyed by its
 * action. processIntent then carries out that action: selecting a building, showing one or many
 * organizations, starting a route search or restoring the last viewport. The info card fragment is
 * steered by one MovementBehaviorController, and the search box, zoom, i-button, hamburger and
 * launch menu controllers all share it; they are built only once the card has been laid out. Work
 * that needs the visible screen runs at once while isCurrentlyDisplayed is true, and otherwise
 * waits in onResumeActions until the card's next layout pass.
 */
package ru.pellatec.mapactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.pellatec.Actions;
import ru.pellatec.LoadingActivity;
import ru.pellatec.Mobile4geo;
import ru.pellatec.PreferencesActivity;
import ru.pellatec.R;
import ru.pellatec.RequestPermissionsRegister;
import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.FoundRouteSelectionGenerator;
import ru.pellatec.impl.OrganizationViewData;
import ru.pellatec.impl.ViewDataAsyncTask;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Organization;
import ru.pellatec.impl.mapobjectinfocard.BehaviorControllerListener;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCardGestureDetector;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCardGestureListener;
import ru.pellatec.impl.mapobjectinfocard.MovementBehaviorController;
import ru.pellatec.impl.mapobjectinfocard.TipViewActualizer;
import ru.pellatec.impl.mapobjectinfocard.displayers.CommonTailSelectionDisplayer;
import ru.pellatec.impl.mapobjectinfocard.displayers.InfoCardSelector;
import ru.pellatec.impl.mapobjectinfocard.displayers.SelectionHeaderDisplayer;
import ru.pellatec.impl.mapobjectinfocard.displayers.SelectionTailDisplayer;
import ru.pellatec.impl.queries.OrganizationByIdQuery;
import ru.pellatec.impl.search.ui.SearchActivity;
import ru.pellatec.impl.search.ui.SearchActivityTemplate;
import ru.pellatec.indexscreen.IndexActivity;
import ru.pellatec.motorcarroute.EndPoint;
import ru.pellatec.motorcarroute.FindRouteAsyncTask;
import ru.pellatec.motorcarroute.MotorcarRoute;
import ru.pellatec.motorcarroute.RouteConditions;
import ru.pellatec.motorcarroute.RouteManager;
import ru.pellatec.motorcarroute.RouteSearchHistory;
import ru.pellatec.motorcarroute.RouteSearchHistoryItem;
import ru.pellatec.motorcarroute.RoutesSearchEndsHandler;
import ru.pellatec.motorcarroute.SpecifyEndPointFragment;
import ru.pellatec.motorcarroute.Tip;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.route.MapActivityFindRouteEndHandler;
import ru.pellatec.route.Route;
import ru.pellatec.system.ActionsQueue;
import ru.pellatec.system.SoftKeyboardManager;
import ru.pellatec.system.Timer;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.CompassManager;
import ru.pellatec.view.LocationManager;
import ru.pellatec.view.MapSelection;
import ru.pellatec.view.MapView;
import ru.pellatec.view.OrientationManager;
import ru.pellatec.view.following.UserLocationFollowerListener;
import ru.pellatec.view.impl.pins.Pin;
import ru.pellatec.view.impl.render.BitmapFactory;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.selection.SelectionDetectorListener;
import ru.pellatec.view.impl.selection.SelectionHighlighter;
import ru.pellatec.view.impl.selection.SelectionState;
import ru.pellatec.view.impl.selection.SelectionStatePhotosEditor;
import ru.pellatec.view.marker.MapMarker;
import ru.pellatec.view.viewport.ViewPort;

/**
 * Besides being the activity, the class listens for user-location following, selection detection,
 * card movement and transport-type radio changes. It also registers permission-result callbacks
 * and manipulates the controls. Most map state it works on is reached statically through MapView
 * and is shared with other screens.
 */
public class MapActivity extends CommonActivity implements UserLocationFollowerListener,
		SelectionDetectorListener, BehaviorControllerListener, RequestPermissionsRegister,
		MapControlsManipulator, RadioGroup.OnCheckedChangeListener {

	/**
	 * SharedPreferences key, in the preferences file named after this class, holding the count of
	 * created and not yet destroyed instances. onCreate adds one (starting from 0) and onDestroy
	 * subtracts one (starting from 1).
	 */
	public static final String MAP_ACTIVITY_INSTANCE_COUNTER = "MapActivityInstanceCounter";

	/**
	 * Used only from openOrganization in this class. The organization id travels as a long extra
	 * under the CommonActivity ID key.
	 */
	private static final String INTENT_ORGANIZATION_BY_ID = "ru.pellatec.OrganizationActivity.SHOW_ORGANIZATION_BY_ID";

	public static final String INTENT_ORGANIZATION = "ru.pellatec.OrganizationActivity.SHOW_ORGANIZATION";

	public static final String INTENT_SHOW_ALL_ORGANIZATIONS = "ru.pellatec.OrganizationActivity.SHOW_ALL_ORGANIZATIONS";
	/**
	 * Raw pixel value passed straight to setMargins as the zoom-in button's top margin in
	 * landscape; no density scaling is applied.
	 */
	private static final int CONTROLS_TOP_MARGIN = 140;

	/*
	 * Intents' names for MapActivity, which it accepts for switching modes.
	 */
	public static final String INTENT_SEARCH_RESULTS_ON_MAP =
			"ru.pellatec.mapactivity.MapActivity.INTENT_SEARCH_RESULTS_ON_MAP";
	public static final String INTENT_SELECT_GEOOBJECT =
			"ru.pellatec.mapactivity.MapActivity.INTENT_SELECT_GEOOBJECT";
	public static final String INTENT_SHOW_LAST_POSITION =
			"ru.pellatec.mapactivity.MapActivity.INTENT_SHOW_LAST_POSITION";
	public static final String INTENT_SELECT_ACTIVE_ROUTE =
			"ru.pellatec.mapactivity.MapActivity.INTENT_SELECT_ACTIVE_ROUTE";
	public static final String INTENT_PICK_LOCATION =
			"ru.pellatec.mapactivity.MapActivity.INTENT_PICK_LOCATION";
	public static final String INTENT_ROUTE_OVERVIEW =
			"ru.pellatec.mapactivity.MapActivity.INTENT_ROUTE_OVERVIEW";
	public static final String INTENT_NAVIGATOR =
			"ru.pellatec.mapactivity.MapActivity.INTENT_NAVIGATOR";

	/**
	 * Long extra read by the SHOW_ALL_ORGANIZATIONS branch of processIntent; -1 is used when it is
	 * absent.
	 */
	public static final String BUNDLE_BUILDING_ID = "ru.pellatec.mapactivity.MapActivity.BUILDING_ID";
	/**
	 * String extra copied into the search box by processIntent; an intent without it empties the
	 * box.
	 */
	public static final String BUNDLE_SEARCH_BOX_TEXT = "ru.pellatec.mapactivity.MapActivity.SEARCH_BOX_TEXT";

	/**
	 * Boolean extra key. When it is true in an incoming intent, processIntent repeats the route
	 * search with the current route conditions before anything else.
	 */
	public static String REFIND_ROUTES = "refindRoutes";
	/**
	 * Static, so other code can ask through isCurrentlyDisplayed(); it is true between onResume
	 * and onPause. Selection and card work checks it to decide between running now and queuing in
	 * onResumeActions.
	 */
	private static boolean isCurrentlyDisplayed = false;

	/**
	 * Refreshed on every onResume and handed out by getManager; null until the first instance has
	 * resumed.
	 */
	private static FragmentManager fragmentManager;

	private MapObjectInfoCard infoCard;

	private MovementBehaviorController infoCardBehaviorController;
	private MapObjectInfoCardFollower infoCardFollower;
	private MapObjectInfoCardGestureListener infoCardGestureListener;
	private GestureDetector infoCardGestureDetector;
	/**
	 * Created on the first layout pass together with the gesture detector and set on the frame
	 * layout, so it is null before then.
	 */
	private MapActivityFrameLayoutOnTouchListener frameTouchListener;
	private View frameLayout;

	private SearchBoxBehaviorController searchBoxController;
	private IButtonBehaviorController iButtonController;
	private ZoomButtonsBehaviorController zoomButtonsController;

	/**
	 * Deferred work, drained by runActions inside the info card's global layout listener. It is
	 * filled whenever the screen is not displayed, or when the card controller does not exist yet.
	 */
	private final ActionsQueue onResumeActions = new ActionsQueue();

	/**
	 * Informs about state of the controls
	 */
	private final MapControlsState controlsState = new MapControlsState(this);

	/**
	 * Single background thread, so photo edits of selections run one at a time off the UI thread;
	 * it is shut down in onDestroy.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Id of the loaded town, -1 until the activity is first resumed
	 */
	private long loadedTownId = -1;

	/**
	 * Shared by showAllOrganizationsAtAddress and updateCardForSelection; its edit calls always
	 * run on the executor thread.
	 */
	private final SelectionStatePhotosEditor selectionStatePhotoEditor =
			new SelectionStatePhotosEditor();

	private CompassManager compassManager;
	private OrientationManager orientationManager;
	private TipViewActualizer tipViewActualizer;

	private LocationManager locationManager;

	/**
	 * One reusable toast. showToastWith only swaps its text, so a new following message replaces
	 * the shown one instead of queuing behind it.
	 */
	private Toast toast;

	// Whether the viewport position is memorized in onStop;
	// cleared when another town is being loaded
	private boolean shouldSaveViewPort = true;

	private OrganizationViewData organizationViewData;

	/**
	 * Recreated in both initialize and onResume, so each resume gets a fresh dialog bound to this
	 * activity.
	 */
	private ProgressDialog findRouteProgressDialog;

	private FindRouteAsyncTask findRouteAsyncTask;

	/**
	 * Switcher of the current mode. It stays null until the first layout pass or onNewIntent picks
	 * one, and onResume re-applies it with an empty intent.
	 */
	private MapActivityModeSwitcher modeSwitcher;
	/**
	 * Each registered callback receives every permission result. Registrations are not
	 * deduplicated, so a callback registered twice is called twice.
	 */
	private List<ActivityCompat.OnRequestPermissionsResultCallback> permissionsResultListeners =
			new ArrayList<>();
	/**
	 * Keyed by intent action. HashMap accepts the null key, which catches intents that carry no
	 * action.
	 */
	private Map<String, MapActivityModeSwitcher> actionToSwitcherMap = new HashMap<>();

	/**
	 * The switchers are filled in the constructor because each one takes this activity. One GIS
	 * switcher instance serves several actions and the no-action case. ROUTE_OVERVIEW and
	 * RUN_FIND_ROUTE_ASYNC_TASK get two distinct RouteOverviewSwitcher instances.
	 * SELECT_ACTIVE_ROUTE, PICK_LOCATION and NAVIGATOR each get their own switcher.
	 */
	public MapActivity() {
		GISSwitcher switcher = new GISSwitcher(this);
		actionToSwitcherMap.put(INTENT_SEARCH_RESULTS_ON_MAP, switcher);
		actionToSwitcherMap.put(INTENT_SELECT_GEOOBJECT, switcher);
		actionToSwitcherMap.put(INTENT_SHOW_LAST_POSITION, switcher);
		actionToSwitcherMap.put(INTENT_SELECT_ACTIVE_ROUTE, new RouteSwitcher(this));
		actionToSwitcherMap.put(INTENT_ORGANIZATION_BY_ID, switcher);
		actionToSwitcherMap.put(INTENT_ORGANIZATION, switcher);
		actionToSwitcherMap.put(INTENT_SHOW_ALL_ORGANIZATIONS, switcher);
		actionToSwitcherMap.put(Intent.ACTION_VIEW, switcher);
		actionToSwitcherMap.put(null, switcher);
		actionToSwitcherMap.put(INTENT_PICK_LOCATION, new PickLocationSwitcher(this));
		actionToSwitcherMap.put(INTENT_ROUTE_OVERVIEW, new RouteOverviewSwitcher(this));
		actionToSwitcherMap.put(INTENT_NAVIGATOR, new NavigatorSwitcher(this));
		actionToSwitcherMap.put(Actions.RUN_FIND_ROUTE_ASYNC_TASK, new RouteOverviewSwitcher(this));
	}

	/**
	 * Static access to the fragment manager of the most recently resumed instance.
	 */
	public static FragmentManager getManager() {
		return fragmentManager;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		/*
		 * After the orientation changes, view components have to be re-measured.
		 * Until they are measured, their coordinates are undefined, so the
		 * controls and the info card are rearranged in a GlobalLayoutListener.
		 */
		super.onConfigurationChanged(newConfig);
		findViewById(android.R.id.content).getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						View controlPanel = findViewById(R.id.control_panel);
						FrameLayout.LayoutParams layoutParams =
								(FrameLayout.LayoutParams) controlPanel.getLayoutParams();

						View zoomInButton = controlPanel.findViewById(R.id.zoom_in_button);
						// Fresh params are built on each pass, so a landscape top margin never
						// carries over into portrait.
						LinearLayout.LayoutParams zoomInLayoutParams =
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);

						// Landscape pins the panel to the top right and pushes the zoom-in button
						// down by CONTROLS_TOP_MARGIN; portrait centers the panel vertically with
						// no margin. Any other orientation value keeps the panel's old gravity,
						// yet the zoom-in button still gets new params with zero margins.
						switch (newConfig.orientation) {
							case Configuration.ORIENTATION_LANDSCAPE:
								layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
								zoomInLayoutParams.setMargins(0, CONTROLS_TOP_MARGIN, 0, 0); // (left, top, right, bottom)
								break;
							case Configuration.ORIENTATION_PORTRAIT:
								layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
								zoomInLayoutParams.setMargins(0, 0, 0, 0); // (left, top, right, bottom)
								break;
						}

						controlPanel.setLayoutParams(layoutParams);
						zoomInButton.setLayoutParams(zoomInLayoutParams);

						// Re-expanding to the card's current expansion without animation places
						// the card again for the new screen size. This is skipped before the first
						// layout pass has created the controller.
						if (infoCardBehaviorController != null)
							infoCardBehaviorController.expandCardTo(
									infoCardBehaviorController.getExpansion(), false);
						// One-shot: the listener removes itself, so later layout passes do not
						// rearrange the controls again.
						findViewById(android.R.id.content).getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs the same setup as onCreate again: new compass, orientation and location managers,
		// re-registered listeners and a new layout hook on the card.
		initialize();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Sensor and location updates are paused whenever the screen stops being visible.
		compassManager.pause();
		locationManager.pause();

		// Skipped after onResume has started reloading another town, so that town switch does not
		// record this screen's viewport.
		if (shouldSaveViewPort) ViewPortPositionsHistory.memorizeViewPortPosition();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each controller is null if the card was never laid out, hence the checks.
		if (searchBoxController != null)
			searchBoxController.onDestroy();
		if (iButtonController != null)
			iButtonController.onDestroy();
		if (zoomButtonsController != null)
			zoomButtonsController.onDestroy();
		infoCard = null;
		if (infoCardBehaviorController != null)
			infoCardBehaviorController.removeListener(infoCardFollower);
		infoCardBehaviorController = null;
		infoCardGestureListener = null;
		infoCardGestureDetector = null;
		searchBoxController = null;
		iButtonController = null;
		zoomButtonsController = null;
		// MapView's notifiers are static and outlive this activity, so this instance removes
		// itself and its tip actualizer from them here.
		MapView.getSelectionDetectingNotificator().removeListener(this);
		infoCardFollower = null;
		MapView.getUserLocationFollower().removeListener(tipViewActualizer);
		MapView.getUserLocationFollower().removeListener(this);

		// Mirrors the increment in onCreate. The default of 1 makes a missing value end at 0
		// rather than -1.
		SharedPreferences prefs = getSharedPreferences(MapActivity.class.getName(), MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(MAP_ACTIVITY_INSTANCE_COUNTER,
				prefs.getInt(MAP_ACTIVITY_INSTANCE_COUNTER, 1) - 1);
		edit.apply();

		// Stops accepting new photo edits; tasks already submitted still run to completion.
		executor.shutdown();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stored statically on each resume, so getManager serves the manager of the screen now in
		// front.
		fragmentManager = getSupportFragmentManager();
		MapActivity.isCurrentlyDisplayed = true;
		( (TextView) findViewById(R.id.search_box_edittext) ).setFocusableInTouchMode(false);

		// Reattaches the layout hook. On the next layout pass the existing controller is rebound
		// to the card and the queued actions run.
		reinitializeGeoobjectInfoCard();
		// onPause stopped listening, and a resume without a stop may see no layout pass.
		if (infoCardBehaviorController != null) infoCardBehaviorController.addListener(this);

		// The title and message match initialize; the dialog is created here but not shown.
		findRouteProgressDialog = new ProgressDialog(this);
		findRouteProgressDialog.setTitle(getString(R.string.please_wait));
		findRouteProgressDialog.setMessage(getString(R.string.searched_route));

		// controlsState is told about the resume here and torn down in onPause, keeping the two
		// calls paired.
		controlsState.actionResumed();

		// Re-applies the current mode with an empty intent, so the switcher sees no action and no
		// extras.
		if (modeSwitcher != null) modeSwitcher.switchMode(new Intent());

		// Town check. On the first resume loadedTownId adopts the configured last town. On a later
		// resume, a different configured town means another town was loaded in the meantime. This
		// instance's own town is then loaded again, and if loadTown reports success the loading
		// screen starts and this activity finishes without saving its viewport. Example:
		// loadedTownId 5 and last loaded 7 lead to loadTown(this, 5).
		long lastLoadedTownId = ru.pellatec.system.Configuration.getLastLoadedTownId();
		if (loadedTownId < 0) loadedTownId = lastLoadedTownId;
		else {
			if (loadedTownId != lastLoadedTownId) // town changed
			{
				if (ru.pellatec.system.Configuration.loadTown(MapActivity.this, loadedTownId)) {
					shouldSaveViewPort = false;
					Intent intent = new Intent("ru.pellatec.LoadingActivity.LOADING");
					intent.setClass(MapActivity.this, LoadingActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here so selection callbacks that arrive while paused are queued in
		// onResumeActions instead of touching the card.
		MapActivity.isCurrentlyDisplayed = false;
		// Card movement events stop reaching this activity while paused; onResume adds it back.
		if (infoCardBehaviorController != null)
			infoCardBehaviorController.removeListener(this);

		controlsState.tearDown();
	}

	/**
	 * Applies an intent after the mode switch. It clears the highlight, optionally re-runs the
	 * route search, binds the organization detail fragment nested in the card fragment, sets the
	 * search box text, then dispatches on the action.
	 */
	private void processIntent(Intent intent) {
		removeSelection();

		Bundle extras = intent.getExtras();
		if (extras != null && extras.getBoolean(REFIND_ROUTES)) {
			refindRoutes();
		}

		FragmentManager manager = getSupportFragmentManager();
		// The detail view lives in the card fragment's child manager. The card fragment is
		// dereferenced here, so it must exist already, which setContentView provides.
		Fragment cardFragment = manager.findFragmentById(R.id.info_card_fragment);
		FragmentManager childManager = cardFragment.getChildFragmentManager();
		organizationViewData =
				(OrganizationViewData) childManager
				.findFragmentById(R.id.organization_detailed_info);

		// The same id is set in both branches, so an intent without text also wipes text left by
		// an earlier intent.
		if (intent.hasExtra(BUNDLE_SEARCH_BOX_TEXT))
			( (TextView) findViewById(R.id.search_box_edittext) ).setText(intent.getExtras()
					.getString(BUNDLE_SEARCH_BOX_TEXT));
		else ( (TextView) findViewById(R.id.search_box_edittext) ).setText("");

		// Actions with no branch here, such as a missing action or NAVIGATOR, stop after the
		// common steps above. INTENT_ORGANIZATION_BY_ID reads a long extra (0 when absent) and
		// converts it to a string for the database lookup. SHOW_ALL_ORGANIZATIONS passes -1 when
		// no building id was given.
		String action = intent.getAction();
		if (INTENT_SEARCH_RESULTS_ON_MAP.equals(action)) viewOrganizationsOnMap();
		else if (INTENT_SHOW_LAST_POSITION.equals(action)) moveViewPortToLastPosition();
		else if (INTENT_SELECT_GEOOBJECT.equals(action)) {
			// The building id arrives as a String extra (see selectGeoobject), and Long.parseLong
			// throws NumberFormatException on a non-numeric value. Following is cancelled before
			// the building is selected.
			if (intent.hasExtra("ru.pellatec.impl.CommonActivity.ID")) {
				MapView.getUserLocationFollower().cancelFollowMode();
				long buildingId = Long.parseLong(intent.getStringExtra("ru.pellatec.impl.CommonActivity.ID"));
				MapView.getGeoobjectSelector().selectGeoobject(buildingId, this);
			}
		}
		else if (INTENT_PICK_LOCATION.equals(action)) moveViewPortToLastPosition();
		else if (INTENT_ROUTE_OVERVIEW.equals(action)) moveViewPortToLastPosition();
		else if (INTENT_SELECT_ACTIVE_ROUTE.equals(action)) moveViewPortToLastPosition();
		else if (Intent.ACTION_VIEW.equals(action)) viewOrganization(intent.getDataString());
		else if (INTENT_ORGANIZATION.equals(action)) viewOrganization((Organization) intent
				.getParcelableExtra("ru.pellatec.impl.database.COMMON_ORGANIZATION"));
		else if (INTENT_ORGANIZATION_BY_ID.equals(action)) viewOrganization(Long.toString(intent
				.getLongExtra("ru.pellatec.impl.CommonActivity.ID", 0)));
		else if (INTENT_SHOW_ALL_ORGANIZATIONS.equals(action)) showAllOrganizationsAtAddress(intent
				.getLongExtra(BUNDLE_BUILDING_ID, -1));
		else if (Actions.RUN_FIND_ROUTE_ASYNC_TASK.equals(action)) searchRoute();
	}

	/**
	 * Runs a route search with the shared conditions held by the route manager. For public
	 * transport, the start, finish, current time and chosen town are first added to the search
	 * history. The end of the task is reported to a MapActivityFindRouteEndHandler.
	 */
	public void searchRoute() {
		RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
		if (conditions.getTransportType() == RouteConditions.TransportType.PUBLIC)
			RouteSearchHistory
					.addHistoryItem(new RouteSearchHistoryItem(conditions.getStart(), conditions
							.getFinish(), System.currentTimeMillis(), 0, ru.pellatec.system.Configuration
							.getChosenTown().getTownId()));
		findRouteAsyncTask =
				new FindRouteAsyncTask(MapActivity.this, new MapActivityFindRouteEndHandler(this));
		findRouteAsyncTask.execute(conditions);
	}

	/**
	 * Shows the launch menu in the card at minimum expansion, hides the marker and removes the
	 * highlight. The final invalidate redraws the map without them.
	 */
	private void showQuickMenu() {
		infoCard.displayLaunchMenu();
		infoCardBehaviorController.getExpander().expandTo(MovementBehaviorController.Expansion.MINIMUM,
				true);

		MapView.getMarker().hide();
		SelectionHighlighter.unhighlight();

		RenderControl.invalidate();
	}

	/**
	 * Same search as searchRoute, but without a history entry; only the REFIND_ROUTES extra
	 * triggers it.
	 */
	private void refindRoutes() {
		RouteConditions conditions = MapView.getRouteManager().getRouteConditions();
		findRouteAsyncTask =
				new FindRouteAsyncTask(MapActivity.this, new MapActivityFindRouteEndHandler(this));
		findRouteAsyncTask.execute(conditions);
	}

	/**
	 * The marker is hidden before the stored viewport is restored.
	 */
	private void viewOrganizationsOnMap() {
		MapView.getMarker().hide();

		moveViewPortToLastPosition();
	}

	/**
	 * Restores height and center from ViewPortPositionsHistory. When no stored position exists, an
	 * action is queued for the next layout pass. That action starts follow-with-scaling and
	 * cancels it after SCALING_DURATION (5000 ms).
	 */
	private void moveViewPortToLastPosition() {
		ViewPortPosition viewPortPosition = ViewPortPositionsHistory.getViewPortPosition();
		MapView.getViewPort().setHeight(viewPortPosition.getHeight());
		MapView.getViewPort().moveTo(viewPortPosition.getX(), viewPortPosition.getY());

		if (!ViewPortPositionsHistory.isLastPositionExists()) {
			onResumeActions.addAction(new Runnable() {
				final static long SCALING_DURATION = 5000;

				@Override
				public void run() {
					MapView.getUserLocationFollower().followMeWithScaling();
					// The cancel is posted with runOnUiThread, so it reaches the follower and the
					// renderer on the UI thread whatever thread the timer uses.
					Timer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MapView.getUserLocationFollower().cancelFollowMode();
									RenderControl.invalidate();
								}
							});
						}
					}, SCALING_DURATION);
				}
			});
		}
	}

	/**
	 * The mode is switched before processIntent, so the action's work runs in the new mode;
	 * controlsState is woken last with the same intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		switchRequestedMode(intent);
		processIntent(intent);
		controlsState.wakeUp(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		executor = Executors.newSingleThreadExecutor();
		// The layout must be set before initialize, which looks up views by id.
		setContentView(R.layout.mapview);
		initialize();

		// Counts live instances; mapInstancesCount reads the value back.
		SharedPreferences prefs = getSharedPreferences(MapActivity.class.getName(), MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(MAP_ACTIVITY_INSTANCE_COUNTER, prefs.getInt(MAP_ACTIVITY_INSTANCE_COUNTER, 0) +
				1);
		edit.apply();

		// The launching intent goes through the same processing as later ones from onNewIntent.
		// Its mode switch happens on the first layout pass instead, because modeSwitcher is still
		// null at this point.
		processIntent(getIntent());
		controlsState.wakeUp(getIntent());
	}

	/**
	 * Shared setup for onCreate and onRestart. Since it can run more than once per instance,
	 * listeners are removed before they are added again.
	 */
	private void initialize() {
		findRouteProgressDialog = new ProgressDialog(this);
		findRouteProgressDialog.setTitle(getString(R.string.please_wait));
		findRouteProgressDialog.setMessage(getString(R.string.searched_route));

		SoftKeyboardManager.hide(this);
		MapState.registerActivity(this);

		orientationManager = new OrientationManager(this);
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		compassManager = new CompassManager(this, sensorManager, orientationManager);
		compassManager.loadPreference();

		locationManager = new LocationManager(this, Mobile4geo.getLocationService());

		/*-----------------------------------------------------------------------
		 * If selected in preference, application will not sleep
		 -----------------------------------------------------------------------*/

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Preference "no_fadeoff", default false; when true, the window keeps the screen on while
		// this activity is shown.
		boolean noFadeoff = settings.getBoolean("no_fadeoff", false);
		if (noFadeoff) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/*-----------------------------------------------------------------------
		 * Initialize main attributes
		 -----------------------------------------------------------------------*/

		initializeSpeechButton();
		initializeGeoobjectInfoCard();

		// Created once with empty text; showToastWith only changes its text afterwards.
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		// Every selection listener is dropped, including listeners registered by other components,
		// and the map's own listen again at once, so that processIntent's selection reaches them.
		MapView.getSelectionDetectingNotificator().removeAllListeners();
		GISSwitcher.registerSelectionListeners(this);

		// Removing before adding keeps one registration per listener across onRestart. The
		// previous tipViewActualizer is removed before its replacement is added.
		MapView.getUserLocationFollower().removeListener(tipViewActualizer);
		MapView.getUserLocationFollower().removeListener(this);
		// The old i-button controller is destroyed now; the next layout pass creates a new one.
		if (iButtonController != null) iButtonController.onDestroy();
		tipViewActualizer = new TipViewActualizer(findViewById(R.id.route_tip_panel));
		MapView.getUserLocationFollower().addListener(tipViewActualizer);
		MapView.getUserLocationFollower().addListener(this);
	}

	/**
	 * Runs the given initializer and the queued resume actions once the info card view
	 * has been laid out, and keeps the bottom menu panel at its place on the screen.
	 */
	private void initializeGeoobjectInfoCard(Runnable initializer) {
		// The card fragment is looked up again on each call, so infoCard follows a recreated
		// fragment.
		FragmentManager manager = getSupportFragmentManager();
		infoCard = (MapObjectInfoCard) manager.findFragmentById(R.id.info_card_fragment);
		ViewTreeObserver layoutTreeObserver = infoCard.getView().getViewTreeObserver();
		// If the observer is not alive nothing is registered, and neither the initializer nor the
		// queued actions run for this call.
		if (layoutTreeObserver.isAlive()) {
			layoutTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					initializer.run();
					// Queued actions run after the initializer, so they can rely on the card
					// controller it sets up.
					onResumeActions.runActions();

					// The observer is fetched again because the one captured when registering may
					// no longer be alive.
					ViewTreeObserver currentObserver = infoCard.getView().getViewTreeObserver();
					if (currentObserver.isAlive()) currentObserver.removeGlobalOnLayoutListener(this);
					else Log.e("4geo",
							"For some reason layoutTreeObserver in MapActivity is not alive! Fields will be reinitialized!");
				}
			});
		}

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final View menuPanel = findViewById(R.id.bottom_menu_panel);
		menuPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			final static int ELEVATION = 40;

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Centers the bottom menu at 0.67 of the screen height minus ELEVATION pixels,
				// keeping the panel's own height. Example: heightPixels 1920 and a 200 px panel
				// give center 1286.4 − 40 = 1246.4, so bottom 1346 and top 1146 after truncation.
				// Each call adds another such listener, and all of them set the same bounds.
				float menuOnScreenCenter = metrics.heightPixels * 0.66999996f - ELEVATION;
				float menuHeight = ( bottom - top ) / 2f;
				menuPanel.setBottom((int) (menuOnScreenCenter + menuHeight));
				menuPanel.setTop((int) (menuOnScreenCenter - menuHeight));
			}
		});
	}

	private void initializeSpeechButton() {
		findViewById(R.id.speech_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens search in speech recognition mode from this activity.
				SearchActivity.constructForSpeechRecognition(MapActivity.this);
			}
		});
	}

	public MapActivityFrameLayoutOnTouchListener getFrameTouchListener() {
		return frameTouchListener;
	}

	/**
	 * First-time card setup, run on the card's first layout pass. It builds the movement
	 * controller (decelerating with factor 2.5, the interpolator shared with the search box), the
	 * card follower, and the touch path from the frame layout through the gesture detector to the
	 * controller. The search box, i-button, zoom, hamburger and launch menu controllers are then
	 * all driven by that one controller.
	 */
	private void initializeGeoobjectInfoCard() {
		initializeGeoobjectInfoCard(new Runnable() {
			@Override
			public void run() {
				DecelerateInterpolator interpolator = new DecelerateInterpolator(2.5f);
				infoCardBehaviorController = new MovementBehaviorController(infoCard, interpolator);
				infoCardBehaviorController.addListener(MapActivity.this);

				infoCardFollower =
						new MapObjectInfoCardFollower(infoCard, MapView.getViewPort());
				infoCardBehaviorController.addListener(infoCardFollower);

				{
					infoCardGestureListener =
							new MapObjectInfoCardGestureListener(infoCardBehaviorController);

					infoCardGestureDetector =
							new MapObjectInfoCardGestureDetector(infoCardGestureListener);

					frameTouchListener = new MapActivityFrameLayoutOnTouchListener(
							infoCardGestureDetector, MapActivity.this);

					frameLayout = findViewById(R.id.frameLayout);
					frameLayout.setOnTouchListener(frameTouchListener);
				}

				searchBoxController =
						new SearchBoxBehaviorController((ViewGroup) findViewById(R.id.search_box_in_map_view),
								(EditText) findViewById(R.id.search_box_edittext),
								infoCardBehaviorController, interpolator);

				iButtonController =
						new IButtonBehaviorController((ImageButton) findViewById(R.id.i_button),
								infoCardBehaviorController, MapView.getUserLocationFollower());

				zoomButtonsController =
						new ZoomButtonsBehaviorController(findViewById(R.id.zoom_in_button),
								findViewById(R.id.zoom_out_button), infoCardBehaviorController,
								MapView.getUserLocationFollower());

				// Not kept in fields, so onDestroy has nothing to call on these two controllers.
				new HamburgerBehaviorController(findViewById(R.id.hamburger), MapActivity.this,
						infoCardBehaviorController);
				new LaunchMenuBehaviorController(findViewById(R.id.launch_menu),
						infoCardBehaviorController, infoCard, controlsState);

				// Only a layout pass that finds no mode yet applies the launching intent's mode.
				// For SELECT_ACTIVE_ROUTE, the route manager's active route is also selected.
				Intent intent = getIntent();
				if (modeSwitcher == null) {
					switchRequestedMode(intent);
					if (INTENT_SELECT_ACTIVE_ROUTE.equals(intent.getAction())) {
						Route last = MapView.getRouteManager().getActiveRoute();
						selectRoute(last);
					}
				}
			}
		});
	}

	/**
	 * Every action that reaches here must be a key of actionToSwitcherMap (no action maps to the
	 * GIS switcher). An unmapped action gives a null switcher, and switchMode dereferences it.
	 */
	private void switchRequestedMode(Intent intent) {
		String action = intent.getAction();
		MapActivityModeSwitcher switcher = actionToSwitcherMap.get(action);
		switchMode(switcher, intent);
	}

	/**
	 * Stores the switcher before applying it, so onResume later re-applies the same one.
	 */
	public void switchMode(MapActivityModeSwitcher switcher, Intent intent) {
		modeSwitcher = switcher;
		switcher.switchMode(intent);
	}

	/**
	 * Resume-time variant. The controller made on the first layout pass is rebound to the current
	 * card and starts listening again; the runnable dereferences it, so it assumes that controller
	 * exists.
	 */
	private void reinitializeGeoobjectInfoCard() {
		initializeGeoobjectInfoCard(new Runnable() {
			@Override
			public void run() {
				// recover controller situation
				infoCardBehaviorController.resetInfoCard(infoCard);
				infoCardBehaviorController.addListener(MapActivity.this);
			}
		});
	}

	/**
	 * Opens the search screen prefilled with the box's current text.
	 */
	public void startSearchActivity(EditText editText) {
		String currentSearchBoxText = editText.getText().toString();
		SearchActivity.constructFrom(new SearchActivityTemplate(currentSearchBoxText, true), this);
	}

	/*-------------------------------------------------------------------
	 * Menu
	 -------------------------------------------------------------------*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case R.id.menu_compass:
				// The compass is enabled and its preference saved as on while the regular bitmap
				// factory serves an unturned view; otherwise it is disabled and saved as off.
				if (BitmapFactory.instance.isRegularFactory()) {
					compassManager.enable();
					compassManager.updatePreference(true);
				} else {
					compassManager.disable();
					compassManager.updatePreference(false);
				}
				return true;

			// Settings open with the PreferencesActivity.SHOW action.
			case R.id.menu_options:
				Intent settingsActivity = new Intent(getApplicationContext(), PreferencesActivity.class);
				settingsActivity.setAction(PreferencesActivity.SHOW);
				startActivity(settingsActivity);
				return true;

			case R.id.fullextent:
				MapView.getViewPort().fullExtent();
				return true;

			case R.id.search:
				View searchBox = findViewById(R.id.search_box_edittext);
				startSearchActivity((EditText) searchBox);
				return true;

			// Sends the whole task to the background rather than finishing this activity.
			case R.id.close:
				moveTaskToBack(true);
				return true;

			case R.id.rubric:
				startActivity(new Intent(getApplicationContext(), IndexActivity.class));
				return true;

			case R.id.my_location:
				MapView.getUserLocationFollower().followMe();
				return true;

		}
		// Unhandled items return false, so the platform's default menu handling applies.
		return false;
	}

	public CompassManager getCompassManager() {
		return compassManager;
	}

	public OrientationManager getOrientationManager() {
		return orientationManager;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public MovementBehaviorController getMapObjectMovementBehaviorController() {
		return infoCardBehaviorController;
	}

	/**
	 * Selects in current instance of MapActivity if it exists or constructs new one object with
	 * building id and search box text
	 * from parameters.
	 */
	public static void selectGeoobject(Activity activity, String buildingId, String searchBoxText) {
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward and delivers the
		// intent to its onNewIntent. The id is stored as a String extra, which processIntent
		// parses as a long.
		Intent intent = new Intent(activity, MapActivity.class);
		intent.setAction(INTENT_SELECT_GEOOBJECT);
		intent.putExtra("ru.pellatec.impl.CommonActivity.ID", buildingId);
		intent.putExtra(BUNDLE_SEARCH_BOX_TEXT, searchBoxText);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}

	/**
	 * The card lists the organizations of the tapped pin's group.
	 */
	public void pinSelected(final SelectionState selectionState) {
		// Ids are collected now, while the tapped pin is still the selected one. The card itself
		// is filled at once or on resume.
		final List<Long> organizationIds = new ArrayList<>();
		for (Pin pin : MapView.getMarker().getSelectedPin().getPinsGroup().getPins())
			organizationIds.add(pin.getOrganizationId());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (infoCard != null) {
					controlsState.updateSelectionHistoryBy(selectionState);
					infoCard.setSelection(selectionState);
					viewOrganizations(organizationIds);
				}
			}
		};
		if (isCurrentlyDisplayed) runnable.run();
		else onResumeActions.addAction(runnable);
	}

	/**
	 * A selected pin takes precedence and lists its group. Otherwise, a selection with geometries,
	 * or whose map selection carries a Route, is shown at minimum expansion and highlighted.
	 * Anything else clears the highlight and contracts the card. The method always returns true.
	 */
	@Override
	public boolean onSelectionDetected(final SelectionState selectionState, Context context) {
		if (MapView.getMarker().isPinSelected()) {
			pinSelected(selectionState);
			return true;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				MapSelection selection = selectionState.getMapSelection();
				if (selectionState.areGeometriesSet() || selection != null &&
						selection.getExtra() instanceof Route) {
					if (infoCard != null) {
						controlsState.updateSelectionHistoryBy(selectionState);
						infoCard.displaySelection(selectionState);
						infoCardBehaviorController.expandCardTo(MovementBehaviorController.Expansion.MINIMUM, true);
						SelectionHighlighter.highlight(selectionState);
					}
				} else {
					removeSelection();
					infoCardBehaviorController.expandCardTo(MovementBehaviorController.Expansion.CONTRACTED, true);
				}
			}
		};
		if (isCurrentlyDisplayed) runnable.run();
		else onResumeActions.addAction(runnable);

		return true;
	}

	/**
	 * Uses the same test as onSelectionDetected but changes only the highlight; the card is left
	 * as it is.
	 */
	public void moveToLocation(final SelectionState selectionState, Context context) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				MapSelection selection = selectionState.getMapSelection();
				if (selectionState.areGeometriesSet() || selection != null &&
						selection.getExtra() instanceof Route) SelectionHighlighter
						.highlight(selectionState);
				else removeSelection();
			}
		};
		if (isCurrentlyDisplayed) runnable.run();
		else onResumeActions.addAction(runnable);
	}

	/**
	 * The id is looked up in the local database; an id not found there shows nothing.
	 */
	public void viewOrganization(String organizationId) {
		Organization organization = DatabaseHelper.executeOne(new OrganizationByIdQuery(organizationId));
		if (organization != null) viewOrganization(organization);
	}

	/**
	 * Moves to and selects the organization's building and fills the detail view. It then builds a
	 * header with name, optional comment and underlined address, and a tail that loads details in
	 * the background. On a displayed screen the card update runs after a 300 ms pause; otherwise
	 * it is queued.
	 */
	private void viewOrganization(final Organization organization) {
		MapView.getGeoobjectSelector().moveToGeoobject(organization.getBuildingId(), this);
		SelectionState selectionState =
				MapView.getGeoobjectSelector().getSelection(organization.getBuildingId(), this);
		// display geoobject
		if (infoCard != null) {
			MapMarker marker = MapView.getMarker();
			if (selectionState != null) {
				// With a pin selected, the selection's base point is moved to the marker's
				// coordinates, so the card and the route end point use the pin's position.
				if (marker.isPinSelected()) {
					selectionState.setBasePosition(marker.getX(), marker.getY());
				}
				infoCard.setSelection(selectionState);
				marker.onSelectionDetected(selectionState, this);
			}
		}

		organizationViewData.setOrganization(organization);

		final SelectionHeaderDisplayer headerDisplayer = new SelectionHeaderDisplayer(this) {
			@Override
			public void displayWholeTextOn(ViewGroup viewGroup) {
				TextView nameView = constructTextView(organization.getName());
				String comment = organization.getComment();
				TextView commentView = constructTextView("");
				// An empty comment hides its view instead of leaving a blank line in the header.
				if (comment.length() > 0) commentView.setText(comment);
				else commentView.setVisibility(View.GONE);

				// BEGIN make a route to here
				final View buttonView = ((View) viewGroup.getParent()).findViewById(R.id.layout_to_here);
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no selection for the building, the button does nothing. Otherwise
						// the route finish becomes the selection's base point shifted by
						// WorldOffset, with the organization's address attached.
						if (selectionState != null) {
							EndPoint result =
									new EndPoint(
											EndPoint.SpecifyMethod.PICK_ON_MAP,
											selectionState.getBasePointX().floatValue() +
											WorldOffset.x(), selectionState.getBasePointY().floatValue() +
											WorldOffset.y(), organization.getAddress(), 0, true, false, null);
							SpecifyEndPointFragment.setRouteEndPoint(EndPoint.Type.FINISH, result);
						}
					}
				};
				buttonView.setOnClickListener(onClickListener);
				// END

				TextView addressView = constructTextView("");
				if (organization.getAddress().length() > 0) {
					SpannableString addressSpan = new SpannableString(organization.getAddress());
					addressSpan.setSpan(new UnderlineSpan(), 0, addressSpan.length(), 0);
					addressView.setText(addressSpan);
					// Tapping the address reopens this screen listing every organization of the
					// building; the flags route the intent to onNewIntent of an existing instance.
					addressView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(MapActivity.this, MapActivity.class).setAction(INTENT_SHOW_ALL_ORGANIZATIONS)
									.putExtra(BUNDLE_BUILDING_ID, organization.getBuildingId())
									.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
						}
					});
				} else addressView.setVisibility(View.GONE);

				viewGroup.addView(nameView);
				viewGroup.addView(commentView);
				viewGroup.addView(addressView);
			}

			@Override
			public void displayThumbnailOn(ViewGroup viewGroup) {}

			@Override
			public void displayBriefTextOn(ViewGroup viewGroup) {
				displayWholeTextOn(viewGroup);
			}
		};

		final SelectionTailDisplayer tailDisplayer = new SelectionTailDisplayer() {
			@Override
			public void display() {
				// Loads organizationViewData in the background; when it finishes, the map is
				// redrawn and the card raised to medium.
				ViewDataAsyncTask<OrganizationViewData> task =
						new ViewDataAsyncTask<OrganizationViewData>(MapActivity.this,
								MapActivity.this.getText(R.string.buildingCard), new Runnable() {
									@Override
									public void run() {
										RenderControl.invalidate();

										infoCardBehaviorController
												.expandCardTo(MovementBehaviorController.Expansion.MEDIUM, true);
									}
								});
				task.execute(organizationViewData);
			}
		};

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (infoCard != null) {
					organizationViewData.getView().setVisibility(View.VISIBLE);
					InfoCardSelector.selectView(InfoCardSelector.Organization, MapActivity.this);
					infoCard.display(headerDisplayer, tailDisplayer, false, false);
				}
			}
		};
		if (isCurrentlyDisplayed) {
			try {
				TimeUnit.MILLISECONDS.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			runnable.run();
		}
		else onResumeActions.addAction(runnable);
	}

	/**
	 * Shows a fixed header and a tail listing the given organization ids, then raises the card to
	 * medium. Nothing happens when the card is not attached.
	 */
	private void viewOrganizations(final List<Long> organizationIds) {
		if (infoCard == null) return;
		final SelectionHeaderDisplayer headerDisplayer = new SelectionHeaderDisplayer(this) {
			@Override
			public void displayWholeTextOn(ViewGroup viewGroup) {
				viewGroup.addView(constructTextView(MapActivity.this.getText(R.string.pin_organizations_header)));
			}

			@Override
			public void displayThumbnailOn(ViewGroup viewGroup) {}

			@Override
			public void displayBriefTextOn(ViewGroup viewGroup) {
				displayWholeTextOn(viewGroup);
			}
		};

		final SelectionTailDisplayer tailDisplayer =
				new CommonTailSelectionDisplayer(organizationIds, infoCard.getActivity());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (infoCard != null) {
					infoCard.display(headerDisplayer, tailDisplayer, false, false);
					infoCardBehaviorController.expandCardTo(MovementBehaviorController.Expansion.MEDIUM, true);
				}
			}
		};

		if (isCurrentlyDisplayed) runnable.run();
		else onResumeActions.addAction(runnable);
	}

	/**
	 * controlsState decides whether Back only steps back through its own state; the default Back
	 * behavior runs only if it invokes this runnable.
	 */
	@Override
	public void onBackPressed() {
		controlsState.goBack(new Runnable() {
			@Override
			public void run() {
				MapActivity.super.onBackPressed();
			}
		});
	}

	/**
	 * Nothing happens when moveToGeoobject finds no selection for the building. Otherwise the pin
	 * is dropped, the marker and card receive the selection, it is highlighted, its photos are
	 * edited on the executor thread, and the card is raised to medium.
	 */
	public void showAllOrganizationsAtAddress(long buildingId) {
		final SelectionState selection =
				MapView.getGeoobjectSelector().moveToGeoobject(buildingId, this);
		if (selection != null) {
			MapMarker marker = MapView.getMarker();

			marker.dropPin();
			marker.onSelectionDetected(selection, this);
			infoCard.displaySelection(selection);
			SelectionHighlighter.highlight(selection);
			executor.submit(new Runnable() {
				@Override
				public void run() {
					selectionStatePhotoEditor.edit(selection);
				}
			});
			// A new screen has no card controller before its first layout pass, which runs the
			// queued actions.
			Runnable expand = new Runnable() {
				@Override
				public void run() {
					infoCardBehaviorController.expandCardTo(MovementBehaviorController.Expansion.MEDIUM, true);
				}
			};
			if (infoCardBehaviorController != null) expand.run();
			else onResumeActions.addAction(expand);
		}
	}

	/**
	 * Reported to the selection notifier as low priority; the order this implies is decided by the
	 * notifier.
	 */
	@Override
	public SelectionDetectorListener.Priority getSelectionDetectingPriority() {
		return SelectionDetectorListener.Priority.LOW;
	}

	private void removeSelection() {
		SelectionHighlighter.unhighlight();
	}

	public MapObjectInfoCard getGeoobjectInfoCard() {
		return infoCard;
	}

	public static boolean isCurrentlyDisplayed() {
		return MapActivity.isCurrentlyDisplayed;
	}

	@Override
	public void onGeoobjectInfoCardMinimumExpandingEnded(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMinimumExpandingStarted(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMediumExpandingEnded(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMediumExpandingStarted(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMaximumExpandingStarted(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardContractingStarted() {}

	/**
	 * Of the card movement callbacks here, only contraction has an effect: it removes the map
	 * highlight.
	 */
	@Override
	public void onGeoobjectInfoCardContracted() {
		SelectionHighlighter.unhighlight();
	}

	@Override
	public void onGeoobjectInfoCardScroll(int newExpandedViewHeight) {}

	@Override
	public void onGeoobjectInfoCardStartedScrollUp() {}

	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE, and likewise for the
	 * three setters below.
	 */
	public void setSearchBoxVisibility(int visibility) {
		findViewById(R.id.search_box).setVisibility(visibility);
	}

	public void setHamburgerVisibility(int visibility) {
		findViewById(R.id.hamburger).setVisibility(visibility);
	}

	public void setRouteTipVisibility(int visibility) {
		findViewById(R.id.route_tip_panel).setVisibility(visibility);
	}

	public void setRouteKindSelectorVisibility(int visibility) {
		findViewById(R.id.transport_type_selector).setVisibility(visibility);
	}

	public MapControlsState getControlsState() {
		return controlsState;
	}

	/**
	 * Fits the viewport to the route, makes the route the map selection, sets the transport radio
	 * to match the route's exact class, then shows the route card at minimum expansion. Only exact
	 * classes match, so any other route class leaves the radio unchanged. On the first call the
	 * listener is attached only after the check.
	 */
	public void selectRoute(Route route) {
		FoundRouteSelectionGenerator generator = new FoundRouteSelectionGenerator(route);
		focusRoute(route);
		MapView.setSelection(route);
		RadioGroup radio = (RadioGroup) findViewById(R.id.transport_type_selector);
		if (route.getClass() == MotorcarRoute.class)
			radio.check(R.id.auto_radio_button);
		else if (route.getClass() == RoutingAnswer.class)
			radio.check(R.id.public_transport_radio_button);
		radio.setOnCheckedChangeListener(MapActivity.this);
		infoCard.displaySelection(generator.generate(this));
		infoCardBehaviorController.expandCardTo(MovementBehaviorController.Expansion.MINIMUM, true);

	}

	/**
	 * Centers on the padded rectangle from getNewViewPort and sets the view height for its width
	 * and height.
	 */
	private void focusRoute(Route route) {
		Rect newViewPort = getNewViewPort(route);
		int x = newViewPort.left + newViewPort.width() / 2;
		int y = newViewPort.top + newViewPort.height() / 2;
		MapView.getViewPort().moveTo(x, y);
		float height =
				ViewPort.calculateHeightOfViewWith(newViewPort.width(), newViewPort.height());
		MapView.getViewPort().setHeight(height);
	}

	/**
	 * Grows the route envelope to the screen's aspect ratio, centers it on the route and pads each
	 * side by 30% of the route's size. Example: a 1000×400 route on a 1080×1920 view gives ratio
	 * ≈1.778 and 1000×1.778 ≈ 1777 ≥ 400. The box is then 1000×1777, and padding of 300
	 * horizontally and 120 vertically per side makes it 1600×2017.
	 */
	private Rect getNewViewPort(Route route) {
		Rect routeRect = route.getEnvelope();
		int width = routeRect.width();
		int height = routeRect.height();
		Rect viewPortRect = MapView.getViewPort().getCurrentView().copyToRect();
		Rect newViewPort = new Rect();
		double viewHeight = viewPortRect.height();
		double viewWidth = viewPortRect.width();
		double ratio = viewHeight / viewWidth;
		// The wider case keeps the route's width and derives the height; otherwise the route's
		// height is kept and the width derived from it.
		if (width * ratio >= height) {
			newViewPort.right = width;
			newViewPort.bottom = (int) (width * ratio);
		}
		else {
			newViewPort.right = (int) (height / ratio);
			newViewPort.bottom = height;
		}
		makeCentersSame(newViewPort, routeRect);
		// Compound assignment with a float result truncates back to int for the Rect fields.
		newViewPort.bottom += 0.3f * routeRect.height();
		newViewPort.top -= 0.3f * routeRect.height();
		newViewPort.left -= 0.3f * routeRect.width();
		newViewPort.right += 0.3f * routeRect.width();
		return newViewPort;
	}

	/**
	 * Uses integer halves, so an odd width or height leaves rect1 half a unit left of or above the
	 * exact center.
	 */
	private void makeCentersSame(Rect rect1, Rect rect2) {
		rect1.offsetTo(rect2.centerX() - rect1.width() / 2, rect2.centerY() - rect1.height() / 2);
	}

	/**
	 * Takes a string resource id; all following callbacks below show their message through this
	 * one toast.
	 */
	private void showToastWith(int stringToToastResource) {
		toast.setText(stringToToastResource);
		toast.show();
	}

	@Override
	public void onUserFollowingModeTurnedOn() {
		showToastWith(R.string.auto_following_turned_on);
	}

	@Override
	public void onUserFollowingModeWithScalingTurnedOn() {
		showToastWith(R.string.auto_following_with_scaling_turned_on);
	}

	@Override
	public void onUserFollowingCanceled() {
		showToastWith(R.string.auto_following_turned_off);
	}

	@Override
	public void onDeterminationOfCurrentUserPositionStarted() {
		showToastWith(R.string.determining_of_current_user_position);
	}

	@Override
	public void onCurrentUserPositionNotFound() {
		showToastWith(R.string.current_position_not_found);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Menus need both the detail data and an attached card. The phone, mail and web menus get
		// header titles; the branch menu gets none.
		if (organizationViewData == null) return;
		if (infoCard == null) return;

		switch ( v.getId() ) {
			case R.id.call:

				// ContextMenu doesn't support submenues
				menu.setHeaderTitle(R.string.choose_phone);
				organizationViewData.createPhoneContextMenu(infoCard.getActivity(), menu);
				break;
			case R.id.mail:
				menu.setHeaderTitle(R.string.choose_email);
				organizationViewData.createMailContextMenu(infoCard.getActivity(), menu);
				break;
			case R.id.organization_branches:
				organizationViewData.createBranchesContextMenu(infoCard.getActivity(), menu);
				break;
			case R.id.web:
				menu.setHeaderTitle(R.string.choose_webpage);
				organizationViewData.createWebPageContextMenu(infoCard.getActivity(), menu);
				break;
			default:break;
		}
	}

	public MovementBehaviorController getInfoCardBehaviorController() {
		return infoCardBehaviorController;
	}

	public void setInfoCardBehaviorController(MovementBehaviorController infoCardBehaviorController) {
		this.infoCardBehaviorController = infoCardBehaviorController;
	}

	public void onPhoneClick(View v) {
		if (organizationViewData != null) organizationViewData.phoneClick(this, v);
	}

	public void onWebPageClick(View v) {
		if (organizationViewData != null) organizationViewData.webPageClick(this, v);
	}

	public void onEmailClick(View v) {
		if (organizationViewData != null) organizationViewData.emailClick(this, v);
	}

	public void onTagClick(View v) {
		if (organizationViewData != null) organizationViewData.tagClick(this, v);
	}

	public void onInfoElementClick(View v) {
		if (organizationViewData != null) organizationViewData.infoElementClick(this, v);
	}

	/**
	 * Exact class check, so a subclass context takes the intent path. Inside this activity the
	 * organization is shown directly; from elsewhere the id goes as a long extra, with flags that
	 * reuse an existing instance.
	 */
	public static void openOrganization(long organizationId, Context context) {
		if (context.getClass() == MapActivity.class) ((MapActivity) context)
				.viewOrganization(String.valueOf(organizationId));
		else {
			Intent intent = new Intent(context, MapActivity.class);
			intent.setAction(MapActivity.INTENT_ORGANIZATION_BY_ID);
			intent.putExtra("ru.pellatec.impl.CommonActivity.ID", organizationId);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		}
	}

	/**
	 * Acts only when the context is exactly this activity class; any other context is ignored.
	 */
	public static void openOrganizations(List<Long> ids, Context context) {
		if (context.getClass() == MapActivity.class) ((MapActivity) context).viewOrganizations(ids);
	}

	/**
	 * The platform handling runs first, then every registered callback receives the same arguments
	 * in registration order.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (ActivityCompat.OnRequestPermissionsResultCallback listener : permissionsResultListeners)
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void register(ActivityCompat.OnRequestPermissionsResultCallback listener) {
		permissionsResultListeners.add(listener);
	}


	/**
	 * Shown now while the screen is displayed, otherwise queued for the next layout pass.
	 */
	@Override
	public void liftLaunchMenuPanel() {
		if (isCurrentlyDisplayed) {
			showQuickMenu();
		}
		else onResumeActions.addAction(new Runnable() {
			@Override
			public void run() {
				showQuickMenu();
			}
		});
	}

	/**
	 * Refills the card from the selection's state copy, highlights it, edits its photos on the
	 * executor thread and restores the expansion stored with the selection. Nothing happens
	 * without an attached card.
	 */
	@Override
	public void updateCardForSelection(UiSelection selection) {
		if (infoCard != null) {
			final SelectionState selectionState = selection.getSelectionStateCopy();
			infoCard.displaySelection(selectionState);
			SelectionHighlighter.highlight(selectionState);
			executor.submit(new Runnable() {
				@Override
				public void run() {
					selectionStatePhotoEditor.edit(selectionState);
				}
			});
			infoCardBehaviorController.expandCardTo(selection.getExpansion(), true);
		}
	}

	/**
	 * Returns 1 when the counter has never been written.
	 */
	@Override
	public int mapInstancesCount() {
		SharedPreferences prefs = getSharedPreferences(MapActivity.class.getName(), MODE_PRIVATE);
		return prefs.getInt(MAP_ACTIVITY_INSTANCE_COUNTER, 1);
	}

	@Override
	public boolean isMapScreenActiveNow() {
		return isCurrentlyDisplayed();
	}

	@Override
	public void actualizeNextTip(Tip nextTip, double metersToTip, boolean tipWarning) {}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Returns to the GIS mode, the switcher mapped to SHOW_LAST_POSITION, with an empty intent,
	 * and records it as the current mode once the switch has run.
	 */
	public void onStopRouting(View view) {
		MapActivityModeSwitcher switcher =
				actionToSwitcherMap.get(MapActivity.INTENT_SHOW_LAST_POSITION);
		switcher.switchMode(new Intent());
		modeSwitcher = switcher;
	}

	@Override
	public void onCheckedChanged(RadioGroup view, int checkedId) {
		// Any checked id other than the public transport button means motorcar.
		RouteConditions.TransportType transportType = RouteConditions.TransportType.MOTORCAR;
		if (checkedId == R.id.public_transport_radio_button)
			transportType = RouteConditions.TransportType.PUBLIC;
		final RouteManager routeManager = MapView.getRouteManager();
		RouteConditions conditions = routeManager.getRouteConditions();
		// The shared route conditions are changed in place, so later searches use the new
		// transport type too.
		conditions.setTransportType(transportType);
		FindRouteAsyncTask findRouteAsyncTask =
				new FindRouteAsyncTask(this, new RoutesSearchEndsHandler() {
					@Override
					public void handle(List<Route> routes) {
						// An empty result shows a dialog, after which the first route is still
						// requested as active; a route is selected only if one exists. Unlike
						// searchRoute, no history entry is added.
						if (routes.isEmpty()) {
							new AlertDialog.Builder(MapActivity.this)
									.setTitle(MapActivity.this.getString(R.string.route_not_found))
									.setPositiveButton(
											MapActivity.this.getString(R.string.exit_dialog_ok),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {}
									}).show();
						}
						routeManager.setActiveRouteIndex(0);
						Route activeRoute = MapView.getRouteManager().getActiveRoute();
						if (activeRoute != null) selectRoute(activeRoute);
					}
				});
		findRouteAsyncTask.execute(conditions);
	}

}
