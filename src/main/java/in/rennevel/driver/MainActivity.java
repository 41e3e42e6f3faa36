/*
 * Hosts one fragment at a time in the container and swaps it from three tabs; it also receives
 * Razorpay payment results. Each tab click builds a new fragment and replaces the current one, so
 * no fragment state carries over between switches. On first launch the rides fragment is shown,
 * and after recreation the fragment manager brings back the last one. The success toast shows
 * amount_paying, which stays empty unless something sets it before the payment.
 */
package in.rennevel.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.razorpay.PaymentResultListener;

import in.rennevel.driver.Fragments.MyridesFragment;
import in.rennevel.driver.Fragments.ProfileFragment;
import in.rennevel.driver.Fragments.WalletFragment;

/**
 * The driver's main screen: rides, profile and wallet, one at a time, switched by the tabs.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, PaymentResultListener {
    /**
     * Text put after R.string.Rs in the success toast; empty by default.
     */
    public String amount_paying = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.tab_rides).setOnClickListener(this);
        findViewById(R.id.tab_profile).setOnClickListener(this);
        findViewById(R.id.tab_wallet).setOnClickListener(this);
        // A non-null state means the fragment manager restored the previous fragment, and showing
        // rides here would replace it.
        if (savedInstanceState == null) {
            show(new MyridesFragment());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_rides:
                show(new MyridesFragment());
                break;
            case R.id.tab_profile:
                show(new ProfileFragment());
                break;
            case R.id.tab_wallet:
                show(new WalletFragment());
                break;
        }
    }

    private void show(Fragment fragment) {
        // replace drops whatever the container held; with no back stack entry, back leaves the
        // activity instead of returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        Toast.makeText(getApplicationContext(), "Paid " + getString(R.string.Rs) + amount_paying, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPaymentError(int code, String response) {
        // Shows Razorpay's error text as given; the code is not used.
        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
    }
}
