/*
 * Builds a snack-style message view: a rounded, colour-filled background, the message prefixed
 * with the current time, and an optional action button. Each instance gets a random UUID key at
 * creation. The action callback receives that key rather than the view, so the caller can tell
 * which snack was acted on. The view is built once, on the first getView call, so setAction must
 * come before that call for the button to be set up.
 */
package com.galbelix.hc.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.textview.MaterialTextView;
import com.galbelix.hc.Classes.Listeners.OnSingleClickListener;
import com.galbelix.hc.Classes.MyDateTime;
import com.galbelix.hc.R;

import java.util.UUID;

public class CodeITSnack {

    private Context context;
    /**
     * Random per instance and fixed for its lifetime; getKey and the action callback both return
     * this value.
     */
    private final String key = UUID.randomUUID().toString();

    private LayoutInflater inflater;
    private View codeITSnackView;
    private OnClickListener evt;
    private int colorID;
    private String text;
    private String actionText;

    /**
     * colorID is a colour resource id, used for both the fill and the stroke of the background.
     */
    public CodeITSnack(Context context, String text, int colorID) {
        this.context = context;
        this.text = text;
        this.colorID = colorID;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAction(String actionText, OnClickListener evt) {
        this.actionText = actionText;
        this.evt = evt;
    }

    public String getKey() {
        return key;
    }

    public View getView() {
        if (codeITSnackView == null) {
            codeITSnackView = inflater.inflate(R.layout.codeit_snack, null);
            LinearLayout mainLayout = codeITSnackView.findViewById(R.id.codeitSnackLayout);

            // Fill and a 4-pixel stroke use the same colour, with 10-pixel corners.
            MaterialShapeDrawable shape=new MaterialShapeDrawable();
            shape.setFillColor(ContextCompat.getColorStateList(context, colorID));
            shape.setStroke(4f, ContextCompat.getColor(context, colorID));

            shape.setCornerSize(10f);


            ViewCompat.setBackground(mainLayout, shape);


            MaterialTextView textView = codeITSnackView.findViewById(R.id.codeitSnackText);
            MyDateTime dt = new MyDateTime(System.currentTimeMillis());

            // Prepends the time on its own line. For example, "Saved" shown at 14:03:09 becomes
            // "14:03:09\nSaved". This runs only on the first build, so the prefix is never added
            // twice.
            text = dt.getTextWithOffset("HH:mm:ss") + "\n" + text;

            textView.setText(text);

            textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));

            // Without an action the button keeps whatever visibility the layout gives it.
            if (evt != null) {
                MaterialButton btn = codeITSnackView.findViewById(R.id.codeitSnackAction);

                btn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Passes the snack's key, not the clicked view.
                        evt.onEvent(key);
                    }
                });

                btn.setText(actionText);
                btn.setVisibility(View.VISIBLE);
            }

        }

        return codeITSnackView;
    }

    public interface OnClickListener {
        void onEvent(String UUID);
    }
}
