/*
 * Shows the driver's profile and opens an editor for each field. Every onResume posts the driver
 * id to the edit_driver endpoint again, so values changed in the editor activities appear on
 * return. handleResponse copies the first result into the views, and into fields that onClick
 * reads later. Display text lives in each TextView, while server ids and the password sit in view
 * tags, which onClick hands to the editors as selectedId, extrakey or data_val. A Firebase
 * instance id is fetched each time the view is created and kept in firebasetoken.
 */
package in.rennevel.driver.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.hdodenhof.circleimageview.CircleImageView;

import in.rennevel.driver.EditDPActivity;
import in.rennevel.driver.EditDocsActivity;
import in.rennevel.driver.EditDropValues;
import in.rennevel.driver.EditTextValues;
import in.rennevel.driver.EditTextValuesPass;
import in.rennevel.driver.R;
import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener{
    CircleImageView prof;
    TextView name, phone, state, password, district, veh_type, veh_no, documents;
    ImageButton profile_img_edt;
    /**
     * image_url stays null until handleResponse succeeds; firebasetoken is set asynchronously by
     * updateToken.
     */
    String firebasetoken, image_url;

    /**
     * The document links start as empty strings, so the documents editor receives empty values
     * until a successful load replaces them.
     */
    String rc_link = "",ic_link="",license_link="";
    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        prof = view.findViewById(R.id.prof_image);
        name = view.findViewById(R.id.name);
        name.setOnClickListener(this);
        phone = view.findViewById(R.id.phone);
        phone.setOnClickListener(this);
        state = view.findViewById(R.id.state);
        state.setOnClickListener(this);
        password = view.findViewById(R.id.password);
        password.setOnClickListener(this);
        district = view.findViewById(R.id.district);
        district.setOnClickListener(this);
        veh_type = view.findViewById(R.id.veh_type);
        veh_type.setOnClickListener(this);
        veh_no = view.findViewById(R.id.veh_no);
        veh_no.setOnClickListener(this);
        documents = view.findViewById(R.id.documents);
        documents.setOnClickListener(this);
        profile_img_edt = view.findViewById(R.id.profile_img_edt);
        profile_img_edt.setOnClickListener(this);

        // Starts the token fetch without waiting, so onCreateView returns before the result
        // arrives.
        updateToken();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreateView refreshes the fields each time the user comes
        // back from an editor activity.
        loadDriverdetails();
    }

    private void loadDriverdetails()
    {
        // Posts only the driver id; the reply arrives on the main thread and goes to
        // handleResponse.
        StringRequest request = new StringRequest(Request.Method.POST, Utils.base_url + "edit_driver", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the reply carries the driver's password, so only its length is logged
                Log.i("final_jsonx1_1", "edit_driver reply of " + response.length() + " chars");

                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                // Evaluated when Volley builds the body, so the fragment must still be attached; a
                // missing user_id becomes an empty string.
                SharedPreferences pref = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                String user_id = pref.getString("user_id", "");
                System.out.println("user_id" + user_id);
                param.put("driverid", user_id);

                return param;
            }
        };
        // Sets 500000 ms per attempt, with Volley's default retry count and backoff multiplier.
        int MY_SOCKET_TIMEOUT_MS = 500000;
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getActivity().getBaseContext()).addToRequestQueue(request);

    }

    private void handleResponse(String res)
    {
        try {
            JSONObject root = new JSONObject(res);
            // Any status other than "success" leaves the views and links as they were and shows no
            // message.
            if(root.getString("status").equals("success")){
                // Only the first element of the result array is used; an empty array throws
                // JSONException, which the catch below absorbs.
                JSONObject result = root.getJSONArray("result").getJSONObject(0);
                image_url = result.getString("image_url");
                name.setText(result.getString("name"));
                phone.setText(result.getString("phone_number"));
                state.setText(result.getString("sname"));
                // The tags keep the server ids behind the shown names. onClick passes them as
                // selectedId, and the state id also decides whether the district editor may open
                // and is sent to it.
                state.setTag(result.getString("stateid"));
                // The password is kept only as a tag, never shown as text, and becomes data_val
                // for the password editor.
                password.setTag(result.getString("display_pass"));
                district.setText(result.getString("disname"));
                district.setTag(result.getString("districtid"));
                veh_type.setText(result.getString("vehicletype_name"));
                veh_type.setTag(result.getString("vehicle_type"));
                veh_no.setText(result.getString("veh_no"));
                // Saved to the "userinfo" preferences so that code outside this fragment can read
                // the vehicle type id.
                setPref("vehicle_type", result.getString("vehicle_type"));
                rc_link = result.getString("rc");
                ic_link = result.getString("ic");
                // A missing key throws after the earlier fields are already set, so a partial
                // reply leaves a mix of new and old values.
                license_link = result.getString("license");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setPref(String key, String val)
    {
        // Skipped when the fragment is detached; apply() queues the write without blocking the
        // main thread.
        if(getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(key, val);
            edit.apply();
        }
    }
    @Override
    public void onClick(View v) {
        // Each case fills extras for the chosen editor: key is the label, data_val the current
        // value, inp_type an InputType constant and send_key the server field. The drop-down
        // editor also takes endpoint, extrakey and selectedId.
        Intent pref_Activity;
        switch (v.getId()) {
            case R.id.name:
                pref_Activity = new Intent(getActivity(), EditTextValues.class);
                pref_Activity.putExtra("key", "Name");
                pref_Activity.putExtra("data_val", name.getText().toString());
                pref_Activity.putExtra("inp_type", InputType.TYPE_CLASS_TEXT);
                pref_Activity.putExtra("send_key", "name");
                startActivity(pref_Activity);
                break;
            case R.id.phone:
                pref_Activity = new Intent(getActivity(), EditTextValues.class);
                pref_Activity.putExtra("key", "Mobile Number");
                pref_Activity.putExtra("data_val", phone.getText().toString());
                pref_Activity.putExtra("inp_type", InputType.TYPE_CLASS_PHONE);
                pref_Activity.putExtra("send_key", "phone_number");
                startActivity(pref_Activity);
                break;
            case R.id.state:
                pref_Activity = new Intent(getActivity(), EditDropValues.class);
                pref_Activity.putExtra("key", "State");
                pref_Activity.putExtra("data_val", state.getText().toString());
                pref_Activity.putExtra("inp_type", InputType.TYPE_CLASS_TEXT);
                pref_Activity.putExtra("send_key", "stateid");
                pref_Activity.putExtra("endpoint", "state");
                pref_Activity.putExtra("extrakey", "");
                // getTag() is non-null only after handleResponse has run, so the tag-based cases
                // assume a successful load.
                pref_Activity.putExtra("selectedId", state.getTag().toString());
                startActivity(pref_Activity);
                break;
            case R.id.password:
                pref_Activity = new Intent(getActivity(), EditTextValuesPass.class);
                pref_Activity.putExtra("key", "Password");
                pref_Activity.putExtra("data_val", password.getTag().toString());
                pref_Activity.putExtra("send_key", "phone_number");
                startActivity(pref_Activity);
                break;
            case R.id.district:
                pref_Activity = new Intent(getActivity(), EditDropValues.class);
                pref_Activity.putExtra("key", "District");
                pref_Activity.putExtra("data_val", district.getText().toString());
                pref_Activity.putExtra("inp_type", InputType.TYPE_CLASS_TEXT);
                pref_Activity.putExtra("send_key", "districtid");
                pref_Activity.putExtra("endpoint", "district");
                pref_Activity.putExtra("selectedId", district.getTag().toString());
                // An empty state id means no state is set. The user then gets a toast instead of
                // the editor, since the district editor is given the state id through extrakey.
                if(state.getTag().toString().equals(""))
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Select State", Toast.LENGTH_LONG).show();
                }
                else
                {
                    pref_Activity.putExtra("extrakey", state.getTag().toString());
                    startActivity(pref_Activity);
                }
                break;
            case R.id.veh_type:
                pref_Activity = new Intent(getActivity(), EditDropValues.class);
                pref_Activity.putExtra("key", "Vehicle Type");
                pref_Activity.putExtra("data_val", veh_type.getText().toString());
                pref_Activity.putExtra("inp_type", InputType.TYPE_CLASS_TEXT);
                pref_Activity.putExtra("send_key", "vehicle_type");
                pref_Activity.putExtra("endpoint", "vehicle_types");
                pref_Activity.putExtra("extrakey", "");
                pref_Activity.putExtra("selectedId", veh_type.getTag().toString());
                startActivity(pref_Activity);
                break;
            case R.id.veh_no:

                pref_Activity = new Intent(getActivity(), EditTextValues.class);
                pref_Activity.putExtra("key", "Vehicle No");
                pref_Activity.putExtra("data_val", veh_no.getText().toString());
                pref_Activity.putExtra("inp_type", InputType.TYPE_CLASS_TEXT);
                pref_Activity.putExtra("send_key", "veh_no");
                startActivity(pref_Activity);
                break;
            case R.id.documents:
                // Passes the three document links as loaded, or empty strings if no load has
                // succeeded.
                pref_Activity = new Intent(getActivity(), EditDocsActivity.class);
                pref_Activity.putExtra("img_ic", ic_link);
                pref_Activity.putExtra("img_rc", rc_link);
                pref_Activity.putExtra("img_lc", license_link);
                startActivity(pref_Activity);
                break;
            case R.id.profile_img_edt:
                pref_Activity = new Intent(getActivity(), EditDPActivity.class);
                // Still null if the profile has not loaded yet.
                pref_Activity.putExtra("image_url", image_url);
                startActivity(pref_Activity);
                break;
        }
    }


    private void updateToken(){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure nothing is stored, and firebasetoken keeps its previous
                        // value.
                        if (task.isSuccessful()) {
                            String newToken = task.getResult().getToken();

                            Log.i("newtoken",newToken);
                            firebasetoken = task.getResult().getToken();
                        }
                    }
                });
    }


}
