package com.galbelix.hc.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.Scan.Scan;
import com.galbelix.hc.Classes.Scan.ScanItem;
import com.galbelix.hc.R;

import java.util.ArrayList;

/**
 * Lists scan item keys, each row with a delete button. Removal edits the same list object passed
 * to the constructor or setData.
 */
public class AdapterListTemp extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean disabled = false;
    private Context context;
    private int layoutResourceId;
    private ArrayList<String> dataSet;
    private AdapterListTemp.OnDeleteListener evt;

    public AdapterListTemp(Context context, int layoutResourceId, ArrayList<String> data) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.dataSet = data;
    }

    /**
     * Replaces the list reference without notifying the adapter.
     */
    public void setData(ArrayList<String> data) {
        this.dataSet = data;
    }

    public void setOnClickListener(OnDeleteListener evt) {
        this.evt = evt;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new AdapterListTemp.ScanItemViewHolder(view);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final String key = dataSet.get(position);
        ScanItem item = Scan.GetCurrent().getItem(key);
        ScanItemViewHolder h = (ScanItemViewHolder)holder;

        h.getTxtIndex().setText(Integer.toString(position + 1));
        h.getTxtName().setText(item.Name);
        h.getTxtAddress().setText(item.Address);
        h.getTxtCargoID().setText(item.CargoID);

        // The key is captured at bind time, and evt has no null check. A listener must be set
        // before any row can be deleted.
        h.getBtnDelete().setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The entry is removed before the listener runs, so during onDelete the list no
                // longer holds the key. No notify call is made here, so rows are not rebound and
                // the entry is found by its key, not by the position it was bound at.
                int index = dataSet.indexOf(key);
                dataSet.remove(key);
                evt.onDelete(key, index, v);
            }
        });
    }


    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Receives the deleted key, its position in the list when clicked (-1 when an earlier click
     * already removed it), and the clicked view.
     */
    public interface OnDeleteListener {
        void onDelete(String key, int position, View v);
    }

    /**
     * The row layout must provide the ids btn, index and line1 to line3.
     */
    public static class ScanItemViewHolder extends RecyclerView.ViewHolder{

        private final MaterialTextView txtIndex, txtName, txtAddress, txtCargoID;
        private final MaterialButton btnDelete;

        public ScanItemViewHolder(View view) {
            super(view);
            btnDelete = view.findViewById(R.id.btn);
            txtIndex = view.findViewById(R.id.index);
            txtName = view.findViewById(R.id.line1);
            txtAddress = view.findViewById(R.id.line2);
            txtCargoID = view.findViewById(R.id.line3);
        }

        public MaterialButton getBtnDelete() {
            return btnDelete;
        }
        public MaterialTextView getTxtIndex() {
            return txtIndex;
        }
        public MaterialTextView getTxtName() {
            return txtName;
        }
        public MaterialTextView getTxtAddress() {
            return txtAddress;
        }
        public MaterialTextView getTxtCargoID() { return txtCargoID;}

    }
}
