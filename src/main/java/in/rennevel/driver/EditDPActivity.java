/*
 * Lets a driver replace the profile photo: the current photo is loaded from the server, tapping it
 * opens an image picker, and save uploads the picked image as a multipart POST. The picker's
 * callback puts the chosen image into the ImageView and sets its tag to "data". The upload later
 * reads both that drawable and that tag, so the view itself is the state shared between picking
 * and saving. Permission and activity results are forwarded to the picker, which exists only after
 * the image has been tapped.
 */
package in.rennevel.driver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.myhexaville.smartimagepicker.ImagePicker;
import com.myhexaville.smartimagepicker.OnImagePickedListener;
import com.squareup.picasso.Picasso;

import in.rennevel.driver.utility.AppHelper;
import in.rennevel.driver.utility.Utils;
import in.rennevel.driver.utility.VolleyMultipartRequest;
import in.rennevel.driver.utility.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDPActivity extends AppCompatActivity implements View.OnClickListener {
    Button cancel;
    ImageView dp;
    ImageView image;
    ImagePicker imagePicker;
    ProgressBar progressbar;
    Button save;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dp);
        this.image = findViewById(R.id.new_image);
        this.save = findViewById(R.id.save_image);
        this.cancel = findViewById(R.id.cancel);
        this.save.setOnClickListener(this);
        this.cancel.setOnClickListener(this);
        this.progressbar = findViewById(R.id.progressbar);
        if (getIntent().getStringExtra("image_url") != "") {
            // The path from the intent is appended to Utils.site_url, and the placeholder drawable
            // is shown while the image loads.
            Picasso.with(getApplicationContext()).load(Utils.site_url + getIntent().getStringExtra("image_url")).placeholder(R.drawable.profile_noimage).into(this.image);
            Log.i("uijiuj", Utils.site_url + getIntent().getStringExtra("image_url"));
        }
        this.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditDPActivity.this.setImage(EditDPActivity.this.image);
            }
        });
    }

    /**
     * imagePicker is assigned only in setImage, so these results go to the picker created by the
     * latest tap on the image.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.imagePicker.handlePermission(requestCode, grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is passed on, so a cancelled pick leaves the current image and its tag
        // unchanged.
        if (resultCode == RESULT_OK) {
            this.imagePicker.handleActivityResult(resultCode, requestCode, data);
        }
    }

    private void setImage(final ImageView imgs) {
        // A new picker is built on every tap, replacing the previous one held in the field.
        this.imagePicker = new ImagePicker(this, null, new OnImagePickedListener() {
            public void onImagePicked(Uri imageUri) {
                imgs.setImageURI(imageUri);
                // The tag records that a local image was picked; getByteData checks it before
                // adding the photo part.
                imgs.setTag("data");
            }
        });
        this.imagePicker.choosePicture(true);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                return;
            case R.id.save_image:
                create();
                return;
            default:
                return;
        }
    }

    private void create() {
        this.progressbar.setVisibility(View.VISIBLE);
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, Utils.base_url + "update_driver_photo", new Response.Listener<NetworkResponse>() {
            public void onResponse(NetworkResponse response) {
                // The response bytes are decoded with the platform default charset.
                String resultResponse = new String(response.data);
                // The bar is hidden before parsing, so it disappears even when the reply is not
                // valid JSON.
                EditDPActivity.this.progressbar.setVisibility(View.GONE);
                Log.i("hhhhhh", resultResponse);
                try {
                    if (new JSONObject(resultResponse).getString("status").equals("ok")) {
                        Toast.makeText(EditDPActivity.this.getApplicationContext(), "Succes", Toast.LENGTH_SHORT).show();
                        EditDPActivity.this.finish();
                    } else {
                        Toast.makeText(EditDPActivity.this.getApplicationContext(), "Error...", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                String errorMessage = "Unknown error";
                NetworkResponse networkResponse = error.networkResponse;
                // With no response there was no HTTP reply. getClass().equals matches only the
                // exact TimeoutError and NoConnectionError classes and no subclasses, and every
                // other case stays "Unknown error".
                if (networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMessage = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMessage = "Failed to connect server";
                    }
                } else {
                    String result = new String(networkResponse.data);
                    // The status-code mapping sits inside the try, so if the error body is not
                    // JSON or lacks status or message, the text stays "Unknown error" whatever the
                    // code.
                    try {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");
                        Log.e("Error Status", status);
                        Log.e("Error Message", message);
                        // For example, a 401 whose message is "Session expired" becomes "Session
                        // expired Please login again"; codes other than 404, 401, 400 and 500 keep
                        // "Unknown error".
                        if (networkResponse.statusCode == 404) {
                            errorMessage = "Resource not found";
                        } else if (networkResponse.statusCode == 401) {
                            errorMessage = message + " Please login again";
                        } else if (networkResponse.statusCode == 400) {
                            errorMessage = message + " Check your inputs";
                        } else if (networkResponse.statusCode == 500) {
                            errorMessage = message + " Something is getting wrong";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("Error", errorMessage);
                Toast.makeText(EditDPActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                EditDPActivity.this.progressbar.setVisibility(View.GONE);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // driverid comes from user_id in the userinfo preferences and falls back to an
                // empty string when that key is absent.
                params.put("driverid", EditDPActivity.this.getSharedPreferences("userinfo", MODE_PRIVATE).getString("user_id", ""));
                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                // The photo part is added only when the tag is not the empty string; after a pick
                // the tag is "data", so the picked image is included.
                if (!EditDPActivity.this.image.getTag().equals("")) {
                    Log.i("files_uppp", "file1: ");

                    // AppHelper turns the ImageView's current drawable into bytes, which are sent
                    // under the field "photo" as photo.jpg with type image/jpeg.
                    params.put("photo", new VolleyMultipartRequest.DataPart("photo.jpg", AppHelper.getFileDataFromDrawable(EditDPActivity.this.getBaseContext(), EditDPActivity.this.image.getDrawable()), "image/jpeg"));

                }

                return params;
            }
        };
        // The timeout is 500000 ms per attempt with one retry, and the multiplier of 1.0 keeps the
        // same timeout for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(request);
    }
}
