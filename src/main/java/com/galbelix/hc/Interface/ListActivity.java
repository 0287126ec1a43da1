/*
 * Shows the current scan's list of strings in a single-column RecyclerView. Each onResume
 * refreshes the list and then starts the base class refresh handler; updateUI builds the adapter
 * on its first call and afterwards only swaps in the new data.
 */
package com.galbelix.hc.Interface;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbelix.hc.Adapters.AdapterList;
import com.galbelix.hc.Interface.BaseActivity.BaseActivity;
import com.galbelix.hc.Interface.BaseActivity.BaseActivityParams;
import com.galbelix.hc.R;

import java.util.ArrayList;

public class ListActivity extends BaseActivity {
    private RecyclerView grid = null;
    private AdapterList adapter;

    @Override
    public BaseActivityParams GetParams() {
        BaseActivityParams result = new BaseActivityParams(R.layout.activity_list);
        result.topAppBarTitle = getResourceString(R.string.view_status);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.grid = findViewById(R.id.grid);
        // A span count of 1 lays the grid out as a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        grid.setLayoutManager(gridLayoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.updateUI();
        this.startRefreshHandler();
    }

    @Override
    public void updateUI() {
        ArrayList<String> data = CurrentScan().current;
        // A null list is shown as an empty one.
        if (data == null)
            data = new ArrayList<String>();

        // The adapter is created and attached once; later refreshes reuse it, so scroll settings
        // are applied only once.
        if (this.adapter == null) {
            this.adapter = new AdapterList(activity, R.layout.list_item, data);

            grid.setAdapter(this.adapter);
            grid.setNestedScrollingEnabled(false);
            grid.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_DEFAULT);
        } else {
            this.adapter.setData(data);
            this.adapter.notifyDataSetChanged();
        }
    }
}
