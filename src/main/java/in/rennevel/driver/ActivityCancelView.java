/*
 * Shows a non-modal cancel screen whose one button clears the driver's in-ride flag and restarts
 * the app from Splash in a fresh task. The window lets touches outside it reach what lies behind,
 * and onTouchEvent swallows the outside-touch events the window is asked to report.
 */
package in.rennevel.driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import in.rennevel.driver.activities.Splash;

public class ActivityCancelView extends AppCompatActivity {
    Button cancel;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the mask equal to the flag, setFlags turns on only that bit, so this call and the
        // next one add to each other.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.activity_cancel_view);
        this.cancel = findViewById(R.id.ok_cancel);
        this.cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // activity started next already reads "false".
                ActivityCancelView.this.setPref("inride", "false");
                Intent i = new Intent(ActivityCancelView.this, Splash.class);
                // NEW_TASK with CLEAR_TASK empties the current task, leaving Splash as its only
                // activity, so Back cannot return here.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ActivityCancelView.this.startActivity(i);
                ActivityCancelView.this.finish();
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // FLAG_WATCH_OUTSIDE_TOUCH makes these events arrive; returning true consumes them.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setPref(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
