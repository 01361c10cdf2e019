// Stands in for the phone that hosts the app; Robolectric is the phone. It sets the phone's state,
// starts the app's launcher activity, then reads commands from standard input, one a line, plays
// the phone's part for each and prints what the phone shows. The README lists the commands.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.KillingActivityManager.class)
public class Phone {
    private static final Duration FRAME = Duration.ofMillis(16);
    private static final double MOMENT = 0.1; // seconds the phone runs on after a command
    private static final int[] BUTTONS =
            {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

    private static Phone phone;
    private Application app;
    private ActivityManager activityManager;
    private final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    private NetworkInfo network;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<RunningServiceInfo> runningServices = new ArrayList<>();
    private final List<RunningAppProcessInfo> processes = new ArrayList<>();
    private final Map<String, Long> others = new HashMap<>(); // other running apps, bytes each holds
    private int level = 50;
    private int startId;
    private int toasts;
    private TextToSpeech speaker;
    private int spoken;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activity manager of a phone that ends another app when the app under test kills it. */
    @Implements(ActivityManager.class)
    public static class KillingActivityManager extends ShadowActivityManager {
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Unlike Android, which kills the package's background processes itself, this stub
            // ends the package only on a later main-looper turn, and only if it was added with the
            // app command.
            super.killBackgroundProcesses(packageName);
            // The system ends it once the caller has gone on (the caller may be reading the list).
            new Handler(Looper.getMainLooper()).post(() -> phone.end(packageName));
        }
    }

