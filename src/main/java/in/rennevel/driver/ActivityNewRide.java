/*
 * Runs one ride through its stages on the driver's side: accept or reject an offer, head to the
 * pickup, start, end or cancel. Each stage except reject is confirmed by a POST to the server
 * before the buttons change. onCreate fills the ride fields from one of three sources: the saved
 * "ride_details" JSON when the "inride" preference is "true", or one of two intent extra layouts.
 * Progress is kept in the "userinfo" shared preferences ("inride", "ride_stage", "ride_details",
 * start coordinates) so a later launch can rebuild the screen in the same stage. Ending waits for
 * a one-shot location fix before posting, and starting records one after the server confirms. The
 * navigation steps hand off to Google Maps and start floating widget services that carry the
 * customer's phone number.
 */
package in.rennevel.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import in.rennevel.driver.Service.FloatingWidgetCallService;
import in.rennevel.driver.Service.FloatingWidgetShowService;
import in.rennevel.driver.Service.SingleShotLocationProvider;
import in.rennevel.driver.activities.RennevelApplication;
import in.rennevel.driver.activities.Splash;
import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for all ride buttons. The ride identity and coordinates live in
 * fields that each request's getParams reads when the request is sent, not when it is built.
 */
public class ActivityNewRide extends AppCompatActivity implements View.OnClickListener {
    /**
     * Header views, filled once in onCreate. The phone view is also a tap-to-call control, and its
     * text is what the floating call widget receives.
     */
    TextView resp_text,name,phone,from,to;
    /**
     * Stage buttons. Which ones are visible encodes the ride stage; onCreate sets this from
     * "ride_stage", and each successful server reply sets it again.
     */
    Button accept,cancell_ride,reject,pick_customer,start,end_ride;
    /**
     * Progress overlay shown while a request is in flight. Every reply path hides it again,
     * including JSON parse failures and network errors.
     */
    RelativeLayout loading;
    /**
     * The ride id and customer token go into every server request. c_lat/c_lng are the pickup
     * point used for the directions link in pickCustomer. All four are empty strings until
     * onCreate fills them.
     */
    String ride_id="",c_token ="",c_lat="",c_lng="";
    /**
     * Copy of the ride fields, built only in the two intent branches of onCreate. acceptRequest
     * saves it as "ride_details" so a later launch with "inride" true can restore the same values.
     */
    JSONObject inride_details = new JSONObject();
    /**
     * Looked up in both location methods; the fix itself comes from SingleShotLocationProvider.
     */
    private LocationManager locationManager;
    /**
     * Drop coordinates used for navigation. getLocation overwrites them with the driver's current
     * fix just before endRide sends them.
     */
    String dest_lat="",dest_lng="";
    private Button mapview;

