/*
 * Shows a spinner of choices fetched from the endpoint named in the intent and saves the chosen
 * one's id. loadChoices posts the extrakey extra as stateid, then appends to ids and to the
 * spinner's names in the same order, so a spinner position indexes ids directly. The save button
 * hands the id at the selected position to EditTextValues.save, which posts it under send_key and
 * closes the screen on ok. Save does nothing while ids is empty, that is before a successful load
 * or when the server returned no choices.
 */
package in.rennevel.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the driver's state, district or vehicle type from the choices that extra endpoint lists,
 * and saves the chosen id as extra send_key through update_driver.
 */
public class EditDropValues extends AppCompatActivity {
    Spinner choices;
    ProgressBar progressbar;
    /**
     * Ids of the loaded choices, parallel to the rows shown in the spinner.
     */
    List<String> ids = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_drop_values);
        setTitle(getIntent().getStringExtra("key"));
        this.choices = findViewById(R.id.choices);
        this.progressbar = findViewById(R.id.progressbar);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With no ids there is no valid position to look up, and ids.get would throw.
                if (!EditDropValues.this.ids.isEmpty()) {
                    EditTextValues.save(EditDropValues.this, EditDropValues.this.progressbar, "update_driver", EditDropValues.this.getIntent().getStringExtra("send_key"), EditDropValues.this.ids.get(EditDropValues.this.choices.getSelectedItemPosition()));
                }
            }
        });
        loadChoices();
    }

    private void loadChoices() {
        this.progressbar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.base_url + getIntent().getStringExtra("endpoint"), new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("ok")) {
                        JSONArray result = jsonObject.getJSONArray("result");
                        List<String> names = new ArrayList<>();
                        for (int i = 0; i < result.length(); i++) {
                            // id and name are appended together so index i in ids matches row i of
                            // the spinner.
                            EditDropValues.this.ids.add(result.getJSONObject(i).getString("id"));
                            names.add(result.getJSONObject(i).getString("name"));
                        }
                        EditDropValues.this.choices.setAdapter(new ArrayAdapter<>(EditDropValues.this, android.R.layout.simple_spinner_dropdown_item, names));
                        // Preselects the current value: indexOf gives -1 when selectedId is absent
                        // or unknown, and max turns that into the first row. Example: ids [4, 7,
                        // 9] with selectedId 7 selects row 1.
                        EditDropValues.this.choices.setSelection(Math.max(0, EditDropValues.this.ids.indexOf(EditDropValues.this.getIntent().getStringExtra("selectedId"))));
                    } else {
                        // A status other than ok leaves ids empty, so the save button stays inert.
                        Toast.makeText(EditDropValues.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Hidden after any reply, whether it parsed or not.
                EditDropValues.this.progressbar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EditDropValues.this.getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                EditDropValues.this.progressbar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The filter sent as stateid is always the extrakey extra, whichever endpoint the
                // intent names.
                params.put("stateid", EditDropValues.this.getIntent().getStringExtra("extrakey"));
                return params;
            }
        };
        // 500000 ms per attempt, with one retry allowed.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(stringRequest);
    }
}
