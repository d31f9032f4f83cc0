/* Stand-in for Processing for Android's PFont: the Typeface and the size. */
package processing.core;

import android.graphics.Typeface;

public class PFont {
    Typeface typeface;
    float size;

    PFont(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }
}
