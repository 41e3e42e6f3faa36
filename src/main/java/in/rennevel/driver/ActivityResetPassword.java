/*
 * Resets a driver's password in three steps, each shown as its own panel: phone number, OTP, then
 * new password. The phone_next click posts the number to send_driver_reset_password; on an "ok"
 * status the reply's msg is kept as the expected code and its driverid is kept for the final
 * request, and the OTP panel replaces the number panel. otp_next compares the typed code with the
 * kept value on the device before it reveals the password panel. reset posts driverid and the
 * confirmed password to update_driver_password and closes the screen on success, so sent_otp and
 * driver_id carry the state from step to step.
 */
package in.rennevel.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class ActivityResetPassword extends AppCompatActivity implements View.OnClickListener {
    EditText cnew_pass;
    EditText mobile;
    EditText new_pass;
    LinearLayout numv;
    EditText otp;
    Button otp_next;
    LinearLayout otpviw;
    /**
     * Holds the code from the last successful send request and is empty until one succeeds.
     */
    String sent_otp = "";
    Button phone_next;
    ProgressBar progressbar;
    Button reset;
    LinearLayout resetscreen;
    /**
     * Set from the send response's driverid and posted unchanged by submitOtp; it is empty until a
     * send succeeds.
     */
    String driver_id = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
    }

    private void initViews() {
        this.progressbar = findViewById(R.id.progressbar);
        this.mobile = findViewById(R.id.mobile);
        this.mobile.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        this.otp = findViewById(R.id.otp);
        this.new_pass = findViewById(R.id.new_pass);
        this.cnew_pass = findViewById(R.id.c_new_pass);
        this.numv = findViewById(R.id.numv);
        this.otpviw = findViewById(R.id.otpviw);
        this.resetscreen = findViewById(R.id.resetscreen);
        this.phone_next = findViewById(R.id.phone_next);
        this.otp_next = findViewById(R.id.otp_next);
        this.reset = findViewById(R.id.reset);
        this.phone_next.setOnClickListener(this);
        this.otp_next.setOnClickListener(this);
        this.reset.setOnClickListener(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.otp_next:
                Log.i("jjjjj", "onClick: ");
                // This is an exact, case-sensitive match with no trimming: a stored "1234" matches
                // "1234" but not " 1234".
                if (this.otp.getText().toString().equals(this.sent_otp)) {
                    this.otpviw.setVisibility(View.GONE);
                    this.resetscreen.setVisibility(View.VISIBLE);
                    return;
                }
                Toast.makeText(getApplicationContext(), "Invalid OTP", Toast.LENGTH_LONG).show();
                return;
            case R.id.phone_next:
                sendOtp();
                return;
            case R.id.reset:
                // The checks run in order: empty new password, then empty confirmation, then
                // equality. submitOtp runs only when both fields are non-empty and identical, so
                // "abc" and "abd" stop at the mismatch toast.
                if (this.new_pass.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Enter Password", Toast.LENGTH_LONG).show();
                    return;
                } else if (this.cnew_pass.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Confirm Password", Toast.LENGTH_LONG).show();
                    return;
                } else if (this.cnew_pass.getText().toString().equals(this.new_pass.getText().toString())) {
                    submitOtp();
                    return;
                } else {
                    Toast.makeText(getApplicationContext(), "Password not same", Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                return;
        }
    }

    private void sendOtp() {
        this.progressbar.setVisibility(View.VISIBLE);
        // The progress bar shown above is hidden in both callbacks. In the success callback the
        // hide comes after the try, so it also runs when the reply is not valid JSON or lacks
        // status or msg.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.base_url + "send_driver_reset_password", new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i("final_jsonx1_1", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("ok")) {
                        // msg carries the code on success and an error text otherwise, so it is
                        // stored only in this branch; the else branch shows it as a toast.
                        ActivityResetPassword.this.sent_otp = jsonObject.getString("msg");
                        ActivityResetPassword.this.driver_id = jsonObject.getString("driverid");
                        ActivityResetPassword.this.numv.setVisibility(View.GONE);
                        ActivityResetPassword.this.otpviw.setVisibility(View.VISIBLE);
                        // Focus moves to the OTP field and the keyboard is asked to show for it,
                        // because the number panel that held focus is now gone.
                        ActivityResetPassword.this.otp.requestFocus();
                        ((InputMethodManager) ActivityResetPassword.this.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(ActivityResetPassword.this.otp, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        Toast.makeText(ActivityResetPassword.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActivityResetPassword.this.progressbar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ActivityResetPassword.this.getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                ActivityResetPassword.this.progressbar.setVisibility(View.GONE);
            }
        }){
            // Volley calls getParams when it builds the form body, so the mobile text is read when
            // the request is sent, not when this object is created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", ActivityResetPassword.this.mobile.getText().toString());
                return params;
            }
        };
        // The timeout is 500000 ms per attempt (about 8.3 minutes), with one retry; the backoff
        // multiplier of 1.0 gives the retry the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        // The request runs asynchronously on the shared queue, so the callbacks above fire after
        // this method has returned.
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(stringRequest);
    }

    private void submitOtp() {
        this.progressbar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.base_url + "update_driver_password", new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.i("final_jsonx1_1", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // On "ok" the server message is shown and the screen closes; any other status
                    // shows the message and keeps the password panel open for another try.
                    if (jsonObject.getString("status").equals("ok")) {
                        Toast.makeText(ActivityResetPassword.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                        ActivityResetPassword.this.finish();
                    } else {
                        Toast.makeText(ActivityResetPassword.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActivityResetPassword.this.progressbar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(ActivityResetPassword.this.getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                ActivityResetPassword.this.progressbar.setVisibility(View.GONE);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("driverid", ActivityResetPassword.this.driver_id);
                // The confirmation field is sent. onClick calls submitOtp only when it equals the
                // new-password field, so both hold the same text.
                params.put("password", ActivityResetPassword.this.cnew_pass.getText().toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(stringRequest);
    }
}
