/*
 * Supplies the region choices for a list view or the action bar spinner, one localized label per
 * Region. Labels are read from string resources once, in the constructor, in enum declaration
 * order. Because of this, position i always matches Region.values()[i] and its ordinal, and click
 * positions can be turned back into regions that way.
 */
package cz.garvidex.lukas.chmupocasi;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.garvidex.lukas.chmupocasi.forecastmodel.Region;

/**
 * Adapter giving labels of regions from resources.
 *
 */
public class LocationAdapter extends BaseAdapter {

    /**
     * Context of application
     */
    private final Context context;

    private final LocationLabel[] items;

    public LocationAdapter(Context context) {
        this.context = context;
        items = new LocationLabel[Region.values().length];

        for (int i = 0; i < items.length; i++) {
            items[i] = new LocationLabel(Region.values()[i].getLabelResId());
        }
    }

    @Override
    public LocationLabel getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id because the items never change order.
        return i;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View result = convertView;
        // A recycled view is reused as it is, and only its text is replaced below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            result = inflater.inflate(R.layout.location_element, viewGroup, false);
        }

        // The root of location_element must be a TextView, because it is cast directly.
        TextView label = (TextView) result;
        label.setText(getItem(i).toString());

        return result;
    }

    private class LocationLabel {
        /**
         * Localized label of region
         */
        private final String label;

        /**
         * Init label from resource ID
         * @param resID String resource ID of the label
         */
        private LocationLabel(int resID) {
            // Get string from resources
            Resources res = context.getResources();
            label = res.getString(resID);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
