/*
 * Shows a list of CNStatus values as buttons, each labelled with its status name, and passes a
 * click, with its status and view, to the listener given to setOnClickListener. Each bind builds
 * fresh layout params whose margins alternate by position: even positions get a right margin and
 * odd ones a left margin. The last item of an odd-sized list gets no side margin. The flag set
 * through setDisabled reaches a button only when that button is bound.
 */
package com.galbelix.hc.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.galbelix.hc.Classes.API.APIObjects.GW.CNStatus;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.R;

import java.util.ArrayList;

public class AdapterStatus extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean disabled = false;
    private Context context;
    private int layoutResourceId;
    private ArrayList<CNStatus> dataSet;
    private OnClickListener evt;

    public AdapterStatus(Context context, int layoutResourceId, ArrayList<CNStatus> data) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.dataSet = data;
    }

    public void setOnClickListener(OnClickListener evt) {
        this.evt = evt;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new AdapterStatus.StatusViewHolder(view);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final CNStatus status = dataSet.get(position);
        final StatusViewHolder h = (StatusViewHolder)holder;

        // New params are built on each bind so a recycled holder never keeps margins set for a
        // different position.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        final int sideMargin = 2, topMargin = 4;
        // The last-item case is tested first because that item can also be even. With five items,
        // position 4 gets only the top margin, positions 0 and 2 get a right margin of 2, and
        // positions 1 and 3 get a left margin of 2. All values are in pixels.
        if(position == dataSet.size() - 1 && dataSet.size() % 2 != 0)
            params.setMargins(0, topMargin, 0, 0);
        else if(position % 2 == 0)
            params.setMargins(0, topMargin, sideMargin, 0);
        else params.setMargins(sideMargin, topMargin, 0, 0);
        h.getLayout().setLayoutParams(params);

        // The flag is read here at bind time, so rows already on screen keep their old enabled
        // state until they are rebound.
        h.getBtn().setEnabled(!this.disabled);
        h.getBtn().setText(status.Name);
        h.getBtn().setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // evt is not null-checked, so a listener must be set before any button is clicked.
                evt.onClick(status, v);
            }
        });
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public interface OnClickListener {
        void onClick(CNStatus status, View v);
    }

    public static class StatusViewHolder extends RecyclerView.ViewHolder{

        private final MaterialButton btn;
        private final LinearLayout layout;

        public StatusViewHolder(View view) {
            super(view);
            btn = view.findViewById(R.id.btn);
            layout = view.findViewById(R.id.layout);
        }

        public MaterialButton getBtn() {
            return btn;
        }
        public LinearLayout getLayout() {
            return layout;
        }
    }
}
