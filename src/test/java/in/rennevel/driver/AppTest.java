/*
 * Runs the app's screens under Robolectric against an HTTP server on a free localhost port,
 * started before each test and stopped after it. The handler names each call by the last segment
 * of its path, records the body in received, and answers with the reply from replies, or a 404
 * when none is set. Before each test the app's Utils URLs point at that server, user_id is "7" and
 * the profile reply is preset. Tests set replies before opening a screen because the handler reads
 * them only when a call arrives. Helpers idle the main looper while polling, parse the form bodies
 * that were sent, and build the screens the app started.
 */
package in.rennevel.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import in.rennevel.driver.utility.Utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric against an HTTP server on localhost that answers each
 * call with the reply a test sets, and records what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The edit_driver reply, written with single quotes that the handler turns into double quotes
     * before sending; subclasses reuse it, sometimes with a field replaced.
     */
    static final String PROFILE = "{'status':'success','result':[{'image_url':'uploads/p.jpg','name':'Arun','phone_number':'9847000001',"
            + "'sname':'Kerala','stateid':'1','display_pass':'secret','disname':'Ernakulam','districtid':'2','vehicletype_name':'Sedan',"
            + "'vehicle_type':'3','veh_no':'KL-07-1','rc':'uploads/rc.jpg','ic':'uploads/ic.jpg','license':'uploads/lc.jpg'}]}";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a call name to its reply body; it is concurrent because server threads read it while
     * the test thread writes it.
     */
    Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Maps a call name to the body of its latest request, so a repeated call overwrites the
     * earlier one.
     */
    Map<String, String> received = new ConcurrentHashMap<>();
    HttpServer server;
    /** While set, the server keeps every call waiting for its reply. */
    volatile boolean hold;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the URLs are set.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            received.put(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // Each held call polls every 10 ms and keeps its own pool thread busy until hold is
            // cleared.
            while (hold) {
                LockSupport.parkNanos(10_000_000);
            }
            // Every single quote becomes a double quote, including any inside values; a call with
            // no reply set gets an empty body.
            byte[] reply = replies.getOrDefault(name, "").replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // An empty reply gets 404 and length -1, which sends no body; otherwise 200 with the
            // exact byte count.
            exchange.sendResponseHeaders(reply.length > 0 ? 200 : 404, reply.length > 0 ? reply.length : -1);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // A cached pool runs each call on its own thread, so held calls do not block the ones
        // after them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Utils.site_url = "http://localhost:" + server.getAddress().getPort() + "/";
        Utils.base_url = Utils.site_url + "api/";
        // The "7" here is the driverid, driverId or customerid that tests expect in the fields
        // sent.
        prefs().edit().putString("user_id", "7").commit();
        replies.put("edit_driver", PROFILE);
    }

    @After
    public void stopServer() {
        // Releases held handlers first so their threads can finish; stop(0) then closes without
        // waiting.
        hold = false;
        server.stop(0);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of idle plus a 10 ms sleep make about 5 s; the final assert checks the
        // condition once more.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("waited 5 s in vain", condition.call());
    }

    /** Lets the app run a while, for what must not happen. */
    static void settle() throws Exception {
        // 30 rounds of 10 ms give the app about 0.3 s to do what the test expects it not to do.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The form fields of the last call of that name, once it has arrived. */
    Map<String, String> sent(String name) throws Exception {
        waitFor(() -> received.containsKey(name));
        // TreeMap sorts the keys, so toString gives a fixed order such as "{driverid=7,
        // name=Anil}".
        Map<String, String> fields = new TreeMap<>();
        for (String pair : received.get(name).split("&")) {
            String[] kv = pair.split("=", 2);
            // A pair without "=" maps to ""; an empty body gives the single key "".
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, as Android does when it
        // shows a screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Builds the screen of the app that was started last, as Android would. */
    <T extends Activity> T next(Class<T> cls) {
        // Each call takes the next intent off the queue, so consecutive calls step through the
        // screens in the order they were started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent != null && intent.getComponent().getClassName().equals(cls.getName()));
        return open(cls, intent);
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so a match that a later toast replaced is not seen.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
