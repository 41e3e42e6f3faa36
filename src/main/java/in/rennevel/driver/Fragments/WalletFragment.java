/*
 * Shows the driver's wallet balance and starts a Razorpay checkout to add funds. onCreateView
 * binds the views, sets the add-fund click handler and calls getAmount. getAmount posts the user
 * id to getBalance and writes the rounded balance into the TextView. A click with a non-empty
 * amount stores the text on MainActivity's amount_paying, shows the progress bar and calls
 * startPayment. startPayment converts rupees to paise and opens checkout.
 */
package in.rennevel.driver.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.razorpay.BaseUtils;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import in.rennevel.driver.MainActivity;
import in.rennevel.driver.R;
import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment  implements PaymentResultListener {

    Button add_fund;
    EditText amount;
    ProgressBar pr;
    TextView balance;
    public WalletFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        add_fund = view.findViewById(R.id.add_fund);
        amount = view.findViewById(R.id.amount);
        pr = view.findViewById(R.id.pr);
        balance = view.findViewById(R.id.llk);
        add_fund.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an empty field is rejected here; text that is not a whole number passes and
                // is caught in startPayment.
                if(!amount.getText().toString().equals(""))
                {
                    // The entered text is stored on MainActivity before checkout opens, and the
                    // cast requires the host activity to be MainActivity.
                    pr.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).amount_paying = amount.getText().toString();
                    startPayment();
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(), "Enter Amount", Toast.LENGTH_LONG).show();
                }
            }
        });
        getAmount();
        return view;
    }

    public void startPayment() {
        /*
          Instantiate Checkout
         */
        Checkout checkout = new Checkout();

        /**
         * Set your logo here
         */
        checkout.setImage(R.drawable.logo_small);
        FragmentActivity activity = getActivity();
        try {
            // The amount is sent in paise, so "250" becomes 25000. Text such as "12.5" or "abc"
            // throws NumberFormatException, which the catch below handles.
            int amount_in_paise = Integer.parseInt(amount.getText().toString())*100;
            JSONObject options = new JSONObject();
            options.put("name", "Rennevel");
            options.put("description", "Saafir online taxi");
            options.put("currency", "INR");
            options.put("amount", String.valueOf(amount_in_paise));

            // Opens the checkout screen over the host activity with the options built above.
            checkout.open(activity, options);

        } catch(Exception e) {
            // Any exception from parsing, building the options or opening checkout ends here. The
            // progress bar shown by the click is hidden and the user sees "Invalid Amount".
            Log.i("ertr",e.getMessage());
            pr.setVisibility(View.GONE);
            Toast.makeText(activity.getApplicationContext(), "Invalid Amount", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
    }
    @Override
    public void onPaymentError(int code, String response) {
    }


    private void getAmount()
    {
        pr.setVisibility(View.VISIBLE);
        StringRequest request = new StringRequest(Request.Method.POST, Utils.base_url + "getBalance", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("final_jsonx1_1", response);
                try {
                    JSONObject root = new JSONObject(response);
                    // Only "success" updates the balance; any other status shows a generic error
                    // toast while the fragment is attached.
                    if (root.getString("status").equals("success")) {
                        JSONObject result = root.getJSONArray("result").getJSONObject(0);
                        // Reads the balance of the first result element as a double and passes it
                        // to BaseUtils.round with 2 before display.
                        balance.setText(String.valueOf(BaseUtils.round(result.getDouble("balance"),2)));
                    } else if(getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, after a non-success status and after a parse failure, so
                // the bar is hidden in every reply case.
                pr.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pr.setVisibility(View.GONE);
                if(getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                SharedPreferences pref = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                String user_id = pref.getString("user_id", "");
                // The user id goes out under the key customerid, and a missing id is sent as an
                // empty string. getActivity() must be non-null when Volley builds the body.
                param.put("customerid", user_id);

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
}
