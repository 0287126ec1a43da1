/*
 * Shows plain status strings as buttons, each labelled with its string, and hands the clicked
 * string and its view to the OnClickListener set through setOnClickListener. Row margins follow
 * the same rule as the CNStatus list: even positions get a right side margin, odd positions a left
 * one, and a trailing item in an odd-sized list gets only a top margin. setDisabled changes
 * nothing on screen until rows are rebound, since the flag is read only in onBindViewHolder.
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
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.R;

import java.util.ArrayList;

public class AdapterStatusAdditional extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean disabled = false;
    private Context context;
    private int layoutResourceId;
    private ArrayList<String> dataSet;
    private OnClickListener evt;

    public AdapterStatusAdditional(Context context, int layoutResourceId, ArrayList<String> data) {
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
        return new AdapterStatusAdditional.StatusViewHolder(view);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final String status = dataSet.get(position);
        final StatusViewHolder h = (StatusViewHolder)holder;

        // Fresh params on every bind keep a reused holder from carrying another position's
        // margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        final int sideMargin = 2, topMargin = 4;
        // With three items, positions 0 and 1 get a side margin of 2 on the right and left, and
        // position 2, the last of an odd count, gets only the top margin of 4. With four items,
        // position 3 is odd and gets a left margin.
        if(position == dataSet.size() - 1 && dataSet.size() % 2 != 0)
            params.setMargins(0, topMargin, 0, 0);
        else if(position % 2 == 0)
            params.setMargins(0, topMargin, sideMargin, 0);
        else params.setMargins(sideMargin, topMargin, 0, 0);
        h.getLayout().setLayoutParams(params);

        // The enabled state and the click action are both reset on every bind, so a recycled
        // button carries neither the previous row's state nor its string.
        h.getBtn().setEnabled(!this.disabled);
        h.getBtn().setText(status);
        h.getBtn().setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The string is captured when the row is bound. evt must be set before any click,
                // as it is not null-checked.
                evt.onClick(status, v);
            }
        });
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public interface OnClickListener {
        void onClick(String status, View v);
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
