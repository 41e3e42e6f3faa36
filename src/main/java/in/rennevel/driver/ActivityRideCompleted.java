/*
 * Ends a ride by showing the payable amount from the launching intent and collecting a star rating
 * and a comment. submit posts ride_id, a fixed type of "1", the rounded rating and the comment to
 * the feedback endpoint. On an "ok" status it clears the in-ride preference and restarts
 * MainActivity in a fresh task; otherwise it only shows the server message.
 */
package in.rennevel.driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRideCompleted extends AppCompatActivity {
    TextView amt_final;
    EditText comments;
    RelativeLayout progress_bar;
    String ride_id = "";
    RatingBar simpleRatingBar;
    Button submit;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_completed);
        this.amt_final = findViewById(R.id.amt_final);
        this.comments = findViewById(R.id.comments);
        this.submit = findViewById(R.id.save);
        this.progress_bar = findViewById(R.id.progress_bar);
        this.simpleRatingBar = findViewById(R.id.rating);
        // With five stars set here, getRating returns a value from 0 to 5.
        this.simpleRatingBar.setNumStars(5);
        if (getIntent().getStringExtra("payable_amt") != "") {
            // ride_id is read from the intent only in this branch; when the branch is skipped,
            // submit sends the empty default.
            this.ride_id = getIntent().getStringExtra("ride_id");
            // The amount is shown as passed in, prefixed with the Rs string resource and with no
            // formatting applied.
            this.amt_final.setText(getString(R.string.Rs) + getIntent().getStringExtra("payable_amt"));
        }
        this.submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityRideCompleted.this.submit();
            }
        });
    }

    /**
     * The progress bar is shown first and hidden at the end of either callback. In the success
     * callback the hide follows the try, so it also runs after a JSON error.
     */
    private void submit() {
        this.progress_bar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.base_url + "feedback", new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("ok")) {
                        // The in-ride flag is cleared before MainActivity starts, and apply makes
                        // the new value readable in memory at once.
                        ActivityRideCompleted.this.setPref("inride", "false");
                        Intent intent = new Intent(ActivityRideCompleted.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this activity and everything below it,
                        // so Back cannot return to the finished ride.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ActivityRideCompleted.this.startActivity(intent);
                        Toast.makeText(ActivityRideCompleted.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                        ActivityRideCompleted.this.finish();
                    } else {
                        Toast.makeText(ActivityRideCompleted.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActivityRideCompleted.this.progress_bar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ActivityRideCompleted.this.getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                ActivityRideCompleted.this.progress_bar.setVisibility(View.GONE);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("ride_id", ActivityRideCompleted.this.ride_id);
                params.put("type", "1");
                // Math.round on the float rating gives an int rounded half up, so 3.5 stars is
                // sent as "4" and an untouched bar as "0".
                params.put("rating", String.valueOf(Math.round(ActivityRideCompleted.this.simpleRatingBar.getRating())));
                params.put("comment", ActivityRideCompleted.this.comments.getText().toString());
                Log.i("rfghgh", params.toString());
                return params;
            }
        };
        // The timeout is 500000 ms per attempt with one retry; the multiplier of 1.0 keeps the
        // same timeout for the retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(stringRequest);
    }

    private void setPref(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
