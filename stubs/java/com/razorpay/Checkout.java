/*
 * Stand-in for Razorpay's checkout, a billing service that can't be had here. It takes no payment:
 * open always answers unpaid, as an error to the activity when it is a PaymentResultListener.
 */
package com.razorpay;

import android.app.Activity;

import org.json.JSONObject;

public class Checkout {
    public static final int PAYMENT_UNAVAILABLE = 2;

    public void setImage(int image) {
    }

    public void open(Activity activity, JSONObject options) {
        if (activity instanceof PaymentResultListener) {
            ((PaymentResultListener) activity).onPaymentError(PAYMENT_UNAVAILABLE, "Payment not completed: no payment service here");
        }
    }
}
