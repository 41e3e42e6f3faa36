/*
 * Edits one profile value and holds the static save that EditDropValues and EditTextValuesPass
 * also use. onCreate fills the screen from extras: the title from key, the input type from
 * inp_type and the starting text from data_val. save posts driverid from the userinfo preferences
 * plus one key/value pair, shows the reply's msg and finishes the calling activity only when
 * status is ok.
 */
package in.rennevel.driver;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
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

/**
 * Edits one text field of the driver's profile (extra send_key) and saves it through update_driver.
 */
public class EditTextValues extends AppCompatActivity {
    EditText value;
    ProgressBar progressbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_values);
        setTitle(getIntent().getStringExtra("key"));
        this.value = findViewById(R.id.value);
        // inp_type is an InputType flag set; without it the field takes plain text.
        this.value.setInputType(getIntent().getIntExtra("inp_type", InputType.TYPE_CLASS_TEXT));
        this.value.setText(getIntent().getStringExtra("data_val"));
        this.progressbar = findViewById(R.id.progressbar);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text is sent as typed, an empty string included.
                save(EditTextValues.this, EditTextValues.this.progressbar, "update_driver", EditTextValues.this.getIntent().getStringExtra("send_key"), EditTextValues.this.value.getText().toString());
            }
        });
    }

    /**
     * Posts the driver's id and key=value to endpoint; an ok reply closes the screen, any reply shows its msg.
     */
    static void save(final Activity activity, final ProgressBar progressbar, String endpoint, final String key, final String value) {
        // Shown here and hidden in both listeners, so every outcome clears it.
        progressbar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.base_url + endpoint, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The msg is shown before the status check, so a refusal also shows the
                    // server's reason.
                    Toast.makeText(activity.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    if (jsonObject.getString("status").equals("ok")) {
                        // finish closes whichever activity called save, not necessarily an
                        // EditTextValues screen.
                        activity.finish();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks msg or status, is only logged; the bar is
                    // still hidden after the catch.
                    e.printStackTrace();
                }
                progressbar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activity.getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                progressbar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("driverid", activity.getSharedPreferences("userinfo", MODE_PRIVATE).getString("user_id", ""));
                // key is the server field name; if it were driverid, this put would replace the id
                // put above.
                params.put(key, value);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        // The singleton builds its queue from the application context, so passing an activity here
        // does not keep that activity.
        VolleySingleton.getInstance(activity).addToRequestQueue(stringRequest);
    }
}
