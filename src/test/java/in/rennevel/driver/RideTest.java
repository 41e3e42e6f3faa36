/*
 * Tests the ride screen, ActivityNewRide, through its stages, opened either from a ride
 * notification's extras or rebuilt from the ride saved in "userinfo". It covers the screen's
 * accept, reject, pick, start, end, cancel, map and call actions and the floating widget services
 * a ride starts. RIDE holds the sample ride; fromNotification turns it into notification extras
 * and saved stores it with a stage. Location tests grant permission, enable the network provider
 * and feed fixes through fix. Checks cover the buttons each stage shows, the prefs written, the
 * intents and services started, and the form fields sent.
 */
package in.rennevel.driver;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Iterator;

import in.rennevel.driver.Service.FloatingWidgetCallService;
import in.rennevel.driver.Service.FloatingWidgetShowService;
import in.rennevel.driver.activities.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RideTest extends AppTest {
    /**
     * Filled in a static block because JSONObject.put throws a checked JSONException.
     */
    static final JSONObject RIDE = new JSONObject();

    static {
        String[] pairs = {"ride_id", "101", "from", "Aluva", "to", "MG Road", "name", "Meera", "c_phone", "9895000101",
                "customer_token", "tok", "lat", "10.1", "lng", "76.3", "dest_lat", "9.98", "dest_lng", "76.29"};
        try {
            // pairs alternates key and value, so each step of 2 stores one entry.
            for (int i = 0; i < pairs.length; i += 2) {
                RIDE.put(pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The ride request as its notification opens the screen. */
    ActivityNewRide fromNotification() throws Exception {
        Intent intent = new Intent();
        for (Iterator<String> keys = RIDE.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The notification names from and to as pick_up_loc and drop_loc; the other keys pass
            // through unchanged.
            intent.putExtra(key.equals("from") ? "pick_up_loc" : key.equals("to") ? "drop_loc" : key, RIDE.getString(key));
        }
        return open(ActivityNewRide.class, intent);
    }

    /** The ride as the app rebuilds it from "userinfo" at that stage. */
    ActivityNewRide saved(String stage) {
        // A null intent makes the screen read the ride and its stage from these prefs.
        prefs().edit().putString("inride", "true").putString("ride_details", RIDE.toString()).putString("ride_stage", stage).commit();
        return open(ActivityNewRide.class, null);
    }

    LocationManager locationAllowed() {
        // Only fine location is granted; the network provider is enabled so simulated fixes reach
        // listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return manager;
    }

    static void fix(LocationManager manager, double lat, double lng) {
        // The fix comes from the network provider, the one enabled in locationAllowed.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void showsTheRideFromItsNotificationAndRejectClearsIt() throws Exception {
        ActivityNewRide ride = fromNotification();
        assertEquals("101 Aluva MG Road Meera 9895000101", text(ride, R.id.resp_text) + " " + text(ride, R.id.from) + " "
                + text(ride, R.id.to) + " " + text(ride, R.id.name) + " " + text(ride, R.id.phone));
        // A new ride shows accept and reject but not start.
        assertTrue(shown(ride, R.id.accept) && shown(ride, R.id.reject) && !shown(ride, R.id.start));
        // A marker value, so the check below shows that reject cleared ride_details to "".
        prefs().edit().putString("ride_details", "x").commit();
        ride.findViewById(R.id.reject).performClick();
        assertTrue(ride.isFinishing());
        // "false " is inride "false" followed by an empty ride_details.
        assertEquals("false ", prefs().getString("inride", "") + " " + prefs().getString("ride_details", ""));
    }

    @Test
    public void acceptStoresTheRideAndShowsTheNextSteps() throws Exception {
        replies.put("driveRideUpdate", "{'status':'ok','msg':'Ride accepted'}");
        ActivityNewRide ride = fromNotification();
        ride.findViewById(R.id.accept).performClick();
        // pick_customer shows only after the accept reply is handled.
        waitFor(() -> shown(ride, R.id.pick_customer));
        assertTrue(shown(ride, R.id.start) && shown(ride, R.id.cancell_ride) && !shown(ride, R.id.accept));
        assertEquals("accepted true", prefs().getString("ride_stage", "") + " " + prefs().getString("inride", ""));
        // Re-parsing the stored string lets both sides come from the same JSONObject
        // serialization.
        assertEquals(RIDE.toString(), new JSONObject(prefs().getString("ride_details", "")).toString());
        // With no fix given, lat and lng go empty; token is RIDE's customer_token.
        assertEquals("{driverId=7, lat=, lng=, rideId=101, token=tok}", sent("driveRideUpdate").toString());
    }

    @Test
    public void pickCustomerOpensDirectionsAndStartsTheWidgets() throws Exception {
        replies.put("pickcustomer", "{'status':'ok','msg':'Picked'}");
        // Overlay permission lets the widget services start.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityNewRide ride = saved("accepted");
        ride.findViewById(R.id.pick_customer).performClick();
        waitFor(ride::isFinishing);
        // The directions go to the pickup point, RIDE's lat and lng 10.1,76.3.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=10.1,76.3&travelmode=driving",
                shadowOf(app).getNextStartedActivity().getDataString());
        // Each getNextStartedService call takes the next queued service: first
        // FloatingWidgetShowService, then one carrying the customer's phone.
        assertEquals(FloatingWidgetShowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("9895000101", shadowOf(app).getNextStartedService().getStringExtra("phone"));
        assertEquals("{driverId=7, rideId=101, token=tok}", sent("pickcustomer").toString());
    }

    @Test
    public void startStoresTheStageAndTheStartPoint() throws Exception {
        replies.put("startRide", "{'status':'ok','msg':'Started'}");
        LocationManager manager = locationAllowed();
        ActivityNewRide ride = saved("accepted");
        ride.findViewById(R.id.start).performClick();
        waitFor(ride::isFinishing);
        assertEquals("started", prefs().getString("ride_stage", ""));
        // The map point is dest_lat,dest_lng 9.98,76.29, labelled with RIDE's to value.
        assertEquals("http://maps.google.com/maps?q=loc:9.98,76.29 (MG Road)", shadowOf(app).getNextStartedActivity().getDataString());
        fix(manager, 10.5, 76.5);
        // The start point comes from the first fix after start and is stored as strings, here
        // "10.5" and "76.5".
        waitFor(() -> (prefs().getString("ride_start_lat", "") + "," + prefs().getString("ride_start_lng", "")).equals("10.5,76.5"));
    }

    @Test
    public void endRideAfterAFixOpensTheFare() throws Exception {
        replies.put("endRide", "{'status':'ok','msg':'Done','amt':'89.35'}");
        LocationManager manager = locationAllowed();
        // The saved start point is sent later as cur_lat and cur_lng.
        prefs().edit().putString("ride_start_lat", "10.5").putString("ride_start_lng", "76.5").commit();
        ActivityNewRide ride = saved("started");
        ride.findViewById(R.id.endr).performClick();
        // Ending waits for a fix, so the fix given after the click supplies dest 9.9,76.2.
        fix(manager, 9.9, 76.2);
        waitFor(ride::isFinishing);
        assertEquals("₹89.35", text(next(ActivityRideCompleted.class), R.id.amt_final));
        assertEquals("false", prefs().getString("inride", ""));
        // cur_ values come from the saved start and dest_ values from the fix.
        assertEquals("{cur_lat=10.5, cur_lng=76.5, dest_lat=9.9, dest_lng=76.2, driverId=7, rideId=101, token=tok}", sent("endRide").toString());
    }

    @Test
    public void endRideSendsNothingWithoutLocationPermission() throws Exception {
        // No location permission is granted here, so ending never sends.
        ActivityNewRide ride = saved("started");
        ride.findViewById(R.id.endr).performClick();
        settle();
        assertNull(received.get("endRide"));
        assertFalse(ride.isFinishing());
    }

    @Test
    public void cancelRideClearsInride() throws Exception {
        replies.put("driver_cancel_ride", "{'status':'ok','msg':'Cancelled'}");
        ActivityNewRide ride = saved("accepted");
        ride.findViewById(R.id.cancell_ride).performClick();
        waitFor(ride::isFinishing);
        assertEquals("false", prefs().getString("inride", ""));
        // Cancelling sends only ride_id and token.
        assertEquals("{ride_id=101, token=tok}", sent("driver_cancel_ride").toString());
    }

    @Test
    public void mapViewNavigatesToTheDestination() {
        ActivityNewRide ride = saved("started");
        ride.findViewById(R.id.mapview).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        // The navigation intent is pinned to the maps app's package.
        assertEquals("google.navigation:q=9.98,76.29 com.google.android.apps.maps", map.getDataString() + " " + map.getPackage());
    }

    @Test
    public void tappingThePhoneCallsOnceGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ActivityNewRide ride = saved("accepted");
        ride.findViewById(R.id.phone).performClick();
        // Each poll consumes one started activity, so intents other than the call are dropped
        // until the call shows up.
        waitFor(() -> {
            Intent call = shadowOf(app).getNextStartedActivity();
            return call != null && call.getAction().equals(Intent.ACTION_CALL) && call.getDataString().equals("tel:9895000101");
        });
    }

    @Test
    public void aSavedRideComesBackWithTheButtonsOfItsStage() {
        ActivityNewRide accepted = saved("accepted");
        assertEquals("Aluva", text(accepted, R.id.from));
        // The accepted stage offers pick and start; the started stage below offers end and map.
        assertTrue(shown(accepted, R.id.pick_customer) && shown(accepted, R.id.start) && !shown(accepted, R.id.accept) && !shown(accepted, R.id.endr));
        ActivityNewRide started = saved("started");
        assertTrue(shown(started, R.id.endr) && shown(started, R.id.mapview) && !shown(started, R.id.start) && !shown(started, R.id.pick_customer));
    }

    @Test
    public void theWidgetsGoBackToTheRideAndCallTheCustomer() throws Exception {
        replies.put("startRide", "{'status':'ok','msg':'Started'}");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ActivityNewRide ride = saved("accepted");
        ride.findViewById(R.id.start).performClick();
        waitFor(ride::isFinishing);
        // Clears what start opened, so next below sees only what the widget starts.
        shadowOf(app).clearNextStartedActivities();
        // Each service is built from the next queued intent; startCommand gets flags 0 and start
        // id 1.
        FloatingWidgetShowService show = Robolectric.buildService(FloatingWidgetShowService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        FloatingWidgetCallService call = Robolectric.buildService(FloatingWidgetCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // widget_open starts Splash, which opens the saved ride 101.
        widget(show, R.id.widget_open).performClick();
        next(Splash.class);
        assertEquals("101", text(next(ActivityNewRide.class), R.id.resp_text));
        widget(call, R.id.widget_call).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:9895000101", dial.getAction() + " " + dial.getDataString());
    }

    static View widget(Service service, int id) {
        // Searches the views the service added to its WindowManager, returning null when none has
        // that id.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void aRefusedStepShowsItsMsgAndKeepsTheStage() throws Exception {
        // A refused accept shows msg and leaves the stage unchanged.
        replies.put("driveRideUpdate", "{'status':'error','msg':'Ride taken'}");
        ActivityNewRide ride = fromNotification();
        ride.findViewById(R.id.accept).performClick();
        waitForToast("Ride taken");
        assertTrue(!shown(ride, R.id.pick_customer) && !ride.isFinishing());
        // inride keeps the default "" because the refused accept stored nothing.
        assertEquals("", prefs().getString("inride", ""));
    }
}
