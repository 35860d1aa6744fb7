package com.calvarix.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.braravio.library.WFHelper;
import com.calvarix.android.activity.SplashActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/** Runs the app the way the system would under Robolectric, against the backend stand-in. */
public final class AppDriver {
    private AppDriver() {}

    /** Starts the stand-in (once per JVM) with its seed data, on a host that runs Retrofit's callbacks as Android does. */
    public static BackendServer backend() {
        androidRetrofit();
        BackendServer server = BackendServer.start();
        server.reset();
        // a test is a new process: the library's process-wide token holder starts empty, not with a token the reset dropped
        ReflectionHelpers.setStaticField(WFHelper.class, "instance", ReflectionHelpers.callConstructor(WFHelper.class));
        // nor do an earlier test's screens still hear the local broadcasts (sign-in) and answer them with its old token
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return server;
    }

    /**
     * Waits until the token requests the app makes on its own threads and AsyncTask's pool (a token found
     * invalid is replaced by a new one) have finished and stayed finished, so none lands after a sign-in.
     */
    public static void awaitTokenRequests() {
        int[] quiet = new int[1];
        waitUntil("the app's token requests", () -> (quiet[0] = Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(f -> f.getClassName().contains("TokenRequest") || f.getMethodName().equals("getWfToken")))
                ? 0 : quiet[0] + 1) > 3);
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity an activity asked for, once it has asked. */
    public static Intent nextStartedActivity() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent[] next = new Intent[1];
        waitUntil("an activity to be started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Launches the launcher activity with the given intent and follows it to the activity it opens. */
    public static Intent launch(Intent launcherIntent) {
        // a new start: what an earlier screen asked to open is not what the launcher opens
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent).setup();
        Intent next = nextStartedActivity();
        splash.pause().stop().destroy();
        return next;
    }

    /** Starts the app from its launcher and returns the shell it opens, on its first screen. */
    public static StartActivity startApp() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        StartActivity start = show(StartActivity.class, next);
        awaitTokenRequests();
        return start;
    }

    /** Creates, starts and resumes the activity for an intent and lets its first requests finish. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(shownTexts(group.getChildAt(i)));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file (real pixels under the native graphics mode). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The host's part: Retrofit picks its Android platform (callbacks on the main looper) by the VM name,
     * which is "Dalvik" on a phone; its platform class is set up once per Robolectric sandbox.
     */
    private static void androidRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppDriver.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Signs an account in through the app's own request, as its sign-in dialog does. */
    public static void signIn(String user, String pass) {
        boolean[] done = new boolean[1];
        RequestManager.getInstance(ApplicationProvider.getApplicationContext()).authUser(user, pass, new IAuthentificationListener() {
            @Override public void loginSuccess() { done[0] = true; }
            @Override public void loginFailed() { throw new AssertionError("sign-in failed"); }
            @Override public void logoutSuccess() { }
            @Override public void loadPreferencesData() { }
        });
        waitUntil("sign-in", () -> done[0]);
    }
}
