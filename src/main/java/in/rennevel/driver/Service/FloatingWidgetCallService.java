/*
 * A floating widget that calls the phone number from the start intent. The initializer sets the
 * call layout and a 160 pixel offset from the top before the parent's onCreate reads them.
 */
package in.rennevel.driver.Service;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;

import in.rennevel.driver.R;

/**
 * A call button over other apps that calls the customer's number (extra "phone").
 */
public class FloatingWidgetCallService extends FloatingWidgetShowService {
    String phone = "";

    {
        layout = R.layout.floating_widget_call;
        y = 160;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("phone") != null) {
            phone = intent.getStringExtra("phone");
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onClick(View view) {
        // With CALL_PHONE granted the call starts at once; without it the dialer opens with the
        // number filled in.
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(granted ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
