/*
 * Callback that fills an ImageView from a url, with an extra untyped payload object.
 */
package com.evdato.chatkit;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
