package in.rennevel.driver.models;

/**
 * One finished ride of the driver, as the rides call lists it.
 */
public class MyRides {
    public final String ride_date, start_place, end_place, rate;

    public MyRides(String ride_date, String start_place, String end_place, String rate) {
        this.ride_date = ride_date;
        this.start_place = start_place;
        this.end_place = end_place;
        this.rate = rate;
    }
}
