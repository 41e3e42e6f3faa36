/*
 * Tests the driver app's main screens: splash routing, the rides, profile and wallet tabs, ride
 * feedback, the cancel view and password reset, along with how refused replies and failed
 * connections show. Each test sets the replies it needs and opens a screen through AppTest's
 * helpers. It drives the screen with clicks and typed text, waits for the calls to reach the
 * server, and then checks the views, "userinfo" prefs, toasts, the next screen started and the
 * form fields that were sent.
 */
package in.rennevel.driver;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import in.rennevel.driver.activities.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    @Test
    public void splashOpensMainOrTheSavedRide() {
        // With no saved ride, Splash finishes at once and starts MainActivity, which next
        // consumes.
        assertTrue(open(Splash.class, null).isFinishing());
        next(MainActivity.class);
        // With inride "true" and saved ride details, Splash opens ActivityNewRide instead;
        // resp_text shows RIDE's ride_id "101".
        prefs().edit().putString("inride", "true").putString("ride_details", RideTest.RIDE.toString()).commit();
        open(Splash.class, null);
        assertEquals("101", text(next(ActivityNewRide.class), R.id.resp_text));
    }

    @Test
    public void ridesListShowsTheReply() throws Exception {
        // Two rows, so the wait below ends when both have been laid out.
        replies.put("rides", "{'result':[{'ride_date':'2026-12-15','start_place':'Aluva','end_place':'MG Road','rate':'84.50'},"
                + "{'ride_date':'2026-12-16','start_place':'Kaloor','end_place':'Vyttila','rate':'61.20'}]}");
        MainActivity main = open(MainActivity.class, null);
        RecyclerView list = main.findViewById(R.id.recyclerView1);
        // The rows appear only after the reply is handled and the list lays out, so the test polls
        // the child count.
        waitFor(() -> list.getChildCount() == 2);
        // driverid is the user_id "7" that AppTest stored.
        assertEquals("7", sent("rides").get("driverid"));
        TextView from = list.getChildAt(1).findViewById(R.id.start_place), rate = list.getChildAt(1).findViewById(R.id.rate);
        // The second row shows its rate with a rupee prefix: "61.20" shows as "₹61.20".
        assertEquals("Kaloor ₹61.20", from.getText() + " " + rate.getText());
    }

    @Test
    public void profileShowsTheDriver() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.tab_profile).performClick();
        // Waits on the vehicle number because the profile fields fill in only after the
        // edit_driver reply is handled.
        waitFor(() -> text(main, R.id.veh_no).equals("KL-07-1"));
        assertEquals("Arun 9847000001 Kerala Ernakulam Sedan", text(main, R.id.name) + " " + text(main, R.id.phone) + " "
                + text(main, R.id.state) + " " + text(main, R.id.district) + " " + text(main, R.id.veh_type));
        assertEquals("7", sent("edit_driver").get("driverid"));
        // No log message may contain the profile's display_pass value.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));
    }

    @Test
    public void walletRoundsTheBalanceAndAddFundGoesToCheckout() throws Exception {
        // A balance of 1250.755 should show as "1250.76", rounded to two places.
        replies.put("getBalance", "{'status':'success','result':[{'balance':1250.755}]}");
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.tab_wallet).performClick();
        waitFor(() -> text(main, R.id.llk).equals("1250.76"));
        // The balance call sends user_id under the key customerid.
        assertEquals("7", sent("getBalance").get("customerid"));
        main.findViewById(R.id.add_fund).performClick();
        // The first click has no amount, so it only shows a toast.
        assertEquals("Enter Amount", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.amount)).setText("150");
        main.findViewById(R.id.add_fund).performClick();
        // The typed amount is kept in MainActivity.amount_paying as the string "150".
        assertEquals("150", main.amount_paying);
        // The test expects the checkout to report that the payment did not complete.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment not completed"));
    }

    @Test
    public void feedbackReturnsToMain() throws Exception {
        replies.put("feedback", "{'status':'ok','msg':'Thanks'}");
        // Both extras are strings; the screen shows payable_amt with a rupee prefix.
        ActivityRideCompleted done = open(ActivityRideCompleted.class, new Intent().putExtra("payable_amt", "89.35").putExtra("ride_id", "102"));
        assertEquals("₹89.35", text(done, R.id.amt_final));
        ((RatingBar) done.findViewById(R.id.rating)).setRating(4);
        ((EditText) done.findViewById(R.id.comments)).setText("Good");
        done.findViewById(R.id.save).performClick();
        // An ok reply closes the screen and starts MainActivity, which next checks.
        waitFor(done::isFinishing);
        next(MainActivity.class);
        // The keys are sorted; the rating of 4 goes as "4" along with a fixed type of "1".
        assertEquals("{comment=Good, rating=4, ride_id=102, type=1}", sent("feedback").toString());
    }

    @Test
    public void cancelViewOkClearsTheRideAndOpensSplash() {
        // inride is set first so that OK visibly changes it to "false".
        prefs().edit().putString("inride", "true").commit();
        ActivityCancelView view = open(ActivityCancelView.class, null);
        view.findViewById(R.id.ok_cancel).performClick();
        assertEquals("false", prefs().getString("inride", ""));
        next(Splash.class);
    }

    @Test
    public void resetPasswordSendsOtpAndSavesTheNewPassword() throws Exception {
        // The OTP step compares the typed code with the reply's msg, "4321", as the next test
        // shows with "1111".
        replies.put("send_driver_reset_password", "{'status':'ok','msg':'4321','driverid':'7'}");
        replies.put("update_driver_password", "{'status':'ok','msg':'Password updated'}");
        ActivityResetPassword reset = open(ActivityResetPassword.class, null);
        ((EditText) reset.findViewById(R.id.mobile)).setText("9847000001");
        reset.findViewById(R.id.phone_next).performClick();
        waitFor(() -> shown(reset, R.id.otpviw));
        assertEquals("9847000001", sent("send_driver_reset_password").get("mobile"));
        ((EditText) reset.findViewById(R.id.otp)).setText("4321");
        reset.findViewById(R.id.otp_next).performClick();
        // The OTP check needs no call, so the reset screen shows right after the click, without
        // waiting.
        assertTrue(shown(reset, R.id.resetscreen));
        ((EditText) reset.findViewById(R.id.new_pass)).setText("n3w");
        ((EditText) reset.findViewById(R.id.c_new_pass)).setText("n3w");
        reset.findViewById(R.id.reset).performClick();
        waitFor(reset::isFinishing);
        assertEquals("{driverid=7, password=n3w}", sent("update_driver_password").toString());
    }

    @Test
    public void resetPasswordRefusesAWrongOtpAndBadPasswords() throws Exception {
        replies.put("send_driver_reset_password", "{'status':'ok','msg':'4321','driverid':'7'}");
        ActivityResetPassword reset = open(ActivityResetPassword.class, null);
        // No mobile number is typed, yet the reply still comes and the OTP view shows.
        reset.findViewById(R.id.phone_next).performClick();
        waitFor(() -> shown(reset, R.id.otpviw));
        ((EditText) reset.findViewById(R.id.otp)).setText("1111");
        reset.findViewById(R.id.otp_next).performClick();
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertTrue(!shown(reset, R.id.resetscreen));
        ((EditText) reset.findViewById(R.id.otp)).setText("4321");
        reset.findViewById(R.id.otp_next).performClick();
        // Each row holds the new password, its confirmation and the expected toast: empty, then
        // unconfirmed, then mismatched.
        String[][] cases = {{"", "", "Enter Password"}, {"a", "", "Confirm Password"}, {"a", "b", "Password not same"}};
        for (String[] c : cases) {
            ((EditText) reset.findViewById(R.id.new_pass)).setText(c[0]);
            ((EditText) reset.findViewById(R.id.c_new_pass)).setText(c[1]);
            reset.findViewById(R.id.reset).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Gives a stray call time to reach the server before the test checks that none came.
        settle();
        assertNull(received.get("update_driver_password"));
    }

    @Test
    public void aRefusedReplyShowsItsMsgAndKeepsTheScreen() throws Exception {
        replies.put("send_driver_reset_password", "{'status':'error','msg':'Mobile not registered'}");
        ActivityResetPassword reset = open(ActivityResetPassword.class, null);
        reset.findViewById(R.id.phone_next).performClick();
        waitForToast("Mobile not registered");
        // The number view stays and the OTP view stays hidden.
        assertTrue(shown(reset, R.id.numv) && !shown(reset, R.id.otpviw));
        replies.put("feedback", "{'status':'error','msg':'Ride not completed'}");
        ActivityRideCompleted done = open(ActivityRideCompleted.class, new Intent().putExtra("payable_amt", "1").putExtra("ride_id", "9"));
        done.findViewById(R.id.save).performClick();
        waitForToast("Ride not completed");
        // inride keeps the default "" because nothing set it in this test.
        assertTrue(!done.isFinishing() && !"false".equals(prefs().getString("inride", "")));
        // The progress bar is hidden again after the refusal.
        assertFalse(shown(done, R.id.progress_bar));
    }

    @Test
    public void aFailedConnectionShowsUnableToConnect() throws Exception {
        // With the server stopped, every call fails to connect.
        server.stop(0);
        open(MainActivity.class, null);
        waitForToast("Unable to connect to server");
        ShadowToast.reset();
        ActivityRideCompleted done = open(ActivityRideCompleted.class, new Intent().putExtra("payable_amt", "1").putExtra("ride_id", "9"));
        done.findViewById(R.id.save).performClick();
        waitForToast("Unable to connect to server");
        // The failed save neither closes the screen nor starts another.
        assertTrue(!done.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void aCallFailingAfterItsTabWasLeftIsDropped() throws Exception {
        // hold keeps all three tab calls waiting, so all are in flight while the tabs change.
        hold = true;
        MainActivity main = open(MainActivity.class, null);
        for (int tab : new int[]{R.id.tab_profile, R.id.tab_wallet, R.id.tab_rides}) {
            main.findViewById(tab).performClick();
            // Idling after each click lets that tab's call start before the next tab is chosen.
            shadowOf(main.getMainLooper()).idle();
        }
        waitFor(() -> received.keySet().containsAll(Arrays.asList("rides", "edit_driver", "getBalance")));
        // With no replies left, each released call gets an empty 404, which the app reports as a
        // connection failure.
        replies.clear();
        hold = false;
        waitForToast("Unable to connect to server");
        // Lets the replies to the tabs that were left be handled after the first toast.
        settle();
    }
}
