/*
 * Device stand-in (test scope): the phone that the app runs on, here on Robolectric. It copies a
 * folder of media into the emulated external storage, stands in for the media store
 * (MediaStoreProvider), launches MainActivity, and plays steps as a user would, printing the screen
 * after each. It acts as the phone: an activity started by the current one is created and shown,
 * one that finishes goes away and its result reaches the one that started it, and a share chooser
 * is printed, not opened.
 *
 * As the README's start: mvn -B -q test -Dtest=Device -Ddevice.media=DIR -Ddevice.steps=FILE
 * -Ddevice.shots=DIR. Steps, one a line: click ID | tap LIST POS [ID] | type ID TEXT |
 * drag ID FROM TO | grant | deny | dialog TEXT | back | wait SECONDS | shot NAME.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** An activity on the phone's back stack, and who started it for which request. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity caller;
        int requestCode;
        boolean resumed = true;
    }

    private final List<Screen> stack = new ArrayList<>();
    private final StringBuilder events = new StringBuilder();
    private int toastsSeen;
    private ShadowActivity.PermissionsRequest promptAnswered;
    private File shots = new File(".");

    /** The README start: media, steps and shots come from the device.* properties. */
    @Test
    public void run() throws Exception {
        String media = System.getProperty("device.media");
        if (media != null) {
            insertMedia(new File(media));
        }
        if (System.getProperty("device.shots") != null) {
            shots = new File(System.getProperty("device.shots"));
        }
        System.out.println(launch());
        String steps = System.getProperty("device.steps");
        if (steps != null) {
            for (String line : Files.readAllLines(new File(steps).toPath())) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("> " + line.trim());
                    System.out.println(step(line.trim()));
                }
            }
        }
    }

    /** Copies each file under dir into the external storage, keeping its time, and starts the media store. */
    public void insertMedia(File dir) throws IOException {
        copy(dir, Environment.getExternalStorageDirectory());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        File[] files = from.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** Starts the app's launcher activity and returns the screen. */
    public String launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.ixtenix.pvmake.MainActivity");
        open(intent, -1, null);
        settle();
        return screen();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Plays one step and returns the screen after it. */
    public String step(String line) throws Exception {
        String[] w = line.split("\\s+", 4);
        Activity top = current();
        switch (w[0]) {
            case "click":
                view(top, w[1]).performClick();
                break;
            case "tap":
                tap(view(top, w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : null);
                break;
            case "type":
                ((EditText) view(top, w[1])).setText(line.split("\\s+", 3)[2]);
                break;
            case "drag":
                drag(view(top, w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                break;
            case "grant":
            case "deny":
                // The answer goes straight to onRequestPermissionsResult with one result for every
                // permission in the last request, where a phone's prompt lets the user answer each
                // permission on its own.
                answerPrompt(top, w[0].equals("grant"));
                break;
            case "dialog":
                clickText(shownDialog().getWindow().getDecorView(), line.substring(7).trim());
                break;
            case "back":
                // Back is a direct onBackPressed call on the dialog or the top activity, not a key
                // event sent through the window as on a phone, so key listeners and onKeyDown
                // overrides never see it.
                if (shownDialog() != null) {
                    shownDialog().onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            case "wait":
                // Only the main looper's simulated clock moves ahead by these seconds, and no real
                // time passes here.
                shadowMainLooper().idleFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
                break;
            case "shot":
                shot(top, w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
        return screen();
    }

    private View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    /** Taps row pos of a list, or the view idName inside that row. */
    private void tap(View list, int pos, String idName) {
        View row;
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(pos);
            settleLayout();
            row = recycler.findViewHolderForAdapterPosition(pos).itemView;
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            adapterView.setSelection(pos);
            settleLayout();
            row = adapterView.getChildAt(pos - adapterView.getFirstVisiblePosition());
            if (idName == null) {
                adapterView.performItemClick(row, pos, adapterView.getItemIdAtPosition(pos));
                return;
            }
        }
        if (idName != null) {
            row = row.findViewById(row.getResources().getIdentifier(idName, "id", list.getContext().getPackageName()));
        }
        row.performClick();
    }

    /** A touch that goes down at fraction from of the view's width and up at fraction to. */
    private void drag(View view, float from, float to) {
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from * view.getWidth(), y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = (from + (to - from) * i / 5) * view.getWidth();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, to * view.getWidth(), y, 0));
    }

    private void answerPrompt(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        promptAnswered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the shown view with that text: a list entry through its list, anything else directly. */
    private boolean clickText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
            } else {
                view.performClick();
            }
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Saves the window, and a shown dialog over it, as NAME.png in the shots folder. */
    private void shot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (shownDialog() != null) {
            View dialog = shownDialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        shots.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(shots, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Lets the simulated clock run, so animations end and posted work runs, and waits for the
     * app's background threads, while it shows started activities and removes finished ones.
     */
    private void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 600000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            boolean moved = navigate();
            if (backgroundBusy()) {
                Thread.sleep(20);
                quiet = 0;
            } else {
                quiet = moved ? 0 : quiet + 1;
            }
        }
    }

    private void settleLayout() {
        shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    /** true while a thread that the app started (AsyncTask, Glide, plain threads) is working. */
    private static boolean backgroundBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (thread != Thread.currentThread() && !thread.isDaemon() && !thread.getName().equals("main")
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private boolean navigate() {
        boolean moved = false;
        Activity top = current();
        ShadowActivity.IntentForResult started;
        while (top != null && (started = shadowOf(top).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            // An intent that is neither a chooser nor names a component class is taken off the
            // queue and dropped without a trace, where a phone would resolve it to a matching app
            // or throw ActivityNotFoundException.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
                events.append("chooser: ").append(share.getAction()).append(" type=").append(share.getType())
                        .append(" stream=").append(stream).append('\n');
            } else if (intent.getComponent() != null) {
                open(intent, started.requestCode, top);
                moved = true;
            }
        }
        for (Screen screen : new ArrayList<>(stack)) {
            if (screen.activity.isFinishing()) {
                stack.remove(screen);
                if (screen.resumed) {
                    screen.controller.pause();
                }
                screen.controller.stop().destroy();
                if (screen.requestCode >= 0 && screen.caller != null) {
                    shadowOf(screen.caller).callOnActivityResult(screen.requestCode,
                            shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
                }
                moved = true;
            }
        }
        Screen last = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (last != null && !last.resumed) {
            last.controller.restart().resume();
            last.resumed = true;
        }
        return moved;
    }

    private void open(Intent intent, int requestCode, Activity caller) {
        Screen covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null && covered.resumed) {
            covered.controller.pause().stop();
            covered.resumed = false;
        }
        try {
            // Intent flags and the target's launch mode are never read, so every start pushes a
            // fresh screen; a phone would honour flags such as FLAG_ACTIVITY_CLEAR_TOP or a
            // singleTop activity by reusing or clearing screens.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Screen screen = new Screen();
            screen.controller = Robolectric.buildActivity(type, intent).setup();
            screen.activity = screen.controller.get();
            screen.caller = caller;
            screen.requestCode = requestCode;
            stack.add(screen);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current activity's name and visible texts, new toasts, a pending permission prompt, a shown dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        out.append("[").append(top == null ? "no activity" : top.getClass().getSimpleName()).append("]");
        if (top != null) {
            texts(top.getWindow().getDecorView(), out);
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != promptAnswered) {
                out.append("\npermission prompt: ").append(Arrays.toString(request.requestedPermissions));
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        }
        if (shownDialog() != null) {
            out.append("\ndialog:");
            texts(shownDialog().getWindow().getDecorView(), out);
        }
        out.append('\n').append(events);
        events.setLength(0);
        return out.toString().trim();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
