/*
 * List preference whose row is replaced by the button_pref layout, with a "Send test com" button
 * added to the row's widget frame. The button calls sendUnlockCommand on the current
 * SettingsActivity through its static instance. Tapping anywhere else on the row opens the
 * preference's list dialog.
 */
package com.lansatec.gmpreheat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class TestButton extends ListPreference {

    private View rootView;
    private LinearLayout container;

    public TestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showListDialog(){
        // Opens the ListPreference dialog directly, passing null because there is no saved dialog
        // state.
        showDialog(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false because the preference list adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.button_pref, parent, false);
        container = rootView.findViewById(android.R.id.widget_frame);

        Button sendButton = new Button(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sendButton.setLayoutParams(params);
        sendButton.setBackgroundResource(android.R.drawable.btn_default);
        sendButton.setTextColor(Color.BLACK);
        sendButton.setTextSize(14);
        sendButton.setPadding(25, 5, 25, 5);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no SettingsActivity has been created yet, instance is null and the
                    // exception is caught, so the tap does nothing.
                    SettingsActivity.instance.sendUnlockCommand();
                } catch (Exception e) {

                }
            }
        });
        sendButton.setTypeface(null, Typeface.BOLD);
        sendButton.setText("Send test com");
        container.addView(sendButton);

        // The row's own click opens the list, since the custom view replaces the default row.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.e("PWCLICK","dd");
                    showListDialog();
                } catch (Exception e) {

                }
            }
        });

        return rootView;
    }

}
