/*
 * Draws a small view over other apps for as long as the service runs. onCreate inflates layout,
 * makes the service its click listener and adds it to the window manager at the top start corner,
 * moved down by y pixels; onDestroy removes it. Subclasses set layout and y in an initializer,
 * which runs before onCreate reads them. A tap opens Splash, which picks the screen to return to,
 * and stops the service, which takes the widget away.
 */
package in.rennevel.driver.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import in.rennevel.driver.R;
import in.rennevel.driver.activities.Splash;

/**
 * A small widget over other apps while the driver follows the map; tapping it brings the app back
 * to the ride.
 */
public class FloatingWidgetShowService extends Service implements View.OnClickListener {
    int layout = R.layout.floating_widget_show;
    int y = 0;
    View widget;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        widget = LayoutInflater.from(this).inflate(layout, null);
        widget.setOnClickListener(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = y;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(widget, params);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, Splash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(widget);
    }
}
