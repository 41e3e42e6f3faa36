/*
 * Stand-in for Razorpay's BaseUtils: the one helper the app calls, rounding a value to some places.
 */
package com.razorpay;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BaseUtils {
    public static double round(double value, int places) {
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
