/*
 * Stand-in for the Android device that hosts the app: runs the app under Robolectric from the
 * manifest's launcher activity, keeps its activity stack, and plays a doctor's steps on it. The
 * README's start command runs start() below; the tests drive the app through the same host.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import britevan.com.tiamdmimssecondopinion.Classes.HttpConnection;
import server.ServerStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    private int toastsSeen;

    /**
     * The README's start: the server stand-in on the port of the app's server_url setting, the
     * launcher, the splash's 2 s, then each step of -Dsteps (separated by ";"), printing the screen
     * after each.
     */
    @Test
    public void start() throws Exception {
        ServerStub server = ServerStub.start(new URL(HttpConnection.TIAMD_SERVER_URL).getPort(),
                Paths.get("stubs/server/data.tsv"), Files.createTempDirectory("uploads"));
        try {
            AppHost host = launch();
            System.out.println(host.screen());
            for (String step : ("wait 2;" + System.getProperty("steps", "")).split(";")) {
                if (!step.trim().isEmpty()) {
                    System.out.println("> " + step.trim());
                    host.step(step.trim());
                    System.out.println(host.screen());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the app at the manifest's launcher activity. Background tasks run one at a time, in
     * order, on a thread of their own, as AsyncTask.execute runs them on a device.
     */
    public static AppHost launch() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        AppHost host = new AppHost();
        host.relaunch();
        return host;
    }

    /**
     * Opens the launcher activity again, as a tap on the app's icon after its screens were closed.
     */
    public void relaunch() {
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1));
        }
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
        settle();
    }

    /**
     * One step: "wait SECONDS", "type VIEW TEXT" (\n for a line break), "click VIEW",
     * "pick LIST POSITION", "menu ITEM", "drawer", "back", "away" (leave the app and come back),
     * "rotate" (the screen on top is made anew, as on turning the device), "relaunch". VIEW, LIST
     * and ITEM are id names of the app's resources.
     */
    public void step(String step) {
        String[] words = step.split(" ", 3);
        switch (words[0]) {
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2].replace("\\n", "\n") : "");
                break;
            case "click":
                view(words[1]).performClick();
                break;
            case "pick":
                ((ListView) view(words[1])).performItemClick(null, Integer.parseInt(words[2]), 0);
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(id(words[1]));
                break;
            case "drawer":
                ((DrawerLayout) view("drawer_layout")).openDrawer(GravityCompat.START, false);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "away":
                resumed.pause().stop();
                resumed.restart().resume();
                break;
            case "rotate":
                resumed.recreate();
                break;
            case "relaunch":
                relaunch();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public View view(String idName) {
        View view = top().getWindow().getDecorView().findViewById(id(idName));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    private int id(String idName) {
        return top().getResources().getIdentifier(idName, "id", top().getPackageName());
    }

    /**
     * The screen on top, its visible texts (and list rows), and the last toast shown since last asked.
     */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        texts(top().getWindow().getDecorView(), out);
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            CharSequence text = edit.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? edit.getText().toString().replaceAll(".", "*") : edit.getText();
            out.append("  ").append(text.length() > 0 ? text : "[" + edit.getHint() + "]").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Runs the main thread and the background tasks until both are idle, opening the activities
     * asked for and closing the finished ones.
     */
    private void settle() {
        for (int round = 0; round < 3000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean changed = manageStack();
            if (!changed && running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            if (running.get() > 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    private boolean manageStack() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            open(intent);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(stack.remove(i));
                changed = true;
            }
        }
        if (resumed == null && !stack.isEmpty()) {
            resumed = stack.get(stack.size() - 1);
            resumed.restart().resume();
            changed = true;
        }
        return changed;
    }

    private void open(Intent intent) {
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == screen) {
                found = i;
            }
        }
        int keep = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0
                : (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && found >= 0 ? found : stack.size();
        while (stack.size() > keep) {
            close(stack.remove(stack.size() - 1));
        }
        if (resumed != null) {
            resumed.pause().stop();
            resumed = null;
        }
        resumed = Robolectric.buildActivity(screen, intent).setup();
        stack.add(resumed);
    }

    private void close(ActivityController<? extends Activity> controller) {
        if (controller == resumed) {
            controller.pause().stop();
            resumed = null;
        }
        controller.destroy();
    }
}
