/*
 * Stand-in for Processing for Android's core PApplet, written from what the ldmini sketch calls.
 * No OpenGL renderer is rebuilt: whatever sketchRenderer() returns, the sketch draws through
 * android.graphics on an offscreen Bitmap that a plain View shows and that is kept between frames.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class PApplet extends Activity {

    public static final int CENTER = 3;
    public static final int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    public static final String P2D = "P2D";

    public int width, height;
    public int displayWidth, displayHeight;
    public int mouseX;

    Bitmap screen;
    Canvas canvas;
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tint = new Paint(Paint.FILTER_BITMAP_FLAG);
    int imagemode;
    boolean textcenter;
    long start;
    long framedelay = 1000 / 60;
    Random random = new Random();
    Handler handler = new Handler(Looper.getMainLooper());
    View view;

    Runnable frame = new Runnable() {
        public void run() {
            handler.postDelayed(this, framedelay);
            draw();
            view.invalidate();
        }
    };

    public void setup() {}

    public void draw() {}

    public int sketchWidth() { return displayWidth; }

    public int sketchHeight() { return displayHeight; }

    public String sketchRenderer() { return P2D; }

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        width = sketchWidth();
        height = sketchHeight();
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
        view = new View(this) {
            protected void onDraw(Canvas c) { c.drawBitmap(screen, 0, 0, null); }

            public boolean onTouchEvent(MotionEvent e) {
                // Only x is recorded here, on every touch event, unlike Processing, which also
                // updates mouseY and mousePressed.
                mouseX = (int)e.getX();
                return true;
            }
        };
        setContentView(view);
        start = SystemClock.uptimeMillis();
        setup();
        handler.post(frame);
    }

    protected void onDestroy() {
        handler.removeCallbacks(frame);
        super.onDestroy();
    }

    public void frameRate(float fps) { framedelay = (long)(1000 / fps); }

    public int millis() { return (int)(SystemClock.uptimeMillis() - start); }

    public void orientation(int which) { setRequestedOrientation(which); }

    public PImage loadImage(String name) {
        try (InputStream in = getAssets().open(name)) {
            return new PImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public PFont createFont(String name, float size) {
        return new PFont(Typeface.create(name, Typeface.NORMAL), size);
    }

    public void textFont(PFont font) {
        fill.setTypeface(font.typeface);
        fill.setTextSize(font.size);
    }

    public void textAlign(int alignx, int aligny) {
        // Any horizontal alignment other than CENTER draws left-aligned in this stub, while
        // Processing also right-aligns text with RIGHT.
        fill.setTextAlign(alignx == CENTER ? Paint.Align.CENTER : Paint.Align.LEFT);
        textcenter = aligny == CENTER;
    }

    public void text(String s, float x, float y) {
        if (textcenter) { y -= (fill.ascent() + fill.descent()) / 2; }
        canvas.drawText(s, x, y, fill);
    }

    public void background(int gray) { canvas.drawARGB(255, gray, gray, gray); }

    public void fill(float gray, float alpha) { fill(gray, gray, gray, alpha); }

    public void fill(float r, float g, float b, float alpha) {
        fill.setARGB(clamp(alpha), clamp(r), clamp(g), clamp(b));
    }

    /** Shapes are drawn without an outline here anyway. */
    public void noStroke() {}

    public void rect(float x, float y, float w, float h) { canvas.drawRect(x, y, x + w, y + h, fill); }

    public void tint(float gray, float alpha) {
        int g = clamp(gray);
        tint.setColorFilter(new LightingColorFilter(0xff000000 | g << 16 | g << 8 | g, 0));
        tint.setAlpha(clamp(alpha));
    }

    public void imageMode(int mode) { imagemode = mode; }

    public void image(PImage img, float x, float y) {
        Bitmap b = img.bitmap;
        if (imagemode == CENTER) {
            x -= b.getWidth() / 2.0f;
            y -= b.getHeight() / 2.0f;
        }
        canvas.drawBitmap(b, x, y, tint);
    }

    public void pushMatrix() { canvas.save(); }

    public void popMatrix() { canvas.restore(); }

    public void translate(float x, float y) { canvas.translate(x, y); }

    public void rotate(float angle) { canvas.rotate((float)Math.toDegrees(angle)); }

    public static float dist(float x1, float y1, float x2, float y2) { return (float)Math.hypot(x2 - x1, y2 - y1); }

    public float random(float high) { return random.nextFloat() * high; }

    public float random(float low, float high) { return low + random(high - low); }

    public static float cos(float a) { return (float)Math.cos(a); }

    public static float sin(float a) { return (float)Math.sin(a); }

    public static float tan(float a) { return (float)Math.tan(a); }

    public static float min(float a, float b) { return Math.min(a, b); }

    public static float abs(float a) { return Math.abs(a); }

    static int clamp(float v) { return (int)Math.max(0, Math.min(255, v)); }
}
