/*
 * Builds a clickable row that shows an index label next to a text. The view is inflated lazily on
 * the first getView call. After that, reload switches it between an enabled look (primary colour,
 * ripple background, click forwarded to the stored listener) and a disabled look with no
 * background and no handler. Call setAction before reload and getView before reload, because
 * reload uses the listener and the views found during inflation.
 */
package com.galbelix.hc.Views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.textview.MaterialTextView;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.R;

public class CodeITIndexButton {
    private Activity activity;
    private String index;
    private String text;

    private LayoutInflater inflater;
    private View CodeITIndexButtonView;
    private LinearLayout layoutMain;
    private LinearLayout layoutClickable;
    private MaterialTextView textViewIndex;
    private MaterialTextView textViewContent;
    private OnClickListener evt;

    /**
     * Only the inflater is obtained here; no view exists until getView runs.
     */
    public CodeITIndexButton(Activity activity, String index) {
        this.activity = activity;
        this.index = index;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The listener is read only inside reload, so it takes effect at the next reload call.
     */
    public void setAction(OnClickListener evt) {
        this.evt = evt;
    }

    /**
     * Inflates once and caches the result, so every later call returns the same view with the
     * index text set on the first call.
     */
    public View getView() {
        if (CodeITIndexButtonView == null) {
            CodeITIndexButtonView = inflater.inflate(R.layout.codeit_index_button, null);
            layoutMain = CodeITIndexButtonView.findViewById(R.id.codeitIconButtonWrap);
            layoutClickable = CodeITIndexButtonView.findViewById(R.id.codeitIconButtonInner);
            textViewIndex = CodeITIndexButtonView.findViewById(R.id.codeitIconButtonIndex);
            textViewIndex.setText(index);
            textViewContent = CodeITIndexButtonView.findViewById(R.id.codeitIconButtonText);


        }

        return CodeITIndexButtonView;
    }

    /**
     * Each call replaces the text and restyles the row. An enabled row gets a fresh click handler
     * only if a listener was set; otherwise it falls into the disabled branch's cleanup.
     */
    public void reload(boolean enabled, String text) {
        textViewContent.setText(text);
        layoutMain.setBackgroundColor(ContextCompat.getColor(activity, enabled ? R.color.my_app_primary_color : R.color.my_app_color_disabled));
        layoutClickable.setClickable(enabled);
        if (enabled && evt != null) {
            layoutClickable.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    evt.onEvent(v);
                }
            });
            // Resolves the theme's selectableItemBackground drawable from the activity. The
            // TypedArray is recycled only after the drawable has been taken from it.
            final int[] attrs = new int[]{R.attr.selectableItemBackground};
            final TypedArray typedArray = activity.obtainStyledAttributes(attrs);
            final Drawable selectableItemBackground = typedArray.getDrawable(0);
            layoutClickable.setBackground(selectableItemBackground);
            typedArray.recycle();
        } else {
            // Clears the ripple and the handler, so a row that was enabled before stops reacting
            // after being disabled.
            layoutClickable.setBackground(null);
            layoutClickable.setOnClickListener(null);
        }

    }

    public interface OnClickListener {
        void onEvent(View view);
    }
}
