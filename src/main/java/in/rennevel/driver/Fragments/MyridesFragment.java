/*
 * Shows the signed-in driver's past rides in a vertical list. onCreateView binds the RecyclerView
 * and the progress bar, then calls getridesData. getridesData posts the driver id from the
 * "userinfo" preferences to the rides endpoint. On a reply, populateRec parses the JSON and
 * installs a new adapter over the shared input list; on a network error only a toast appears. The
 * views must be bound before the request goes out, because both callbacks touch pb and
 * recyclerView1.
 */
package in.rennevel.driver.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.rennevel.driver.R;
import in.rennevel.driver.adapters.MyridesAdapter;
import in.rennevel.driver.models.MyRides;
import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyridesFragment extends Fragment {
    public MyridesFragment() {
        // Required empty public constructor
    }

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView1 ;
    ProgressBar pb;
    /**
     * Backing list for the adapter; populateRec clears and refills it on each reply, so rows from
     * an earlier load never pile up.
     */
    List<MyRides> input = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_myrides, container, false);

                 recyclerView1 = v.findViewById(R.id.recyclerView1);
                layoutManager = new LinearLayoutManager(getActivity());
                recyclerView1.setLayoutManager(layoutManager);

                pb = v.findViewById(R.id.progressbar);


                    // Called only after pb and recyclerView1 are assigned, since getridesData
                    // shows the bar at once and the reply handler fills the list.
                    getridesData();

                    return v;
    }

    private void populateRec(String s){
        input.clear();
        try {
            JSONObject jsonRootObject = new JSONObject(s);
            // Expects a root object with a "result" array; for example, two ride objects there
            // yield two rows. A missing key or a body that is not a JSON object throws
            // JSONException, which keeps whatever rows were added before the failure.
            JSONArray jsonArray = jsonRootObject.getJSONArray("result");

            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString throws if any of the four fields is absent, which ends the loop at
                // that element.
                input.add(new MyRides(jsonObject.getString("ride_date"),jsonObject.getString("start_place"),jsonObject.getString("end_place"),jsonObject.getString("rate")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse failure, so the list shows the rows parsed so far, possibly
        // none.
        mAdapter = new MyridesAdapter(input);
        recyclerView1.setAdapter(mAdapter);

    }
    private void getridesData(){

        pb.setVisibility(View.VISIBLE);
        // Volley delivers both callbacks on the main thread, so they may update the views
        // directly.
        StringRequest request = new StringRequest(Request.Method.POST, Utils.base_url+"rides" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.i("final_jsonx1_1", response);
                pb.setVisibility(View.GONE);
                populateRec(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                }
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                // Built when Volley sends the request, so getActivity() must still be non-null
                // then; a missing user_id is sent as an empty string.
                SharedPreferences pref = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                String driver_id = pref.getString("user_id","");
                System.out.println("dirver id..."+driver_id);

                params.put("driverid", driver_id);
                return params;
            }
        };
        // Sets a per-attempt timeout of 500000 ms (500 s), with Volley's default retry count and
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getActivity().getBaseContext()).addToRequestQueue(request);

    }
}
