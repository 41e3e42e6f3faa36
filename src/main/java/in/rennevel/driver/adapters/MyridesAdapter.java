/*
 * Binds a list of MyRides to rows of row_myrides in a RecyclerView. The adapter keeps the list it
 * is given, not a copy, so a change to that list shows only after the caller notifies the adapter.
 */
package in.rennevel.driver.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.rennevel.driver.R;
import in.rennevel.driver.models.MyRides;

import java.util.List;

public class MyridesAdapter extends RecyclerView.Adapter<MyridesAdapter.ViewHolder> {
    private final List<MyRides> values;

    public MyridesAdapter(List<MyRides> values) {
        this.values = values;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ride_date, start_place, end_place, rate;

        ViewHolder(View v) {
            super(v);
            // The four text views are looked up once per row view, and binding reuses them.
            ride_date = v.findViewById(R.id.ride_date);
            start_place = v.findViewById(R.id.start_place);
            end_place = v.findViewById(R.id.end_place);
            rate = v.findViewById(R.id.rate);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_myrides, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyRides ride = values.get(position);
        holder.ride_date.setText(ride.ride_date);
        holder.start_place.setText(ride.start_place);
        holder.end_place.setText(ride.end_place);
        // The rate is shown after the text of R.string.Rs; example: rate "250" appears as that
        // text followed by 250.
        holder.rate.setText(holder.rate.getContext().getString(R.string.Rs) + ride.rate);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
