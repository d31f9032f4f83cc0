package processing.test.ldmini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

import processing.core.PApplet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameTest {

    List<MediaPlayer> players = new ArrayList<>();
    ActivityController<?> controller;

    ldmini start() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Play.launch();
        ldmini game = (ldmini)controller.get();
        // the same things at the same places in every run
        ((Random)field(game, "random")).setSeed(1);
        return game;
    }

    static Object field(ldmini game, String name) throws Exception {
        Field field = PApplet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    /** Starts the game and runs its first frame of logic, which spawns the first things. */
    ldmini play() throws Exception {
        ldmini game = start();
        Play.run(40);
        return game;
    }

    static ldmini.Thing thing(ldmini game, int i) {
        return (ldmini.Thing)game.activeThings.get(i);
    }

    /** Keeps the first thing alone on screen and puts it at x, y. */
    static ldmini.Thing alone(ldmini game, float x, float y) {
        ldmini.Thing th = thing(game, 0);
        game.activeThings.retainAll(List.of(th));
        th.xpos = x;
        th.ypos = y;
        return th;
    }

    static int[] flash(ldmini game) {
        return new int[] {game.flashcolor_r, game.flashcolor_g, game.flashcolor_b};
    }

    /** Runs the frames of the given time and returns the texts that they drew on the screen. */
    static List<String> texts(ldmini game, long ms) throws Exception {
        ShadowCanvas canvas = shadowOf((Canvas)field(game, "canvas"));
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

    @Test
    public void the_head_catches_a_thing_which_is_then_cleared() throws Exception {
        ldmini game = play();
        game.levelstarttimer = 0.0f;
        ldmini.Thing th = alone(game, game.player_x, game.player_y);
        Play.run(40);
        assertTrue(th.captured);
        assertFalse(game.activeThings.contains(th));
        assertEquals(1, game.capturedcount);
        assertTrue(game.score > 0.0f);
        assertEquals(68.0f, game.playerlife, 0.0f);
        assertEquals(20.0f, game.playersize, 0.0f);
        assertEquals(1.25f, game.playergrowth, 0.0f);
        assertArrayEquals(new int[] {32, 255, 48}, flash(game));
    }
}
