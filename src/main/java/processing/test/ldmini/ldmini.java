/*
 * A small game sketch whose player is a ring of seven body sprites and a head slot around the
 * screen centre, spun by the horizontal pointer position, while spawned things drift toward the
 * centre and bounce off the ring. draw() turns each frame's elapsed milliseconds into simulation
 * steps of at most dt, running logiclevel then logicplayer in each step, and then paints the
 * background, things, player and text. Thing.logic talks to logiclevel only through shared fields:
 * a capture sets resetCapture, prevcaptured and sometimes changeLevel, which logiclevel acts on in
 * a later step. setup must run first because it sizes the body arrays and loads every sprite.
 */
package processing.test.ldmini;

import apwidgets.APMediaPlayer;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class ldmini extends PApplet {

    /**
     * Sprites loaded from part0.png to part13.png; slot 0 is drawn for each body segment, slot 10
     * for the head, and a Thing draws the slot named by its id.
     */
    PImage[] part;
    
    /**
     * Raw list of Thing, so each read needs a cast back to Thing.
     */
    ArrayList activeThings;
    /**
     * Centres of the seven drawn segments, written by drawplayer and read by Thing.logic, so
     * collisions test the positions from the last drawn frame.
     */
    float body_x[];
    float body_y[];
  
    /**
     * Milliseconds left in which body hits cost no life.
     */
    float playerimmunetime = 0.0f;

    /**
     * Head collision circle, recomputed by logicplayer every step.
     */
    float player_x, player_y, player_r;
    float playersize = 16.0f;
    float playerrot = 0.0f, playerdir = 0.0f;
    float currentTime = 0.0f;
    float playergrowth = 4.0f;
    /**
     * Starts at 64, gains 4 per capture and loses 4 per unshielded hit; below 0 the game ends, and
     * lower values darken and jitter the ring.
     */
    float playerlife = 64.0f;

    float score = 0.0f;

    float flashcooldown = 500.0f;

    float levelstarttimer = 5000.0f;
    int levelnum = 0;
    int thingcount = 0;
    int capturedcount = 0;

    /**
     * Index of the most recently captured thing, or -1 when none this level.
     */
    int prevcaptured = -1;

    int flashcolor_r = 255, flashcolor_g = 255, flashcolor_b = 255;
    boolean flashScreen = false, stoplogic = false;

    PFont font;
  
    APMediaPlayer player;
    
    boolean gameover = false;
    /**
     * Set inside Thing.logic and cleared by logiclevel once it has handled them.
     */
    boolean changeLevel = false;
    boolean resetCapture = false;

    int idcounter = 0;

    int spawnlimit = 3;
    float spawnTime = 5000.0f;
    float lastSpawn = 0.0f;
    /**
     * Simulation clock, advanced by the same amounts the timers are reduced by.
     */
    float t = 0.0f;
    float dt = 1.0f/30.0f;
  
    float colorrot = 0.0f;

    /**
     * Circles overlap only when their centres are strictly closer than the radii sum; exactly
     * touching counts as no hit.
     */
    public boolean circlecol(float cx1, float cy1, float cr1,
                             float cx2, float cy2, float cr2)
    {
        return (dist(cx1, cy1, cx2, cy2) < (cr1 + cr2));
    }

    public void setup()
    {
        activeThings = new ArrayList();
        body_x = new float[8];
        body_y = new float[8];
    
        part = new PImage[14];
        for (int i = 0; i < part.length; i++) {
            part[i] = loadImage("part" + i + ".png");
        }
        imageMode(CENTER);

        orientation(LANDSCAPE);
        
        player = new APMediaPlayer(this); //create new MediaPlayer
        player.setMediaFile("music.mp3");
        player.setLooping(true);
        
        font = createFont("SansSerif", 32.0f);
        textFont(font);
        textAlign(CENTER, CENTER);
        background(0);

        noStroke();
        frameRate(30.0f);

        currentTime = millis();
        
        player.start();
    }
    
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }
    
    /**
     * Advances level state, spawns things and runs each thing's logic, or only cleans up the list
     * in the step after a capture.
     */
    public void logiclevel(float t, float dt) {

		  Thing th;

        // Each new level allows one more live thing and spawns 500 ms sooner, e.g. level 1 gets a
        // limit of 4 and a 4500 ms interval; reaching level 7 ends the game, but the reset below
        // still runs.
        if (changeLevel) {
            changeLevel = false;
            spawnlimit++;
            spawnTime -= 500.0f;
            capturedcount = 0;
            levelstarttimer = 5000.0f;
            levelnum++;
            lastSpawn = 0.0f;
            prevcaptured = -1;
            if (levelnum >= 7) { gameover(); }
            playerlife = 64.0f;
            playersize = 16.0f;
            activeThings.clear();
        }

        if (levelstarttimer > 0.0f) {
            levelstarttimer -= dt;
        }

        if (flashcooldown > 0.0f) {
            flashcooldown -= dt;
        }

        // A lastSpawn of 0 spawns at once; it is zeroed at level change and after a bonus.
        if ((lastSpawn == 0.0f || t > lastSpawn + spawnTime) &&
            activeThings.size() < spawnlimit)
        {
  
            lastSpawn = t;

            // random(360) is used as radians, and playersize * 8 shifts the point down and right;
            // with width 800 and playersize 16, x falls between 328 and 728.
            float tx = width / 2 + ((float)(Math.cos(random(360.0f)) * width / 4.0) + playersize * 8.0f);
            float ty = height / 2 + ((float)(Math.sin(random(360.0f)) * height / 4.0) + playersize * 8.0f);

            // image 10 is reserved for the player's head
            int idr = -1;
            // random(1, 13) truncated gives 1 to 12, and 10 is rerolled, so things never use slots
            // 0, 10 or 13.
            while (idr == -1 || idr == 10) { idr = (int)random(1.0f, 13.0f); }

            // Speed comes from the image id: idr 1 gives about 0.149 and 0.110. index is the list
            // size at spawn, so two things can share one after removals.
            th = new Thing(tx,
                          ty,
                          cos(idr * 0.2f) * 0.05f + 0.1f,
                          sin(idr * 0.2f) * 0.05f + 0.1f,
                          playersize,
                          idr,
                          activeThings.size());
  
            activeThings.add(th);
            thingcount++;

        }

        // In this branch no thing moves; captured things are killed and dead ones removed, and i--
        // keeps the loop on the element that shifted into the freed slot.
        if (resetCapture) {
            for (int i = 0; i < activeThings.size(); i++) {
                th = (Thing)activeThings.get(i);

                if (th.captured) {
                    th.dead = true;
                }

                if (!th.alive()) {
                    activeThings.remove(i--);
                }
            }
            resetCapture = false;
        } else {

            // Counts things still loose after their logic; an empty list also gives 0.
            int noncaptured = 0;

            for (int i = 0; i < activeThings.size(); i++) {
                th = (Thing)activeThings.get(i);
                th.logic(t, dt);

                if (!th.captured) {
                    noncaptured++;
                }

                if (th.alive()){
                    if (th.captured) {
                        // A captured thing stays in the list only while its index equals
                        // prevcaptured.
                        if (th.index != prevcaptured) {
                            activeThings.remove(i--);
                        }
                    }
                } else {
                    activeThings.remove(i--);
                }
            }

            // Capturing every thing before the level-start timer runs out earns a bonus; for
            // example spawnlimit 3 with 1 capture gives 2 * 1234 = 2468, and it is never below 0.
            if (noncaptured == 0 && levelstarttimer > 0.0f) {
                score += Math.max(0, spawnlimit - capturedcount) * 1234;
                flashScreen = true;
                flashcolor_r = 255;
                flashcolor_g = 32;
                flashcolor_b = 48;
                lastSpawn = 0.0f;
            }
        }
    }

    public void drawlevel() {

		  Thing th;

        for (int i = 0; i < activeThings.size(); i++) {
            th = (Thing)activeThings.get(i);
            if (th.alive()) { th.draw(); }
        }
    }

    /**
     * playerrot is mouseX * 0.02 radians, and the head sits at slot 7 of the ring with a collision
     * radius of 1.3 * playersize.
     */
    public void logicplayer(float t, float dt) {

        playerrot = mouseX * 0.02f;

        if (playerimmunetime > 0.0f) {
            playerimmunetime -= dt;
        }

        // The head sits in the eighth body slot, which drawplayer leaves undrawn and fills with
        // part[10].
        float xd = (float)Math.cos(playerrot + 7 * 0.785f) * playersize *  1.25f;
        float yd = (float)Math.sin(playerrot + 7 * 0.785f) * playersize * 1.25f;
        player_x = width / 2 + xd;
        player_y = height / 2 + yd;
        player_r = playersize * 1.3f;

        if (playerlife < 0.0f) {
            gameover();
        }
    }

    /**
     * tint uses playerlife for both grey and alpha: 64 gives 255 and 32 gives 127; while immune
     * the grey pulses between 128 and 256.
     */
    public void drawplayer() {

        if (playerimmunetime <= 0.0f) {
            tint(255.0f - (64.0f-playerlife) * 4.0f, 255.0f - (64.0f-playerlife) * 4.0f);
        } else {
            tint(192.0f + cos(millis() * 0.1f) * 64.0f, 255.0f - (64.0f-playerlife) * 4.0f);
        }

        // Steps of 0.785, roughly a quarter of pi, space the eight slots evenly around the circle.
        for (int i = 0; i < 8; i++) {
            float xd = (float)Math.cos(i * 0.785f + playerrot) * playersize *  1.25f;
            float yd = (float)Math.sin(i * 0.785f + playerrot) * playersize * 1.25f;

            if (i != 7) {
                body_x[i] = width / 2 + xd;
                body_y[i] = height / 2 + yd;

                // Jitter grows as life drops, up to (64 - playerlife) * 0.15 pixels on each axis.
                float xvar = random(0.0f, 64.0f - playerlife) * 0.15f;
                float yvar = random(0.0f, 64.0f - playerlife) * 0.15f;

                image(part[0], body_x[i] + xvar, body_y[i] + yvar);
            } else {
                tint(255, 255.0f);
                if (!gameover) { image(part[10], player_x, player_y); }
            }
        }
    }

    public void gameover() {
        stoplogic = true;
        gameover = true;
    }

    /**
     * Forces playerlife to 32 so the ring draws at half brightness; drawplayer skips the head
     * because gameover is set.
     */
    public void drawgameover() {

        playerlife = 32.0f;
        drawplayer();

        fill(255, 32.0f);
        // Below level 7 the player lost; level 7 or above means every level was cleared.
        if (levelnum < 7) {
            text("bounce over on level " + (levelnum + 1), width / 2, height / 2);
            text("score: " + (int)score, width / 2, height / 2 + 100);
        } else {
            text("game completed!", width / 2, height / 2);
            text("final score: " + (int)score, width / 2, height / 2 + 100);
        }
        text("code by quill", width / 2, height - 80);
        text("music by harbor lights", width / 2, height - 50);
    }

    /**
     * Splits elapsed ms into steps of at most dt; a 33 ms frame runs about 990 steps, so timers
     * drop by the full elapsed time.
     */
    public void draw()
    {
        float newTime = millis();
        float frameTime = newTime - currentTime;
        currentTime = newTime;

        while (frameTime > 0.0f) {
          float deltaTime = min(frameTime, dt);

          if (!stoplogic) {
              logiclevel(t, deltaTime);
              logicplayer(t, deltaTime);
          }
          // After the game ends the ring keeps growing and logicplayer still places the head, even
          // though stoplogic halts everything else.
          if (gameover) { playersize += dt * 0.1f; logicplayer(t, deltaTime); }

          frameTime -= deltaTime;
          t += deltaTime;

          colorrot = tan(t * 0.0025f) * 1000.0f;
        }

        // A due flash replaces the background and scene for that frame; before the cooldown ends
        // flashScreen stays set and the normal scene draws.
        if (flashScreen && flashcooldown <= 0.0f)
        {
            fill(flashcolor_r, flashcolor_g, flashcolor_b, 64.0f);
            rect(0, 0, width, height);
            flashScreen = false;
            flashcooldown = 500.0f;

            // Only the bonus flash uses green 32; a capture flash uses green 255.
            if (flashcolor_g == 32) {
                text("LONER BOUNCY BONUS!", width / 2, 100.0f);
            }
        } else {

            pushMatrix();
            translate(width / 2, height / 2);
            rotate(cos(millis() * 0.01f));
            translate(-width / 2, -height / 2);

            int rv = 128, gv = 0, bv = 192;
            // Odd levels get a pinker palette than even ones.
            if (levelnum % 2 == 1) {
                rv = 192; gv = 32; bv = 128;
            }

            // Five faint nested rectangles, from 1.2 down to 0.4 of the screen size, drawn in a
            // frame that swings about the centre.
            for (int i = 6; i > 1; i--)
            {
                float xs = width * i / 10;
                float ys = height * i / 10;
                fill(rv - (i + 0.25f * levelnum * colorrot * 0.001f) * 32.0f,
                     gv + (i + 0.25f * levelnum * colorrot * 0.001f) * 4.0f,
                     bv - (i + 0.25f * levelnum * colorrot * 0.001f) * 32.0f,
                     5.0f + cos(i) * 3.0f);
                rect(width / 2 - xs, height / 2 - ys, 2 * xs, 2 * ys);
            }
            popMatrix();

            if (!gameover) {

                drawlevel();
                drawplayer();
                fill(255, 16.0f);
                text("score: " + (int)score, width / 2, 40.0f);
              
                // Shown for the first 1500 ms of every level after the first.
                if (levelstarttimer > 3500.0f && levelnum > 0) {
                        fill (255, 16.0f);
                        text("GOT ME BOUNCIES - LEVEL UP!", width / 2, height / 2 - 100);
                }
      
                if (levelstarttimer > 0.0f) {
                    fill(164, 16.0f);
                    switch(levelnum) {
                        case 0:
                            text("WELCOME TO THE BOUNCING ZONE", width / 2, height / 2 + 100);
                        break;
                        case 1:
                            text("GET FLAT WITH THE BOUNCIES", width / 2, height / 2 + 100);
                        break;
                        case 2:
                            text("EVERYTHING IS BOUNZOTRONIC", width / 2, height / 2 + 100);
                        break;
                        case 3:
                            text("HUMP (IN THE BOUNCY FACTORY)", width / 2, height / 2 + 100);
                        break;
                        case 4:
                            text("THE MAN WHO BOUNCED HIGH", width / 2, height / 2 + 100);
                        break;
                        case 5:
                            text("PORTRAITS OF A BOUNCY ERA", width / 2, height / 2 + 100);
                        break;
                        case 6:
                            text("GLAD TO SEE YOU BOUNCING", width / 2, height / 2 + 100);
                        break;
                    }
                }

            } else {
                drawgameover();
            }
        }
    }

    /**
     * One drifting sprite; its fields are read and written directly by logiclevel and drawlevel.
     */
    class Thing {
        float xpos, ypos;
        float xspeed, yspeed;
        float r;
        float alpha, lifetime;
        boolean dead, captured;
        int id, index;

        /**
         * Pull toward the centre per step; it is 0 on level 0, e.g. level 1 with a random 5 gives
         * 1.6e-6, and it creeps up by tiny random amounts each step.
         */
        float svar;

        Thing(float x, float y, float xs, float ys, float rad, int idnum, int indexnum) {
            xpos = x;
            ypos = y;
            xspeed = xs;
            yspeed = ys;
            r = rad;
            alpha = 0.0f;
            lifetime = 0.0f;
            dead = false;
            captured = false;
            id = idnum;
            index = indexnum;
            svar = random(1.0f,10.0f) * (0.000002f * (0.16f * levelnum));
        }

        public void logic(float t, float dt) {
            if (!dead) {

                lifetime += dt;
       
                if (alpha < 255.0f) {
                  alpha += 0.5f * dt;
                }

                // Head contact uses halved radii; the thing snaps to the centre with its speed
                // reversed and cut tenfold.
                if (circlecol(player_x, player_y, player_r / 2, xpos, ypos, r / 2)) {
                  xspeed = -xspeed * 0.1f;
                  yspeed = -yspeed * 0.1f;
                  xpos = width / 2;
                  ypos = height / 2;
                  flashScreen = true;
                  flashcolor_r = 32;
                  flashcolor_g = 255;
                  flashcolor_b = 48;
                  captured = true;
                  prevcaptured = index;
                  resetCapture = true;
                  // Uses the already reduced speeds, e.g. 0.15 and 0.11 become -0.015 and -0.011,
                  // giving about 165 points for a young thing.
                  score += abs((1000000 - lifetime) * (xspeed * yspeed));
                  playerlife += 4.0f;
                  playersize += playergrowth;
                  // Growth is recomputed from the new size: 16 plus 4 is 20, so the next growth is
                  // 1.25.
                  playergrowth = playersize / 16.0f;
                  capturedcount++;
                  // A level needs more than twice spawnlimit captures, e.g. 7 when the limit is 3.
                  if (capturedcount > spawnlimit * 2) {
                    changeLevel = true;
                  }
                } else {
                  // Any segment hit reverses the velocity; a thing that is also inside the central
                  // circle of radius playersize dies, and captured things test a quarter radius.
                  for (int i = 0; i < 8; i++) {
                    if (i != 7) {
                      if (circlecol(body_x[i], body_y[i], playersize / 2, xpos, ypos, (captured ? r / 4 : r / 2))) {
                        xspeed = -xspeed;
                        yspeed = -yspeed;
                        if (circlecol(width / 2, height / 2, playersize, xpos, ypos, r / 2)) {
                          dead = true;
                        }
                        // Only a loose thing outside immunity costs life, then 300 ms of immunity
                        // follows.
                        if (!captured && playerimmunetime <= 0.0f) {
                            playerlife -= 4.0f;
                            flashScreen = true;
                            flashcolor_r = 255;
                            flashcolor_g = 255;
                            flashcolor_b = 255;
                            playerimmunetime = 300.0f;
                        }
                      }
                    }
                  }
                }

                xpos += xspeed * dt;
                ypos += yspeed * dt;

                svar += random(0.0f, 3.0f) * 1e-10f;

                // drift back towards the screen centre
                if (xpos < width / 2) { xspeed += svar; }
                if (xpos > width / 2) { xspeed -= svar; }

                if (ypos < height / 2) { yspeed += svar; }
                if (ypos > height / 2) { yspeed -= svar; }
            }
        }

        /**
         * alpha rises by 0.5 per ms, so a new thing is fully opaque after about 510 ms.
         */
        public void draw() {
            tint(255, alpha);
            image(part[id], xpos, ypos);
        }

        public boolean alive() { return !dead; }
    }
    
    /**
     * The sketch fills the whole display.
     */
    @Override
    public int sketchWidth() {
        return displayWidth;
    }

    @Override
    public int sketchHeight() {
        return displayHeight;
    }
    
    /**
     * Uses the P2D renderer.
     */
    @Override
    public String sketchRenderer() {
        return P2D;
    }
}
