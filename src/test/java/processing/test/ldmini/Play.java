package processing.test.ldmini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of the phone: starts the app as the launcher does, moves a finger across the
 * screen and prints the game's state each second, then writes a screenshot to target/ldmini.png.
 * Run with: mvn -q test -Dtest=Play -Dmoves=200,900,400,1100
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    /** Starts the activity that the launcher intent of the app's package resolves to. */
    static ActivityController<? extends Activity> launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
    }

    /** Puts a finger down at x on the screen's view. */
    static void touch(Activity activity, float x) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(android.R.id.content).dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 360, 0));
    }

    /** Runs the frames of the given time on the main looper. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void play() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        ldmini game = (ldmini)controller.get();
        String moves = System.getProperty("moves", "100,300,500,700,900,1100,1200,1000,800,600,400,200");
        int second = 0;
        for (String move : moves.split(",")) {
            touch(game, Float.parseFloat(move.trim()));
            run(1000);
            second++;
            System.out.printf("%3ds x=%4s score=%d level=%d life=%.0f size=%.1f things=%d captures=%d gameover=%b%n",
                second, move.trim(), (int)game.score, game.levelnum, game.playerlife, game.playersize,
                game.activeThings.size(), game.capturedcount, game.gameover);
        }
        View view = game.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/ldmini.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }
}
