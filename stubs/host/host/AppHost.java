/*
 * The host's part of running the app in Robolectric, as a device would do it: starts the launcher
 * intent, idles the main looper in step with the clock, answers permission requests with a grant,
 * builds the activities and runs the services from the intents the app sends, drives the activity
 * lifecycle, touches views as a finger would, and draws the screen into PNG files. The app's own
 * classes do the rest. Used by StartFromLauncher and by the tests.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.EPSGConverter;
import ru.pellatec.view.MapFrames;
import ru.pellatec.view.MapView;
import ru.pellatec.view.impl.render.WorldTransformation;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    private static final long STEP = 20;
    private Intent lastService;
    private final Set<MapView> surfaces = new HashSet<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final PrintStream log;
    private final File screens;
    private ShadowActivity.PermissionsRequest answered;
    private CharSequence lastToast;
    private int startId;
    private int shots;

    /**
     * A new start of the app's process: what an earlier one started is dropped. Screens go into the
     * given folder when it is not null.
     */
    public AppHost(PrintStream log, File screens) {
        this.log = log;
        this.screens = screens;
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public AppHost launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        log.println("host: launcher intent " + intent);
        start(intent);
        return this;
    }

    /**
     * Runs the app until nothing has happened for the given time (at most a minute).
     */
    public void settle(long quietMillis) {
        long end = SystemClock.uptimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis && SystemClock.uptimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
        shoot("settled");
    }

    /**
     * Runs the app until a view of the top window shows the text (at most a minute); returns it.
     */
    public View waitFor(String text) {
        until(() -> find(text) != null, "a view shows \"" + text + "\"");
        return find(text);
    }

    /**
     * Runs the app until the condition holds (at most a minute).
     */
    public void until(BooleanSupplier condition, String what) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 60000 / STEP) {
                throw new IllegalStateException("Not reached: " + what + ", on " + activity());
            }
            step();
        }
    }

    public void click(String text) {
        touch(waitFor(text), 0);
    }

    public void longPress(String text) {
        touch(waitFor(text), ViewConfiguration.getLongPressTimeout() + 200);
    }

    /**
     * A finger on the view that shows the text, moved slowly up to the middle of its window.
     */
    public void drag(String text) {
        View view = waitFor(text);
        float[] middle = middle(view);
        float x = middle[0];
        float y = middle[1];
        View root = view.getRootView();
        log.println("host: drag " + describe(view) + " up to " + root.getHeight() / 2);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            float to = y + (root.getHeight() / 2f - y) * Math.min(i, 4) / 4;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, to, 0));
        }
        step();
    }

    /**
     * Touches the first check box of the list row that shows the text.
     */
    public void check(String text) {
        View row = waitFor(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        touch(first(row, CompoundButton.class, null), 0);
    }

    /**
     * Opens the top activity's options menu, as the menu key does, and chooses the item that has the
     * title.
     */
    public void menu(String title) {
        Menu menu = new MenuBuilder(activity());
        activity().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                log.println("host: menu \"" + title + "\"");
                activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                step();
                return;
            }
        }
        throw new IllegalStateException("No menu item \"" + title + "\" on " + activity());
    }

    public void back() {
        log.println("host: back");
        activity().onBackPressed();
        step();
    }

    /**
     * One step of STEP milliseconds; true when the host had something to do.
     */
    public boolean step() {
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = !main.isIdle();
        main.idleFor(Duration.ofMillis(STEP));
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            start(intent);
            busy = true;
        }
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // Robolectric also lists a bindService intent as started: the one just started is not started again
            if (intent != lastService) {
                startService(intent);
            }
            lastService = intent;
            busy = true;
        }
        for (Service service : new ArrayList<>(services.values())) {
            if (shadowOf(service).getStopSelfId() == startId) {
                log.println("host: service stopped " + service.getClass().getSimpleName());
                service.onDestroy();
                services.values().remove(service);
            } else {
                busy = true;
            }
        }
        Activity top = activity();
        if (top != null && top.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause().stop().destroy();
            log.println("host: finished " + top.getClass().getSimpleName());
            if (activity() != null) {
                stack.get(stack.size() - 1).restart().resume();
                shoot("back");
            }
            busy = true;
        }
        if (top != null && grantPermissions(top)) {
            busy = true;
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            log.println("host: toast \"" + toast + "\"");
        }
        main.idle();
        return busy;
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            log.println("host: not an activity of the app (a permission request is answered below): " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        log.println("host: start " + intent);
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            top.newIntent(intent);
            return;
        }
        if (top != null) {
            top.pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if (top != null) {
            top.stop();
            if (top.get().isFinishing()) {
                top.destroy();
                stack.remove(top);
            }
        }
        stack.add(next);
        shoot("started");
    }

    private void startService(Intent intent) {
        Service service = services.get(intent.getComponent().getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent().getClassName(), service);
            ComponentName name = new ComponentName(app, service.getClass());
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            // Robolectric answered the earlier binds with no binder or a stopped instance's: as on
            // a device, the connections already bound get the binder once the service is up
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceConnected(name, binder);
            }
        }
        log.println("host: service start " + intent);
        service.onStartCommand(intent, 0, ++startId);
    }

    private boolean grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        log.println("host: permissions asked and granted " + Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * The text goes into the focused (else the first shown) text field of the top window, as a
     * keyboard types it, and the keyboard's action key follows.
     */
    public void type(String text) {
        List<View> windows = windows();
        View window = windows.get(windows.size() - 1);
        View field = window.findFocus() instanceof EditText ? window.findFocus() : first(window, EditText.class, null);
        log.println("host: type \"" + text + "\" into " + describe(field));
        EditorInfo editor = new EditorInfo();
        InputConnection input = field.onCreateInputConnection(editor);
        input.commitText(text, 1);
        input.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        step();
    }

    /**
     * A finger on the map at the map point, through the map's viewport transformation; held, a
     * long press.
     */
    public void touchMap(float x, float y, boolean held) {
        MapView map = first(activity().getWindow().getDecorView(), MapView.class, null);
        float[] at = WorldTransformation.matrix().map(x, y);
        int[] origin = new int[2];
        map.getLocationInWindow(origin);
        log.println("host: touch " + (held ? "and hold " : "") + "the map at " + x + "," + y);
        press(map.getRootView(), origin[0] + at[0], origin[1] + at[1], held ? ViewConfiguration.getLongPressTimeout() + 200 : 0);
    }

    /**
     * A location fix at the map point, as the device's GPS provider gives it.
     */
    public void fix(double x, double y) {
        log.println("host: location fix " + gpsFix(x + WorldOffset.x(), y + WorldOffset.y()));
        step();
    }

    /**
     * A GPS fix, 5 m accurate, at the world point, given to the app's location listeners.
     */
    public static Location gpsFix(double worldX, double worldY) {
        double[] latLon = EPSGConverter.epsg3395To4326(worldX, worldY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latLon[0]);
        fix.setLongitude(latLon[1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        return fix;
    }

    /**
     * Answers the app's last request for a result, the image picker's, with the file.
     */
    public void pick(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        log.println("host: " + request.intent + " answered with " + file);
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        step();
    }

    /**
     * A finger down on the middle of the view, held, and up.
     */
    private void touch(View view, long holdMillis) {
        log.println("host: touch " + (holdMillis > 0 ? "and hold " : "") + describe(view));
        float[] middle = middle(view);
        press(view.getRootView(), middle[0], middle[1], holdMillis);
    }

    private static float[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void press(View root, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis + 10));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        step();
    }

    private static String describe(View view) {
        return view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName();
    }

    /**
     * The windows of the top activity, its own first, then its dialogs and pop-ups as they opened.
     */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (activity() != null) {
            List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            View decor = activity().getWindow().getDecorView();
            windows.add(decor);
            for (View root : roots.subList(roots.indexOf(decor) + 1, roots.size())) {
                if (root.isShown()) {
                    windows.add(root);
                }
            }
        }
        return windows;
    }

    public View find(String text) {
        List<View> windows = windows();
        return windows.isEmpty() ? null : first(windows.get(windows.size() - 1), TextView.class, text);
    }

    /**
     * The first shown view of the type; with a text, the topmost (last drawn) that shows it.
     */
    private static <T extends View> T first(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                T found = first(((ViewGroup) view).getChildAt(text == null ? i : count - 1 - i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The windows of the top activity, as NN-ACTIVITY-WHAT.png.
     */
    public File shoot(String what) {
        Activity activity = activity();
        if (screens == null || activity == null) {
            return null;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            MapView map = first(window, MapView.class, null);
            Drawable background = window.getBackground();
            if (map != null) {
                drawSurface(map, window, canvas);
                window.setBackground(null);
            }
            window.draw(canvas);
            window.setBackground(background);
            canvas.restore();
        }
        File file = new File(screens, String.format("%02d-%s-%s.png", ++shots, activity.getClass().getSimpleName(), what.replaceAll("[^\\p{L}\\p{N}]+", "_")));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        log.println("host: screen " + file.getName());
        return file;
    }

    /**
     * The map's surface lies under its window: the window's background, then the last frame the
     * map posted (MapFrames stands in for the device's surface; a new map view gets one first).
     */
    private void drawSurface(MapView map, View window, Canvas canvas) {
        try {
            Bitmap frame = surfaces.add(map) ? attach(map) : MapFrames.next(null, 1);
            if (window.getBackground() != null) {
                window.getBackground().draw(canvas);
            }
            int[] at = new int[2];
            int[] of = new int[2];
            map.getLocationOnScreen(at);
            window.getLocationOnScreen(of);
            if (frame != null) {
                canvas.drawBitmap(frame, at[0] - of[0], at[1] - of[1], null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bitmap attach(MapView map) throws Exception {
        MapFrames.attach(map);
        return MapFrames.next(null);
    }
}
