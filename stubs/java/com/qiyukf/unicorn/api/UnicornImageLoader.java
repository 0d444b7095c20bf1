// Stand-in for the customer-service chat SDK (a remote service that can't be reached here):
// the image loader the app hands to Unicorn.init.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface UnicornImageLoader {
    /** The image at uri scaled down to about width x height (0 = no limit), or null. */
    Bitmap loadImageSync(String uri, int width, int height);
}
