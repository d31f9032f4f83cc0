/* Stand-in for Processing for Android's PImage: holds the decoded Bitmap. */
package processing.core;

import android.graphics.Bitmap;

public class PImage {
    Bitmap bitmap;

    PImage(Bitmap bitmap) { this.bitmap = bitmap; }
}
