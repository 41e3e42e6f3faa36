package in.rennevel.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do, under Robolectric, its host here: the manifest's launcher
 * activity (or -Dscreen=class with -Dextras=JSON, as a ride notification opens ActivityNewRide),
 * and each screen of the app that opens next. Prints the action bar title and the texts on the
 * screen once the server's replies are in. Then takes each step of -Dtap (comma-separated): a
 * text or a view id to tap, "id=text" to type into a view, "fix:lat:lng" for a location fix,
 * "pick:file" to choose that image in the chooser the app opened, or "launch" to open the app from
 * its icon again.
 * The "userinfo" user_id is the logged-in driver's, from -Duser_id; the app's permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    Application app = RuntimeEnvironment.getApplication();
    Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("user_id", System.getProperty("user_id", "1")).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("screen") != null) {
            intent = new Intent().setClassName(app, System.getProperty("screen"));
            JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, extras.getString(key));
            }
        }
        follow(intent);
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("-- " + tap);
            if (tap.startsWith("fix:")) {
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(Double.parseDouble(tap.split(":")[1]));
                location.setLongitude(Double.parseDouble(tap.split(":")[2]));
                shadowOf(locationManager).simulateLocation(location);
                follow(null);
            } else if (tap.startsWith("pick:")) {
                Activity activity = screens.peek().get();
                Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tap.substring(5)))));
                follow(null);
            } else if (tap.contains("=")) {
                ((TextView) view(tap.split("=", 2)[0])).setText(tap.split("=", 2)[1]);
            } else if (tap.equals("launch")) {
                follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            } else {
                view(tap).performClick();
                follow(null);
            }
        }
    }

    /**
     * Opens intent, then each screen of the app that the last one opened; goes back below the
     * screens that closed, and prints the one on top.
     */
    private void follow(Intent intent) throws Exception {
        settle();
        for (intent = intent != null ? intent : shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("-- opens " + intent);
                continue;
            }
            if (!screens.isEmpty()) {
                screens.peek().pause().stop();
            }
            screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            settle();
        }
        if (screens.size() > 1 && screens.peek().get().isFinishing()) {
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
            }
            screens.peek().restart().resume();
            settle();
        }
        Activity activity = screens.peek().get();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + (activity.isFinishing() ? " (closed)" : ""));
        print(activity.findViewById(android.R.id.content));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The view that shows that text, else the view of that id. */
    private View view(String name) {
        Activity activity = screens.peek().get();
        View view = find(activity.findViewById(android.R.id.content), name);
        return view != null ? view : activity.findViewById(activity.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
