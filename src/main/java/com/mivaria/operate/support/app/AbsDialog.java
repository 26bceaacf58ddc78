/*
 * Builds and shows an Android dialog from a Builder's layout, theme, width and cancel setting,
 * with a hook for subclasses to wire their views. show makes a fresh Dialog on each call; its
 * onCreate sets the layout, sizes the window, then calls the subclass hook, so the views exist
 * only once the dialog is first shown.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A dialog made from a layout resource, as the builder describes it. Subclasses find their views
 * in onCreate, which runs once the layout is set.
 */
public abstract class AbsDialog {

    protected final Activity activity;
    protected final Builder builder;
    /**
     * Null until show runs; each show replaces it, so dismiss and isShowing act only on the latest
     * dialog, and dismiss does nothing before the first show.
     */
    protected Dialog dialog;

    public AbsDialog(Activity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    /**
     * Runs after setContentView and the width setting, so findViewById works here; the default
     * does nothing.
     */
    protected void onCreate(Bundle savedInstanceState, Dialog d) {
    }

    public void show() {
        dialog = new Dialog(activity, builder.theme) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(builder.layout);
                // A width of 0 means no dimen was set and the layout keeps its own size; otherwise
                // the dimen resource becomes pixels and the height wraps the content.
                if (builder.width != 0) {
                    getWindow().setLayout(getContext().getResources().getDimensionPixelSize(builder.width),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                AbsDialog.this.onCreate(savedInstanceState, this);
            }
        };
        // cancelable stays false unless the builder set it, so by default neither the back key nor
        // an outside tap closes the dialog.
        dialog.setCancelable(builder.cancelable);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static class Builder {
        /**
         * These hold resource ids; a theme of 0 lets Dialog use its default theme.
         */
        int width;
        int theme;
        int layout;
        boolean cancelable;
        /**
         * Kept for subclasses such as ActionDialog; AbsDialog itself never reads them.
         */
        String negativeText, positiveText;
        DialogInterface.OnClickListener negativeListener, positiveListener;

        public Builder width(int dimenRes) {
            width = dimenRes;
            return this;
        }

        public Builder negativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder theme(int styleRes) {
            theme = styleRes;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder layout(int layoutRes) {
            layout = layoutRes;
            return this;
        }
    }
}
