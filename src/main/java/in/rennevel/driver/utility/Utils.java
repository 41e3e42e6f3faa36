package in.rennevel.driver.utility;

/**
 * Where the app finds its backend: the replacement server of stubs/server on this machine.
 */
public class Utils {
    public static String site_url = "http://localhost:8086/";
    public static String base_url = site_url + "api/";
}
