/*
 * Robolectric tests that launch the ldmini sketch through Play, run its frames by advancing the
 * main looper, and check the sketch's public fields and the texts drawn on the shadow canvas. The
 * helpers build on each other. start launches the sketch and seeds its Random. play also runs 40
 * ms so the first things exist. alone strips every thing but the first and moves it. texts clears
 * the canvas history before running frames, so it returns only the text those frames drew. Tests
 * write fields such as capturedcount or playerlife between runs to reach a case directly.
 */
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

    /**
     * Collects every MediaPlayer created while a test runs; the first one is the player whose
     * looping, playing and release the tests check.
     */
    List<MediaPlayer> players = new ArrayList<>();
    ActivityController<?> controller;

    ldmini start() throws Exception {
        // The listener must be set before launch, since the player is created while the activity
        // starts up and would otherwise not be caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Play.launch();
        ldmini game = (ldmini)controller.get();
        // the same things at the same places in every run
        ((Random)field(game, "random")).setSeed(1);
        return game;
    }

    static Object field(ldmini game, String name) throws Exception {
        // Looked up on PApplet rather than on ldmini, because random and canvas are declared there
        // and getDeclaredField does not search superclasses.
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
        // Retaining a one-element list removes every other thing, so no other thing can collide or
        // be caught during the test.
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
        // The shadow canvas records each drawText call; resetting the history drops text from
        // earlier frames.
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
        // Expects one second of looper time to give 30 frames, each drawing one score line.
        assertEquals(30, texts.stream().filter(s -> s.startsWith("score: ")).count());
        assertTrue(texts.contains("WELCOME TO THE BOUNCING ZONE"));
    }

    @Test
    public void the_finger_turns_the_ring() throws Exception {
        ldmini game = start();
        Play.touch(game, 500);
        Play.run(40);
        // A touch at x = 500 is expected to set playerrot to exactly 10 rad after one 40 ms run.
        assertEquals(10.0f, game.playerrot, 1e-4f);
        float reach = game.playersize * 1.25f;
        // The head sits 7 steps of 0.785 rad ahead of body part 0, on a circle of radius
        // playersize × 1.25 around the screen centre; body part 0 is at the angle playerrot
        // itself.
        assertEquals(game.width / 2 + Math.cos(7 * 0.785f + 10.0f) * reach, game.player_x, 0.01);
        assertEquals(game.height / 2 + Math.sin(7 * 0.785f + 10.0f) * reach, game.player_y, 0.01);
        assertEquals(game.width / 2 + Math.cos(10.0f) * reach, game.body_x[0], 0.01);
        assertEquals(game.height / 2 + Math.sin(10.0f) * reach, game.body_y[0], 0.01);
    }

    @Test
    public void things_spawn_at_once_then_every_spawntime_up_to_the_limit() throws Exception {
        ldmini game = play();
        game.changeLevel = true;
        int spawned = game.thingcount;
        Play.run(100);
        // After 100 ms exactly one more thing has spawned.
        assertEquals(spawned + 1, game.thingcount);
        ldmini.Thing th = thing(game, game.activeThings.size() - 1);
        // Any id from 1 to 12 is accepted except 10.
        assertTrue(th.id >= 1 && th.id <= 12 && th.id != 10);
        assertTrue(th.alpha > 0.0f && th.alpha < 255.0f);
        game.spawnTime = 1000.0f;
        Play.run(800);
        // With spawnTime at 1000, no second spawn comes at 800 ms, but one comes by 1100 ms.
        assertEquals(spawned + 1, game.thingcount);
        Play.run(300);
        assertEquals(spawned + 2, game.thingcount);
        game.spawnTime = 0.0f;
        Play.run(200);
        // A spawnTime of 0 keeps spawning until the active things reach spawnlimit, and no
        // further.
        assertEquals(game.spawnlimit, game.activeThings.size());
    }

    @Test
    public void the_head_catches_a_thing_which_is_then_cleared() throws Exception {
        ldmini game = play();
        game.levelstarttimer = 0.0f; // no bonus for catching the last thing
        ldmini.Thing th = alone(game, game.player_x, game.player_y);
        Play.run(40);
        assertTrue(th.captured);
        assertFalse(game.activeThings.contains(th));
        assertEquals(1, game.capturedcount);
        assertTrue(game.score > 0.0f);
        // A catch with no bonus is expected to leave life 68, size 20 and growth 1.25.
        assertEquals(68.0f, game.playerlife, 0.0f);
        assertEquals(20.0f, game.playersize, 0.0f);
        assertEquals(1.25f, game.playergrowth, 0.0f);
        assertArrayEquals(new int[] {32, 255, 48}, flash(game));
    }

    @Test
    public void a_thing_on_the_body_costs_life_then_immunity_until_the_game_ends() throws Exception {
        ldmini game = play();
        // on body part 0, but beyond the reach in which a bounce removes the thing
        alone(game, game.width / 2 + (game.body_x[0] - game.width / 2) * 1.6f,
              game.height / 2 + (game.body_y[0] - game.height / 2) * 1.6f);
        Play.run(40);
        assertEquals(60.0f, game.playerlife, 0.0f);
        assertTrue(game.playerimmunetime > 0.0f);
        assertArrayEquals(new int[] {255, 255, 255}, flash(game));
        // During immunity the thing still on the body costs no more life.
        Play.run(200);
        assertEquals(60.0f, game.playerlife, 0.0f);
        // At 2 life, the next hit after immunity runs out ends the game within these 200 ms.
        game.playerlife = 2.0f;
        Play.run(200);
        assertTrue(game.gameover);
        assertTrue(game.stoplogic);
    }

    @Test
    public void more_than_twice_spawnlimit_catches_start_the_next_level() throws Exception {
        ldmini game = play();
        // 6 plus this catch gives 7, more than twice the level-0 spawnlimit of 3; the edge test
        // shows that 6 stays on the level.
        game.capturedcount = 6;
        ldmini.Thing th = thing(game, 0);
        th.xpos = game.player_x;
        th.ypos = game.player_y;
        List<String> texts = texts(game, 100);
        assertEquals(1, game.levelnum);
        assertEquals(4, game.spawnlimit);
        assertEquals(4500.0f, game.spawnTime, 0.0f);
        assertEquals(0, game.capturedcount);
        assertEquals(16.0f, game.playersize, 0.0f);
        assertEquals(64.0f, game.playerlife, 0.0f);
        // The level change clears the caught thing, and one new thing is expected.
        assertEquals(1, game.activeThings.size());
        assertFalse(game.activeThings.contains(th));
        assertTrue(texts.containsAll(List.of("GET FLAT WITH THE BOUNCIES", "GOT ME BOUNCIES - LEVEL UP!")));
        // Level 6 is the last: changing level from it gives 7 and ends the game.
        game.levelnum = 6;
        game.changeLevel = true;
        Play.run(40);
        assertEquals(7, game.levelnum);
        assertTrue(game.gameover);
        assertTrue(game.stoplogic);
    }

    @Test
    public void no_thing_left_uncaught_while_the_title_shows_gives_the_bonus() throws Exception {
        ldmini game = play();
        // clearing a caught thing does not hide the uncaught thing behind it
        game.activeThings.retainAll(List.of(thing(game, 0), thing(game, 1)));
        thing(game, 0).captured = true;
        thing(game, 1).xpos = 0.0f;
        thing(game, 1).ypos = 0.0f;
        Play.run(40);
        // The uncaught thing at 0, 0 blocks the bonus, so the score stays 0.
        assertEquals(0.0f, game.score, 0.0f);
        game.capturedcount = 1;
        alone(game, 0.0f, 0.0f).captured = true;
        game.flashcooldown = 0.0f;
        List<String> texts = texts(game, 40);
        // With capturedcount at 1 and the only thing caught, the bonus is expected to be exactly 2
        // × 1234.
        assertEquals(2 * 1234, game.score, 0.0f);
        assertTrue(texts.contains("LONER BOUNCY BONUS!"));
    }

    @Test
    public void game_over_shows_the_level_and_score_and_the_ring_grows() throws Exception {
        ldmini game = play();
        game.score = 4321.0f;
        // Any life below zero ends the game on the next frame.
        game.playerlife = -1.0f;
        float size = game.playersize;
        List<String> texts = texts(game, 100);
        assertTrue(game.gameover);
        // levelnum is still 0 here, so the shown level is levelnum + 1.
        assertTrue(texts.containsAll(List.of("bounce over on level 1", "score: 4321")));
        assertTrue(game.playersize > size);
        // Setting levelnum to 7 swaps the game-over text for the completed text.
        game.levelnum = 7;
        assertTrue(texts(game, 40).containsAll(List.of("game completed!", "final score: 4321")));
    }

    @Test
    public void leaving_the_game_releases_the_music() throws Exception {
        start();
        // Taking the activity through pause, stop and destroy must release the player, which the
        // shadow reports as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void edges_of_the_rules() throws Exception {
        ldmini game = play();
        // circles that only touch do not collide
        assertFalse(game.circlecol(0.0f, 0.0f, 1.0f, 2.0f, 0.0f, 1.0f));
        assertTrue(game.circlecol(0.0f, 0.0f, 1.0f, 1.9f, 0.0f, 1.0f));
        // exactly twice spawnlimit catches stay on the level, and with the title gone no bonus
        game.capturedcount = 5;
        game.levelstarttimer = 0.0f;
        alone(game, game.player_x, game.player_y);
        Play.run(40);
        assertEquals(6, game.capturedcount);
        assertEquals(0, game.levelnum);
        // With levelstarttimer at 0 the bonus of 1234 is not paid, so the score stays below it.
        assertTrue(game.score < 1234.0f);
    }
}
