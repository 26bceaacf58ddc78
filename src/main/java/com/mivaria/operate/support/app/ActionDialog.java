/*
 * Binds the two buttons of an AbsDialog layout to the builder's texts and listeners once the
 * dialog has been created.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * An AbsDialog with two action buttons. Every such layout holds them under the ids negativeBtn
 * and positiveBtn; a button without text stays hidden.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, Dialog d) {
        bindButton(d, "negativeBtn", builder.negativeText, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        bindButton(d, "positiveBtn", builder.positiveText, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
    }

    private static void bindButton(Dialog d, String id, String text, DialogInterface.OnClickListener listener, int which) {
        // Both ids are looked up by name in every layout this class shows, so each such layout
        // must contain both views.
        TextView button = d.findViewById(Res.id(id));
        // Only a null text hides the button; an empty string still shows it.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        // A click only calls the listener with this dialog and its BUTTON_ constant; nothing here
        // dismisses the dialog, so the listener has to do that when needed.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(d, which);
            }
        });
    }
}
