package in.rennevel.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.rennevel.driver.ActivityNewRide;
import in.rennevel.driver.MainActivity;
import in.rennevel.driver.R;

/**
 * The launcher: back to the saved ride while one is going on, else the main screen.
 */
public class Splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        String inride = getSharedPreferences("userinfo", MODE_PRIVATE).getString("inride", "");
        startActivity(new Intent(this, inride.equals("true") ? ActivityNewRide.class : MainActivity.class));
        finish();
    }
}
