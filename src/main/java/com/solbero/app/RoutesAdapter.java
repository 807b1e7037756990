/*
 * Adapts a list of search results to two-line rows. The base ArrayAdapter inflates or reuses the
 * row, and getView then writes both text lines from the result at that position.
 */
package com.solbero.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per search result: its title, and under it its schedule type.
 */
public class RoutesAdapter extends ArrayAdapter<SearchRouteResult> {

    /**
     * @param textViewResourceId the row's view that shows the title
     */
    public RoutesAdapter(Context context, int textViewResourceId, List<SearchRouteResult> results) {
        super(context, android.R.layout.simple_list_item_2, textViewResourceId, results);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call sets the view named by textViewResourceId to the item's toString; the
        // lines below overwrite that text when the view is text1.
        View row = super.getView(position, convertView, parent);
        SearchRouteResult result = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(result.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(result.getSchedule_type());
        return row;
    }
}