    @Test
    public void run() throws Exception {
        phone = this;
        app = RuntimeEnvironment.getApplication();
        activityManager = app.getSystemService(ActivityManager.class);
        // Frames come only as the clock moves on, and they draw the views and their animations.
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Total and available memory are read once from the host's /proc/meminfo. After that, only
        // the app command and ended apps change the available figure, whereas a phone's available
        // memory changes by itself.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] parts = line.split("\\s+");
            if (parts[0].equals("MemTotal:")) {
                memory.totalMem = Long.parseLong(parts[1]) * 1024;
            } else if (parts[0].equals("MemAvailable:")) {
                memory.availMem = Long.parseLong(parts[1]) * 1024;
            }
        }
        shadowOf(activityManager).setMemoryInfo(memory);
        network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        systemScreen(Intent.ACTION_POWER_USAGE_SUMMARY, null);
        systemScreen(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package");
        // Newly installed, the app has not been allowed to write the system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        running(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        app.startActivity(launch.setClassName(launcher.packageName, launcher.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        waitFor(MOMENT);
        show();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "tap": tap(line.trim().substring(3).trim()); break;
                case "back": back(); break;
                case "wait": break;
                case "battery":
                    level = Integer.parseInt(words[1]);
                    battery(words[2].equals("charging") ? BatteryManager.BATTERY_STATUS_CHARGING
                            : words[2].equals("full") ? BatteryManager.BATTERY_STATUS_FULL
                            : BatteryManager.BATTERY_STATUS_DISCHARGING);
                    break;
                case "plug":
                    battery(BatteryManager.BATTERY_STATUS_CHARGING);
                    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
                    break;
                case "unplug":
                    battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
                    app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
                    break;
                case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                case "app": install(words[1], words.length > 2 ? Long.parseLong(words[2]) : 0); break;
                case "offline": shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); break;
                case "online": shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network); break;
                case "shot": shot(words[1]); break;
                default: System.out.println("unknown command: " + line);
            }
            // The phone runs on for the time asked, or a moment, and is then looked at.
            waitFor(words[0].equals("wait") ? Double.parseDouble(words[1]) : MOMENT);
            show();
        }
    }

    /** The sticky battery state, at the current level. */
    private void battery(int status) {
        // Health, temperature (300 tenths of a degree, 30 °C) and voltage (4000 mV) are fixed
        // here. Unlike the system's battery broadcast, this one carries no scale or plugged extra,
        // so plug and unplug change only the status.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
    }

    /** A screen of the phone's settings app, answering the action (and data scheme, if any). */
    private void systemScreen(String action, String scheme) {
        ComponentName screen = new ComponentName("com.android.settings", action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // These settings screens are registered only so that intents resolve; starting one prints
        // its action instead of opening a screen.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    /** Another app, installed and running, taking its megabytes from the available memory. */
    private void install(String packageName, long megabytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).installPackage(info);
        running(packageName, app.getDrawable(android.R.drawable.sym_def_app_icon));
        others.put(packageName, megabytes * 1024 * 1024);
        memory.availMem -= megabytes * 1024 * 1024;
        shadowOf(activityManager).setMemoryInfo(memory);
    }

    /** Another app ends: it leaves the running processes and its memory is available again. */
    private void end(String packageName) {
        Long held = others.remove(packageName);
        if (held == null) {
            return; // the app under test, in the foreground, or no app that runs
        }
        processes.removeIf(process -> process.processName.equals(packageName));
        shadowOf(activityManager).setProcesses(processes);
        memory.availMem += held;
        shadowOf(activityManager).setMemoryInfo(memory);
    }

    private void running(String packageName, Drawable icon) {
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
        // Every process is listed with pid 0.
        processes.add(new RunningAppProcessInfo(packageName, 0, new String[] {packageName}));
        shadowOf(activityManager).setProcesses(processes);
    }

    /** Runs the clock on frame by frame, the phone answering the app after each. */
    private void waitFor(double seconds) throws Exception {
        // Time runs in whole 16 ms frames, rounded: a moment of 0.1 s is 6 frames, or 96 ms.
        for (long frames = Math.round(seconds * 1000 / FRAME.toMillis()); frames > 0; frames--) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            while (settle()) {
                // until the app asks for nothing more
            }
        }
    }

    /** Runs what is due, starts what the app asked for and drops what it finished; true if any. */
    private boolean settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
            startActivity(intent);
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                boolean wasFront = screen == screens.peek();
                screens.remove(screen);
                screen.close();
                if (screens.isEmpty()) {
                    System.out.println("app closed");
                } else if (wasFront) {
                    screens.peek().restart().resume();
                }
                busy = true;
            }
        }
        return busy;
    }

    /** One of the app's own activities comes to the front; a system screen is only named. */
    private void startActivity(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("system screen: " + intent.getAction());
            return;
        }
        if (!screens.isEmpty()) {
            // Unlike Android, which stops the old screen after the new one resumes, here the old
            // screen is paused and stopped before the new one is created. Each start pushes a new
            // instance, regardless of launch flags or launch modes.
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** A service is created once and listed as running; each start is a start command. */
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        // A service is never removed from the map or from the running list, so one that stops
        // itself still shows as running, unlike on Android.
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create());
            RunningServiceInfo info = new RunningServiceInfo();
            info.service = intent.getComponent();
            info.process = app.getPackageName();
            info.started = true;
            runningServices.add(info);
            shadowOf(activityManager).setServices(runningServices);
        }
        // Every start command gets flags 0 and a start id counted across all services.
        services.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    private Activity front() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Clicks the open dialog's button with that text, else the front screen's view with that id or
     * text, else the notification's; a notification view with no click of its own opens the
     * notification.
     */
    private void tap(String name) throws Exception {
        List<View> targets = new ArrayList<>();
        if (dialog() != null) {
            for (int which : BUTTONS) {
                targets.add(dialog().getButton(which));
            }
        } else if (front() != null) {
            targets = views(front().getWindow().getDecorView());
        }
        for (View view : targets) {
            if (named(view, name, dialog() == null)) {
                view.performClick();
                return;
            }
        }
        for (Notification notification : notifications()) {
            for (View view : notification.contentView == null ? List.<View>of()
                    : views(notification.contentView.apply(app, null))) {
                if (named(view, name, true)) {
                    if (view.hasOnClickListeners()) {
                        view.performClick();
                    } else {
                        notification.contentIntent.send();
                    }
                    return;
                }
            }
        }
        System.out.println("nothing to tap: " + name);
    }

    private void back() {
        if (dialog() != null) {
            dialog().cancel();
        } else if (front() != null) {
            front().onBackPressed();
        }
    }

    /** The front screen, drawn to a PNG. */
    private void shot(String file) throws Exception {
        if (front() == null) {
            System.out.println("nothing on screen");
            return;
        }
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** What the phone shows: the front screen, a dialog, a new toast, the notification, new speech. */
    private void show() {
        if (front() != null) {
            System.out.println("screen: " + front().getClass().getSimpleName());
            print(front().getWindow().getDecorView());
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            for (int which : BUTTONS) {
                if (dialog.getButton(which) != null && shown(dialog.getButton(which))) {
                    System.out.println("  button: " + dialog.getButton(which).getText());
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification notification : notifications()) {
            System.out.println("notification: icon "
                    + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
            if (notification.contentView != null) {
                print(notification.contentView.apply(app, null));
            }
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        if (tts != speaker || said.size() > spoken) {
            speaker = tts;
            spoken = said.size();
            if (!said.isEmpty()) {
                System.out.println("said: " + said.get(said.size() - 1));
            }
        }
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Each shown TextView, Button and CheckBox that has an id, with its text or checked state; a grid's count. */
    private void print(View root) {
        for (View view : views(root)) {
            String name = idName(view);
            if (name == null || !shown(view)) {
                continue;
            }
            if (view instanceof CheckBox) {
                System.out.println("  " + name + ": [" + (((CheckBox) view).isChecked() ? "x" : " ") + "]");
            } else if (view instanceof TextView) {
                System.out.println("  " + name + ": " + ((TextView) view).getText());
            } else if (view instanceof AdapterView) {
                System.out.println("  " + name + ": " + ((AdapterView<?>) view).getCount() + " items");
            }
        }
    }

    /** Shown, with that text, or with that id name where ids count. */
    private static boolean named(View view, String name, boolean byId) {
        boolean text = view instanceof TextView && ((TextView) view).getText().toString().equals(name);
        return view != null && shown(view) && (text || byId && name.equals(idName(view)));
    }

    /** Visible, and so are its parents (a notification's views are in no window). */
    private static boolean shown(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
