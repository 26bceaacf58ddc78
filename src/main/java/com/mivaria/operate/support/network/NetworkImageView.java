/*
 * An ImageView subclass that adds a setter for a local drawable resource.
 */
package com.mivaria.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImage(int drawableRes) {
        // Shows the drawable resource directly, with no network load.
        setImageResource(drawableRes);
    }
}
