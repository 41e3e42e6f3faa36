package in.rennevel.driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import in.rennevel.driver.activities.Splash;

public class ActivityCancelView extends AppCompatActivity {
    Button cancel;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(32, 32);
        getWindow().setFlags(262144, 262144);
        setContentView(R.layout.activity_cancel_view);
        this.cancel = (Button) findViewById(R.id.ok_cancel);
        this.cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivityCancelView.this.setPref("inride", "false");
                Intent i = new Intent(ActivityCancelView.this, Splash.class);
                i.addFlags(268468224);
                ActivityCancelView.this.startActivity(i);
                ActivityCancelView.this.finish();
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (4 == event.getAction()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setPref(String str, String str2) {
        SharedPreferences.Editor editor = getSharedPreferences("userinfo", 0).edit();
        editor.putString(str, str2);
        editor.apply();
    }
}
