/*
 * Takes a new password twice and saves it under the key password at update_driver_password through
 * EditTextValues.save. The save button checks in order: first field empty, confirmation empty,
 * then equality. Only an exact match posts, and each failing check just shows a toast and stays on
 * the screen.
 */
package in.rennevel.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Changes the driver's password through update_driver_password, checked as ActivityResetPassword checks it.
 */
public class EditTextValuesPass extends AppCompatActivity {
    EditText new_pass, cnew_pass;
    ProgressBar progressbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_values_pass);
        setTitle(getIntent().getStringExtra("key"));
        this.new_pass = findViewById(R.id.new_pass);
        // The first field starts from data_val while the confirmation starts empty, so a prefilled
        // value must still be typed again.
        this.new_pass.setText(getIntent().getStringExtra("data_val"));
        this.cnew_pass = findViewById(R.id.c_new_pass);
        this.progressbar = findViewById(R.id.progressbar);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (new_pass.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Enter Password", Toast.LENGTH_LONG).show();
                } else if (cnew_pass.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Confirm Password", Toast.LENGTH_LONG).show();
                } else if (cnew_pass.getText().toString().equals(new_pass.getText().toString())) {
                    // The confirmation is the value sent; it equals the first field at this point.
                    EditTextValues.save(EditTextValuesPass.this, progressbar, "update_driver_password", "password", cnew_pass.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), "Password not same", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
