/*
 * Lets the driver replace any of three document images and upload only the replaced ones. onCreate
 * builds each image view through show, which loads the current image from a server path in an
 * intent extra and, on a tap, opens an ImagePicker that puts the picked image into that view and
 * tags it "data". The picker needs the permission and activity-result callbacks, so those
 * overrides pass them to the picker the last tap created. upload posts the driver id plus one JPEG
 * part per view whose tag is not the empty string, and an ok reply closes the screen.
 */
package in.rennevel.driver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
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

/**
 * Shows the driver's three documents; a tapped one is replaced by a picked image, and save uploads
 * the replaced ones to update_driver_docs as parts ic, rc and license.
 */
public class EditDocsActivity extends AppCompatActivity {
    /**
     * lc is sent as the license part; the order of these views must match the names array in
     * getByteData.
     */
    ImageView ic, rc, lc;
    /**
     * A new picker is made on every tap of a document, so the forwarded callbacks reach the picker
     * of the latest tap.
     */
    ImagePicker imagePicker;
    ProgressBar progressbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_docs);
        // Each extra holds a path relative to Utils.site_url; a missing or empty extra leaves the
        // image the layout gives.
        this.ic = show(R.id.img_ic, "img_ic");
        this.rc = show(R.id.img_rc, "img_rc");
        this.lc = show(R.id.img_lc, "img_lc");
        this.progressbar = findViewById(R.id.progressbar);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditDocsActivity.this.upload();
            }
        });
    }

    private ImageView show(int id, String extra) {
        final ImageView img = findViewById(id);
        String path = getIntent().getStringExtra(extra);
        if (path != null && !path.equals("")) {
            // Picasso shows profile_noimage until the download finishes.
            Picasso.with(getApplicationContext()).load(Utils.site_url + path).placeholder(R.drawable.profile_noimage).into(img);
        }
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditDocsActivity.this.imagePicker = new ImagePicker(EditDocsActivity.this, null, new OnImagePickedListener() {
                    public void onImagePicked(Uri imageUri) {
                        img.setImageURI(imageUri);
                        // The tag marks this view as replaced; getByteData skips views whose tag
                        // equals the empty string.
                        img.setTag("data");
                    }
                });
                EditDocsActivity.this.imagePicker.choosePicture(true);
            }
        });
        return img;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the permission answer to the picker so it can go on with the pick.
        this.imagePicker.handlePermission(requestCode, grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result reaches the picker; a cancelled pick leaves the view and its
        // tag as they were.
        if (resultCode == RESULT_OK) {
            this.imagePicker.handleActivityResult(resultCode, requestCode, data);
        }
    }

    private void upload() {
        // Hidden again by both listeners, so every outcome clears it.
        this.progressbar.setVisibility(View.VISIBLE);
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, Utils.base_url + "update_driver_docs", new Response.Listener<NetworkResponse>() {
            public void onResponse(NetworkResponse response) {
                EditDocsActivity.this.progressbar.setVisibility(View.GONE);
                try {
                    // The multipart request returns the raw response, so the body bytes are made
                    // into text here before JSON parsing.
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    Toast.makeText(EditDocsActivity.this.getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    // The msg is shown whatever the status and only ok closes the screen; a reply
                    // that is not JSON or lacks msg or status is just logged and the screen stays
                    // open.
                    if (jsonObject.getString("status").equals("ok")) {
                        EditDocsActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EditDocsActivity.this.getApplicationContext(), "Unable to connect to server", Toast.LENGTH_LONG).show();
                EditDocsActivity.this.progressbar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The driver id comes from the userinfo preferences, empty if none is saved.
                params.put("driverid", EditDocsActivity.this.getSharedPreferences("userinfo", MODE_PRIVATE).getString("user_id", ""));
                return params;
            }

            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                String[] names = {"ic", "rc", "license"};
                ImageView[] images = {EditDocsActivity.this.ic, EditDocsActivity.this.rc, EditDocsActivity.this.lc};
                for (int i = 0; i < images.length; i++) {
                    // Example: if only rc was picked, the map holds one entry, rc, with file name
                    // rc.jpg and the view's drawable as JPEG bytes.
                    if (!images[i].getTag().equals("")) {
                        params.put(names[i], new VolleyMultipartRequest.DataPart(names[i] + ".jpg", AppHelper.getFileDataFromDrawable(EditDocsActivity.this.getBaseContext(), images[i].getDrawable()), "image/jpeg"));
                    }
                }
                return params;
            }
        };
        // 500000 ms is a little over eight minutes per attempt, with one retry allowed.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 1, 1.0f));
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(request);
    }
}
