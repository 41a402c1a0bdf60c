package com.belrono.wwallpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.belrono.wwallpro.walpactivities.WalpHomeActivity;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** Runs the app against the stand-in server, whose answers Volley and Picasso deliver on the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void waitUntil(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle(50);
        }
    }

    /** Lets the app run for a while: its looper, and real time for the server to answer. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(Math.min(millis, 20));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity an intent names, as Android would for the app. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The home screen once its settings have come and its tabs are built. */
    public static WalpHomeActivity startHome() {
        return homeController().get();
    }

    /** The same, kept by its controller so that a test can pause and resume it. */
    public static ActivityController<WalpHomeActivity> homeController() {
        ActivityController<WalpHomeActivity> home = Robolectric.buildActivity(WalpHomeActivity.class).setup();
        TabLayout tabs = home.get().findViewById(R.id.tab);
        waitUntil("the home tabs", () -> tabs.getTabCount() == 3);
        return home;
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The URLs of the requests the app puts on its Volley queue from now on. */
    public static List<String> recordRequests() {
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        try {
            RequestQueue queue = (RequestQueue) queueField().get(VolleySingleton.getInstance(RuntimeEnvironment.getApplication()));
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) urls.add(request.getUrl());
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return urls;
    }

    private static Field queueField() throws NoSuchFieldException {
        Field field = VolleySingleton.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        return field;
    }

    /**
     * From now on the server answers each request whose URL matches urlPattern with this body, or
     * fails it when the body is null; the others reach it as before.
     */
    public static void serverAnswers(String urlPattern, String body) {
        try {
            Network server = new BasicNetwork(new HurlStack());
            RequestQueue queue = new RequestQueue(new NoCache(), request -> {
                if (!Pattern.compile(urlPattern).matcher(request.getUrl()).find()) return server.performRequest(request);
                if (body == null) throw new ServerError();
                return new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList());
            });
            queue.start();
            queueField().set(VolleySingleton.getInstance(RuntimeEnvironment.getApplication()), queue);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The server stops answering: connections go through a proxy port where nothing listens. */
    public static void serverDown(boolean down) {
        if (down) {
            proxy(9);
        } else {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Connections go through a proxy at this port on this machine, until serverDown(false). */
    public static void proxy(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Switches the phone's network off or on. */
    @SuppressWarnings("deprecation")
    public static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        if (on) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(manager).addNetwork(ShadowNetwork.newInstance(1), wifi);
            shadowOf(manager).setActiveNetworkInfo(wifi);
        } else {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }

    public static void scrollToEnd(RecyclerView list) {
        scrollTo(list, list.getAdapter().getItemCount() - 1);
    }

    public static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(50);
    }

    public static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** The app may write to external storage, as when the user has allowed it. */
    public static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
