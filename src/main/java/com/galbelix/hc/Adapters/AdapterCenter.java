/*
 * A plain string ArrayAdapter: each string from data goes into the TextView with
 * textViewResourceId inside the layoutResourceId row.
 */
package com.galbelix.hc.Adapters;

import android.content.Context;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The depot names of the depot dropdown.
 */
public class AdapterCenter extends ArrayAdapter<String> {

    public AdapterCenter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, textViewResourceId, data);
    }
}