    /**
     * Binds views and listeners, then picks the ride source in this order: the saved ride first,
     * then the "xxcv" intent layout, else the bundle layout with pick_up_loc/drop_loc keys.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ride);
        resp_text = findViewById(R.id.resp_text);
        from = findViewById(R.id.from);
        to = findViewById(R.id.to);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);

        accept = findViewById(R.id.accept);reject = findViewById(R.id.reject);
        accept.setOnClickListener(this);
        reject.setOnClickListener(this);

        pick_customer = findViewById(R.id.pick_customer);
        pick_customer.setOnClickListener(this);
        start = findViewById(R.id.start);
        start.setOnClickListener(this);

        end_ride = findViewById(R.id.endr);
        mapview = findViewById(R.id.mapview);
        end_ride.setOnClickListener(this);


        loading = findViewById(R.id.progress_bar);
        cancell_ride = findViewById(R.id.cancell_ride);
        cancell_ride.setOnClickListener(this);
        mapview.setOnClickListener(this);

        // "inride" is compared with the string "true". A missing key reads as empty, so it falls
        // through to the intent branches.
        SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
        String inride = sharedPreferences.getString("inride", "");
        // Debug output only; the branch chosen below does not depend on it.
        if(getIntent().getExtras()!=null){
            System.out.println("values from map....."+getIntent().getStringExtra("from"));
        }
        if(inride.equals("true")){

            sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
            String ride_details = sharedPreferences.getString("ride_details", "");
            try {
                // Every key is read with getString, which throws on a missing key. The catch then
                // leaves later fields at their earlier values and skips the button setup. For
                // example, a saved JSON without "dest_lat" still sets lat/lng but leaves dest_lat
                // and dest_lng empty and the layout's default buttons showing.
                JSONObject json_obj = new JSONObject(ride_details);
                resp_text.setText(json_obj.getString("ride_id"));
                from.setText(json_obj.getString("from"));
                to.setText(json_obj.getString("to"));
                name.setText(json_obj.getString("name"));
                phone.setText(json_obj.getString("c_phone"));
                ride_id=json_obj.getString("ride_id");
                c_token=json_obj.getString("customer_token");
                c_lat = json_obj.getString("lat");
                c_lng = json_obj.getString("lng");
                dest_lat = json_obj.getString("dest_lat");
                dest_lng = json_obj.getString("dest_lng");

                sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                // Only "accepted" and "started" change the buttons; any other stage value keeps
                // the layout's defaults.
                String ride_stage = sharedPreferences.getString("ride_stage", "");

                // Accepted: pickup, start and cancel are offered, and accept and reject are hidden
                // so the offer cannot be answered again.
                if(ride_stage.equals("accepted")){
                    accept.setVisibility(View.GONE);
                    pick_customer.setVisibility(View.VISIBLE);
                    start.setVisibility(View.VISIBLE);
                    cancell_ride.setVisibility(View.VISIBLE);
                    reject.setVisibility(View.GONE);
                }else if(ride_stage.equals("started")){
                        accept.setVisibility(View.GONE);
                        pick_customer.setVisibility(View.GONE);
                        start.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        mapview.setVisibility(View.VISIBLE);
                        end_ride.setVisibility(View.VISIBLE);
                        cancell_ride.setVisibility(View.VISIBLE);
                    }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(getIntent().getStringExtra("xxcv")!=null){
            Log.i("hhhhhhh","f1: ");
            resp_text.setText(getIntent().getStringExtra("ride_id"));
            from.setText(getIntent().getStringExtra("from"));
            to.setText(getIntent().getStringExtra("to"));
            name.setText(getIntent().getStringExtra("name"));
            phone.setText(getIntent().getStringExtra("c_phone"));
            ride_id = getIntent().getStringExtra("ride_id");
            c_token = getIntent().getStringExtra("customer_token");
            c_lat = getIntent().getStringExtra("lat");
            c_lng = getIntent().getStringExtra("lng");
            dest_lat = getIntent().getStringExtra("dest_lat");
            dest_lng = getIntent().getStringExtra("dest_lng");
            try {
                inride_details.put("ride_id",getIntent().getStringExtra("ride_id"));
                inride_details.put("from",getIntent().getStringExtra("from"));
                inride_details.put("to",getIntent().getStringExtra("to"));
                inride_details.put("name",getIntent().getStringExtra("name"));
                inride_details.put("c_phone",getIntent().getStringExtra("c_phone"));
                inride_details.put("customer_token",getIntent().getStringExtra("customer_token"));
                inride_details.put("lat",getIntent().getStringExtra("lat"));
                inride_details.put("lng",getIntent().getStringExtra("lng"));
                inride_details.put("dest_lat",getIntent().getStringExtra("dest_lat"));
                inride_details.put("dest_lng",getIntent().getStringExtra("dest_lng"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Fallback layout: the addresses come from "pick_up_loc" and "drop_loc". Every absent
            // key defaults to an empty string, so each key is present in inride_details.
            Log.i("hhhhhhh","f2: ");
            resp_text.setText(getIntent().getExtras().getString("ride_id", ""));
            from.setText(getIntent().getExtras().getString("pick_up_loc", ""));
            to.setText(getIntent().getExtras().getString("drop_loc", ""));
            name.setText(getIntent().getExtras().getString("name", ""));
            phone.setText(getIntent().getExtras().getString("c_phone", ""));
            ride_id=getIntent().getExtras().getString("ride_id", "");
            c_token=getIntent().getExtras().getString("customer_token", "");
            c_lat = getIntent().getExtras().getString("lat", "");
            c_lng = getIntent().getExtras().getString("lng", "");
            dest_lat = getIntent().getExtras().getString("dest_lat", "");
            dest_lng = getIntent().getExtras().getString("dest_lng", "");

            try {
                inride_details.put("ride_id",getIntent().getExtras().getString("ride_id", ""));
                inride_details.put("from",getIntent().getExtras().getString("pick_up_loc", ""));
                inride_details.put("to",getIntent().getExtras().getString("drop_loc", ""));
                inride_details.put("name",getIntent().getExtras().getString("name", ""));
                inride_details.put("c_phone",getIntent().getExtras().getString("c_phone", ""));
                inride_details.put("customer_token",getIntent().getExtras().getString("customer_token", ""));
                inride_details.put("lat",getIntent().getExtras().getString("lat", ""));
                inride_details.put("lng",getIntent().getExtras().getString("lng", ""));
                inride_details.put("dest_lat",getIntent().getExtras().getString("dest_lat", ""));
                inride_details.put("dest_lng",getIntent().getExtras().getString("dest_lng", ""));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tapping the number dials it through makeCall, which first checks the call permission on
        // Android 6.0 and later.
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeCall(phone.getText().toString());
            }
        });
    }

    /**
     * Routes each tap by view id. Accept, cancel, pick, start and end talk to the server; reject
     * and map act locally.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.accept) {
            acceptRequest();

        } else if (i == R.id.reject) {
            // Reject clears the saved ride locally and closes the screen without contacting the
            // server.
            setPref("inride", "false");
            setPref("ride_details", "");
            finish();

        } else if (i == R.id.cancell_ride) {
            cancelRide();

        } else if (i == R.id.pick_customer) {
            pickCustomer();

        } else if (i == R.id.start) {
            startRide();

        } else if (i == R.id.endr) {
            // Ending needs the current location first; getLocation calls endRide once a fix
            // arrives.
            System.out.println("end ride clicked");
            getLocation();

        } else if (i == R.id.mapview) {
            // Starts the floating widgets before leaving for navigation. setPackage sends the
            // google.navigation intent to Google Maps for turn-by-turn directions to
            // dest_lat,dest_lng.
            drawoverotherapps();
            Uri gmmIntentUri = Uri.parse("google.navigation:q="+dest_lat+","+dest_lng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);

        }
    }

    /**
     * Posts the customer token and ride id to driver_cancel_ride. On status ok, "inride" is set to
     * false, so the next launch no longer restores this ride.
     */
    private void cancelRide() {
        loading.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST,Utils.base_url +"driver_cancel_ride", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("final_jsonx1_1nj",response);
                JSONObject json_obj = null;
                try {
                    json_obj = new JSONObject(response);

                    if (json_obj.getString("status").equals("ok")) {
                        setPref("inride", "false");
                        // When the app is already in the foreground, closing this screen is
                        // enough. Otherwise Splash is started before closing.
                        if(RennevelApplication.isActivityVisible() == true) //if app is already open
                        {
                            finish();
                        }
                        else
                        {
                            Intent intent = new Intent(ActivityNewRide.this, Splash.class);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        // Any other status shows the server's msg. A reply without msg throws into
                        // the catch, which still hides the progress overlay.
                        Toast.makeText(getApplicationContext(),json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                loading.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token",c_token);
                params.put("ride_id",ride_id);
                return params;
            }

        };
        // 500000 ms is about 8.3 minutes. On a retry, Volley adds the current timeout times the
        // multiplier, so with one retry and 1.0 the second attempt waits up to 1000000 ms.
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);
        // timeoutMs - Specifies the socket read timeout in milliseconds
        //maxNumRetries - The maximum number of retries
        // backoffMultiplier - A backoff multiplier for the policy

        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(strReq);
    }

    /**
     * Tells pickcustomer that the driver is heading to the pickup. On ok it starts the widgets,
     * opens driving directions to c_lat,c_lng and closes this screen.
     */
    private void pickCustomer() {
        loading.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST,Utils.base_url +"pickcustomer", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("final_jsonx1_1nj",response);
                JSONObject json_obj = null;
                try {
                    json_obj = new JSONObject(response);

                    if (json_obj.getString("status").equals("ok")) {
                        System.out.println("hhhhhhhhhhhhhhhhhhhhhhhhhhhhh");
                        accept.setVisibility(View.GONE);
                        pick_customer.setVisibility(View.GONE);
                        start.setVisibility(View.VISIBLE);
                        end_ride.setVisibility(View.VISIBLE);
                        mapview.setVisibility(View.VISIBLE);
                        // The widget services are started before the directions intent opens.
                        drawoverotherapps();

                        // Example: c_lat 12.9 and c_lng 77.6 give destination=12.9,77.6 with
                        // travelmode=driving.
                        String l = "https://www.google.com/maps/dir/?api=1&destination="+c_lat+","+c_lng+"&travelmode=driving";
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(l));
                        startActivity(intent2);

                        // finish() follows at once, so the visibility changes above last only
                        // until the screen closes. A later launch rebuilds the buttons from
                        // "ride_stage", which this reply does not change.
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                loading.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The driver id is read from preferences when the request is sent and is empty if
                // it was never stored.
                SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                String user_id = sharedPreferences.getString("user_id", "");
                params.put("rideId",ride_id);
                params.put("driverId",user_id);
                params.put("token",c_token);
                return params;
            }
        };
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);
        // timeoutMs - Specifies the socket read timeout in milliseconds
        //maxNumRetries - The maximum number of retries
        // backoffMultiplier - A backoff multiplier for the policy

        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(strReq);
    }

    /**
     * Hides reject before sending, and it stays hidden even if the request fails. Posts the ride,
     * driver, token and last known driver coordinates to driveRideUpdate.
     */
    private void acceptRequest() {
        reject.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST,Utils.base_url +"driveRideUpdate", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("final_jsonx1_1nj",response);
                JSONObject json_obj = null;
                try {
                    json_obj = new JSONObject(response);
                    if (json_obj.getString("status").equals("ok")) {
                        accept.setVisibility(View.GONE);
                        pick_customer.setVisibility(View.VISIBLE);
                        start.setVisibility(View.VISIBLE);
                        cancell_ride.setVisibility(View.VISIBLE);
                        // All three keys are needed for a relaunch to restore this ride: "inride"
                        // true selects the restore branch, "ride_details" supplies the fields and
                        // "accepted" picks the buttons.
                        setPref("ride_stage", "accepted");
                        setPref("inride", "true");
                        setPref("ride_details", inride_details.toString());

                        Toast.makeText(getApplicationContext(), json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText(getApplicationContext(),json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                loading.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                String user_id = sharedPreferences.getString("user_id", "");
                // last_lat/last_lng come from preferences written elsewhere; an empty string is
                // sent when none is stored.
                String last_lat = getSharedPreferences("userinfo", MODE_PRIVATE).getString("last_lat", "");
                String last_lng = getSharedPreferences("userinfo", MODE_PRIVATE).getString("last_lng", "");
                params.put("rideId",ride_id);
                params.put("driverId",user_id);
                params.put("token",c_token);
                params.put("lat",last_lat);
                params.put("lng",last_lng);
                // the customer token is left out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                Log.i("rfghghfd",loggedParams.toString());
                return params;
            }
        };
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);
        // timeoutMs - Specifies the socket read timeout in milliseconds
        //maxNumRetries - The maximum number of retries
        // backoffMultiplier - A backoff multiplier for the policy

        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(strReq);
    }

    /**
     * Posts to startRide. On ok it marks the stage "started", starts the widgets, records where
     * the ride began and opens a map pin on the drop point.
     */
    private void startRide() {
        loading.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST,Utils.base_url +"startRide", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("final_jsonx1_1nj",response);
                JSONObject json_obj = null;
                try {
                    json_obj = new JSONObject(response);

                    if (json_obj.getString("status").equals("ok")) {
                        accept.setVisibility(View.GONE);
                        pick_customer.setVisibility(View.GONE);
                        start.setVisibility(View.GONE);
                        end_ride.setVisibility(View.VISIBLE);
                        mapview.setVisibility(View.VISIBLE);
                        setPref("ride_stage", "started");
                        Toast.makeText(getApplicationContext(), json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                        drawoverotherapps();
                        // getStartLocation returns at once. The fix is saved later,
                        // asynchronously, as ride_start_lat/ride_start_lng, which endRide posts.
                        getStartLocation();
                        // The drop address text becomes the pin label. For example, dest 12.9,77.6
                        // and "Station" give maps?q=loc:12.9,77.6 (Station).
                        String drop = "http://maps.google.com/maps?q=loc:"+dest_lat+","+dest_lng + " ("+to.getText().toString()+")";
                        Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(drop));
                        startActivity(intent2);
                        finish();
                    }else {
                        Toast.makeText(getApplicationContext(),json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                loading.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                String user_id = sharedPreferences.getString("user_id", "");
                params.put("rideId",ride_id);
                params.put("driverId",user_id);
                params.put("token",c_token);
                return params;
            }
        };
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);
        // timeoutMs - Specifies the socket read timeout in milliseconds
        //maxNumRetries - The maximum number of retries
        // backoffMultiplier - A backoff multiplier for the policy

        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(strReq);
    }

    /**
     * Called only from getLocation's callback, after dest_lat/dest_lng were replaced by the
     * current fix. Posts the saved start coordinates as cur_lat/cur_lng along with those end
     * coordinates.
     */
    private void endRide() {
        loading.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST,Utils.base_url +"endRide", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("final_jsonx1_1njdd",response);
                JSONObject json_obj = null;
                try {
                    json_obj = new JSONObject(response);

                    if (json_obj.getString("status").equals("ok")) {
                        Toast.makeText(getApplicationContext(), "Ride Completed", Toast.LENGTH_SHORT).show();
                        // On success the ride is marked over, and the server's amt is passed to
                        // the completion screen as payable_amt together with the ride id.
                        setPref("inride", "false");
                        Intent intent = new Intent(ActivityNewRide.this, ActivityRideCompleted.class);
                        // A reply with status ok but no "amt" throws here after "inride" is
                        // already false. The catch then hides the overlay and the screen stays
                        // open.
                        intent.putExtra("payable_amt",json_obj.getString("amt"));
                        intent.putExtra("ride_id", ride_id);
                        startActivity(intent);
                        finish();
                    }else {
                        Toast.makeText(getApplicationContext(),json_obj.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    loading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loading.setVisibility(View.GONE);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                loading.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                String user_id = sharedPreferences.getString("user_id", "");
                // Start coordinates come from getStartLocation; if that fix never arrived, they
                // are sent as empty strings.
                String s_lat = getSharedPreferences("userinfo", MODE_PRIVATE).getString("ride_start_lat", "");
                String s_lng = getSharedPreferences("userinfo", MODE_PRIVATE).getString("ride_start_lng", "");
                params.put("rideId",ride_id);
                params.put("driverId",user_id);
                params.put("token",c_token);
                params.put("cur_lat",s_lat);
                params.put("cur_lng",s_lng);
                params.put("dest_lat",dest_lat);
                params.put("dest_lng",dest_lng);
                // the customer token is left out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                Log.i("rfghgh",loggedParams.toString());
                return params;
            }
        };
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);
        // timeoutMs - Specifies the socket read timeout in milliseconds
        //maxNumRetries - The maximum number of retries
        // backoffMultiplier - A backoff multiplier for the policy

        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(strReq);
    }

    /**
     * Asks for a single location update and ends the ride with it.
     */
    private void getLocation()
    {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        System.out.println("getLocation calling");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Without either location permission the method returns before asking for a location, so
        // no end request is sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("gtghyh","granted");
            return;
        }
        SingleShotLocationProvider.requestSingleUpdate(this,new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                Log.d("Location", "my location is" + location);
                // A null fix starts a fresh request, repeating until a location arrives. Each
                // repeat passes the permission check again.
                if(location!=null){
                    // The fix replaces the drop coordinates, so the end request and any later map
                    // navigation use the driver's current position.
                    dest_lat = String.valueOf(location.latitude);
                    dest_lng = String.valueOf(location.longitude);
                    endRide();
                }else{
                    getLocation();
                }
            }
        });
    }

    /**
     * Same single-fix pattern as getLocation, but the fix is stored in preferences instead of
     * being sent in a request.
     */
    private void getStartLocation()
    {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("gtghyh","granted");
            return;
        }
        SingleShotLocationProvider.requestSingleUpdate(this,new SingleShotLocationProvider.LocationCallback() {
            @Override
            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                Log.d("Location", "my location is " + location);
                if(location!=null){
                    // These locals shadow the fields of the same name, so the drop coordinates are
                    // not changed here.
                    String dest_lat = String.valueOf(location.latitude);
                    String dest_lng = String.valueOf(location.longitude);
                    setPref("ride_start_lat",dest_lat);
                    setPref("ride_start_lng",dest_lng);
                }else{
                    getStartLocation();
                }
            }
        });
    }

    /**
     * Places the call directly with ACTION_CALL, without going through the dialer.
     */
    @SuppressLint("MissingPermission")
    private void makeCall(final String number)
    {
        // From Android 6.0, CALL_PHONE is a runtime permission, so Dexter checks or requests it
        // and only the granted callback dials. Older versions grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Dexter.withActivity(ActivityNewRide.this)
                    .withPermission(Manifest.permission.CALL_PHONE)
                    .withListener(new PermissionListener()
                    {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            Intent intent2 = new Intent(Intent.ACTION_CALL);
                            intent2.setData(Uri.parse("tel:" + number));
                            startActivity(intent2);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // A denial places no call.
                            response.isPermanentlyDenied();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continuing the token lets the system permission dialog appear
                            // instead of stopping at the rationale.
                            token.continuePermissionRequest();

                        }
                    }).check();
        }
        else {
            Intent intent2 = new Intent(Intent.ACTION_CALL);
            intent2.setData(Uri.parse("tel:" + number));
            startActivity(intent2);
        }
    }

    /**
     * Writes one string into the shared "userinfo" file. apply() updates the in-memory copy at
     * once and writes to disk in the background, so a read right after sees the new value.
     */
    private void setPref(String key,String value){
        SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Starts both floating widget services and passes the call service the displayed phone number
     * as "phone".
     */
    private void drawoverotherapps(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0, drawing over other apps needs the user's approval. Without it, no
            // service starts and the settings screen opens instead, so the widgets can appear only
            // on a later call after approval.
            if (Settings.canDrawOverlays(this)) {

                //If the draw over permission is already granted, start the service
                System.out.println("second.............");
                startService(new Intent(this, FloatingWidgetShowService.class));
                Intent intent = new Intent(this, FloatingWidgetCallService.class);
                intent.putExtra("phone",phone.getText().toString());
                startService(intent);
            }else {
                RuntimePermissionForUser();
                Toast.makeText(getApplicationContext(),"System Alert Window Permission Is Required For Floating Widget.",Toast.LENGTH_LONG).show();
            }

        }else {
            // Below Android 6.0 the overlay permission needs no runtime approval, so both services
            // start directly.
            System.out.println("first.............");
            startService(new Intent(this, FloatingWidgetShowService.class));
            Intent intent = new Intent(this, FloatingWidgetCallService.class);
            intent.putExtra("phone",phone.getText().toString());
            startService(intent);
        }

    }

    /**
     * Opens the system overlay-permission screen for this package, using request code 563.
     */
    public void RuntimePermissionForUser() {

        //If the draw over permission is not available open the settings screen
        //to grant the permission.
        startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 563);

    }


}
