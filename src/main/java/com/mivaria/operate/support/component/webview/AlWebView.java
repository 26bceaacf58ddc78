/*
 * A WebView that can be stretched to its parent's full size once it sits in a parent.
 */
package com.mivaria.operate.support.component.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AlWebView extends WebView {

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the view fill its parent.
     */
    public void fillParent() {
        // The existing layout params are edited in place, so the view must already have them from
        // a parent; setLayoutParams is what makes the change take effect.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
    }
}
