package processing.test.ldmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

import processing.core.PApplet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameTest {

    List<MediaPlayer> players = new ArrayList<>();

    ldmini start() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return (ldmini)Play.launch().get();
    }

    /** Runs the frames of the given time and returns the texts that they drew on the screen. */
    static List<String> texts(ldmini game, long ms) throws Exception {
        Field field = PApplet.class.getDeclaredField("canvas");
        field.setAccessible(true);
        ShadowCanvas canvas = shadowOf((Canvas)field.get(game));
        canvas.resetCanvasHistory();
        Play.run(ms);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) { texts.add(canvas.getDrawnTextEvent(i).text); }
        return texts;
    }

    @Test
    public void start_loads_the_parts_and_plays_the_music() throws Exception {
        ldmini game = start();
        for (int i = 0; i < 14; i++) { assertNotNull(game.part[i]); }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, game.width);
        assertEquals(game.getResources().getDisplayMetrics().heightPixels, game.height);
        assertTrue(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
        List<String> texts = texts(game, 1000);
        assertEquals(30, texts.stream().filter(s -> s.startsWith("score: ")).count());
        assertTrue(texts.contains("WELCOME TO THE BOUNCING ZONE"));
    }
}
