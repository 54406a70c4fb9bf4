/*
 * Holds one level's playfield and advances it a frame at a time. GameScreen2 creates it;
 * buildSprites must run before update does anything, since update returns while the balls array is
 * null. Each update moves the hero, turns a fresh key into fire or a bomb, and launches a resting
 * ball. It then steps the balls, boss, items, monsters and effects, and finally checks for lost
 * balls and a cleared field. Actors live in fixed slot arrays of int[] where null marks a free
 * slot; ball positions are in 1/100 pixel, everything else in pixels on a 240x320 screen. paint
 * draws the same state and runs the end-of-level fade, which hands control back to GameScreen2 by
 * setting its phase.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The playfield of one level: the hero, the balls, the blocks, the small monsters, the boss and
 * the falling items. GameScreen2 runs the screens around it and calls update and paint once a
 * frame in the phases that show the field.
 */
public class GameScreen {
   /**
    * The block grid is 12 by 12 cells of 20x12 pixels, so it spans the full 240-pixel width and
    * rows from y 40 down to y 184.
    */
   static final int COLUMNS = 12;
   static final int ROWS = 12;
   static final int BLOCK_WIDTH = 20;
   static final int BLOCK_HEIGHT = 12;
   static final int BLOCK_TOP = 40;
   static final int BALL_RADIUS = 4;
   static final int BALL_SPEED = 6;
   static final int HERO_HALF_HEIGHT = 6;
   /**
    * The hero's y is clamped to no less than this in moveHero, keeping it in the lower part of the
    * screen.
    */
   static final int HERO_TOP = 160;
   /**
    * Reach of a bomb blast in pixels; near compares it squared.
    */
   static final int BOMB_RADIUS = 40;
   GameScreen2 screen;
   Hero player = new Hero();
   byte mode;
   /**
    * level picks the layout section read by loadTileData, 1 to 7, and level 7 is the boss level;
    * mode and route name the layout file.
    */
   byte level;
   byte variant;
   Image backgroundImage;
   Image[] ballIcons;
   Image[] windowImages;
   Image[] coinImages;
   Image[] continueImages;
   int coinFrame;
   /** Small monsters: x, y, dx, dy. */
   int[][] monsters;
   /** Balls in flight, positions and speeds in 1/100 pixel: x, y, vx, vy, power. */
   int[][] balls;
   /** Falling items: x, y, kind (0 to 4 the element balls, 5 to 8 the sprites). */
   int[][] fallingItems;
   /** Explosions and arrows: x, y, kind (0 explosion, 1 arrow), frames left. */
   int[][] effects;
   /** The boss of level 7: x, y, dx, hit points; null when there is none. */
   int[] boss;
   /** Hit points of each block, row by row; 0 is empty. */
   byte[] blocks = new byte[COLUMNS * ROWS];
   Image[] heroImages;
   Image[] ballImages;
   Image[] blockImages;
   Image[] itemImages;
   Image[] effectImages;
   Image[] monsterImages;
   /**
    * key stays set while held, so directions repeat every frame; keyFresh is consumed once by
    * update, so fire and '*' act once a press.
    */
   int key;
   boolean keyFresh;
   /**
    * Frames a ball has rested on the hero; update launches it when this reaches 5000 / the frame
    * delay, e.g. 50 frames with a delay of 100.
    */
   int restTimer;
   /**
    * Set by explode and cleared only by reset; a green ball caught after a bomb gets power 2 if
    * the blue mark is also set.
    */
   boolean bombed;
   /**
    * The sound event of this frame; later assignments overwrite earlier ones, so only the last
    * event set in a frame is played.
    */
   int sound;
   /**
    * Counts every update call, including frozen transition frames; it times monster spawns and the
    * hero's animation.
    */
   int frame;

   /**
    * The run's state. stock counts the spare balls, credits the continues left, and ballOnHero
    * tells that a ball rests on the hero. items holds bombs, power, length, arrows and
    * the automatic bomb, then a mark for each element ball caught (blue, red, yellow, green, pink).
    */
   class Hero {
      int x = 132;
      int y = 266;
      int score;
      int bestScore;
      int credits;
      byte stock;
      boolean ballOnHero;
      int elapsed;
      byte[] items = new byte[10];

      /**
       * Starts a whole run: 3 continues, 3 spare balls, 3 bombs and every other item zero.
       * bestScore is kept across runs.
       */
      void reset() {
         score = 0;
         credits = 3;
         stock = 3;
         ballOnHero = true;
         elapsed = 0;
         for (int i = 0; i < items.length; ++i) {
            items[i] = 0;
         }
         items[0] = 3;
      }

      /** After a continue: the balls in play are gone and a new one rests on the hero. */
      void refresh() {
         clearSlots(balls);
         ballOnHero = true;
         restTimer = 0;
      }

      /**
       * bestScore only follows the score outside the demo, so the demo cannot raise the record.
       */
      void addScore(int n) {
         score += n;
         if (score > bestScore && !inDemo()) {
            bestScore = score;
         }
      }

      /**
       * items[2] is capped at 2 by catchItem, so the half width is 16, 24 or 32 pixels.
       */
      int halfWidth() {
         return 16 + 8 * items[2];
      }
   }

   public GameScreen(GameScreen2 screen) {
      this.screen = screen;
   }

   /**
    * Tolerates a null array, so reset and refresh work before buildSprites has created the slots.
    */
   static void clearSlots(Object[] slots) {
      if (slots != null) {
         for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
         }
      }
   }

   /** Puts the actor in the first free slot; with none free it is dropped. */
   static void add(Object[] slots, int[] actor) {
      for (int i = 0; i < slots.length; ++i) {
         if (slots[i] == null) {
            slots[i] = actor;
            return;
         }
      }
   }

   /**
    * Drops the images and the slot arrays but not the blocks or the hero; update does nothing
    * afterwards until buildSprites runs again.
    */
   void clearAll() {
      backgroundImage = null;
      heroImages = null;
      ballImages = null;
      blockImages = null;
      itemImages = null;
      effectImages = null;
      monsterImages = null;
      coinImages = null;
      continueImages = null;
      monsters = null;
      balls = null;
      fallingItems = null;
      effects = null;
      boss = null;
   }

   /** A fresh level: the hero on its start spot with a ball resting on it, the field empty. */
   void reset() {
      // Score, stock and items are kept; only positions, actors, timers and the blocks are
      // cleared.
      player.x = 132;
      player.y = 266;
      player.ballOnHero = true;
      player.elapsed = 0;
      clearSlots(monsters);
      clearSlots(balls);
      clearSlots(fallingItems);
      clearSlots(effects);
      boss = null;
      key = 0;
      restTimer = 0;
      bombed = false;
      for (int i = 0; i < blocks.length; ++i) {
         blocks[i] = 0;
      }
   }

   void loadHeroImages() {
      // heroSelection 0 takes the .epg images, any other value the mpng set.
      heroImages = screen.heroSelection == 0 ? screen.loadEpgImages("hero") : screen.loadMpngImages("hero");
   }

   void buildSprites() {
      // Slot capacities: 6 monsters, 4 balls, 8 items and 8 effects; add drops anything beyond
      // these.
      monsters = new int[6][];
      balls = new int[4][];
      fallingItems = new int[8][];
      effects = new int[8][];
      monsterImages = screen.loadMpngImages("monster");
   }

   void loadItemImages() {
      itemImages = screen.loadMpngImages("item");
   }

   void loadEffectImages() {
      effectImages = screen.loadMpngImages("effect");
      coinImages = screen.loadMpngImages("coin");
      continueImages = screen.loadMpngImages("dive");
   }

   void loadStageImages() {
      blockImages = screen.loadMpngImages("brick");
   }

   void loadBallImages() {
      ballImages = screen.loadMpngImages("ball");
   }

   /**
    * Reads the blocks of this level from /level/MODE_VARIANT.txt: seven layouts, one a level,
    * separated by blank lines; each line is a row of blocks, '.' empty and a digit its hit points.
    * Level 7 uses route 0, as the map does, and holds the stage's boss.
    */
   void loadTileData() {
      // Level 7 always reads route 0's file, whatever the variant.
      int route = level == 7 ? 0 : variant;
      String text = readText("/level/" + mode + "_" + route + ".txt");
      // Sections count from 1 to match level. A blank line ends a layout only after a non-blank
      // one, so a run of blank lines advances the section once: lines "1..", "", "", "2.." give
      // sections 1 and 2.
      int section = 1;
      int row = 0;
      boolean inLayout = false;
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }
         // trim also strips the '\r' of CRLF files.
         String line = text.substring(start, end).trim();
         start = end + 1;
         if (line.length() == 0) {
            if (inLayout) {
               ++section;
               row = 0;
            }
            inLayout = false;
            continue;
         }
         inLayout = true;
         // Rows past the twelfth and characters past the twelfth column are skipped. Cells a short
         // line never reaches keep their old value, so reset should run before this.
         if (section != level || row >= ROWS) {
            continue;
         }
         for (int column = 0; column < COLUMNS && column < line.length(); ++column) {
            char c = line.charAt(column);
            // Any character other than '1' to '9' gives an empty cell, '0' and '.' alike.
            blocks[row * COLUMNS + column] = (byte) (c >= '1' && c <= '9' ? c - '0' : 0);
         }
         ++row;
      }
      if (level == 7) {
         // The boss starts at (120, 28) moving 2 pixels a frame, with 20 + 10 * (mode - 3) hit
         // points: mode 3 gives 20, mode 5 gives 40.
         boss = new int[] { 120, 28, 2, 20 + 10 * (mode - 3) };
      }
   }

   String readText(String name) {
      StringBuffer text = new StringBuffer();
      try {
         // A missing resource yields a null stream, the exception is caught, and an empty string
         // comes back, leaving the blocks as they were.
         InputStream in = getClass().getResourceAsStream(name);
         int c;
         while ((c = in.read()) != -1) {
            // Each byte becomes one char, so only single-byte text reads correctly.
            text.append((char) c);
         }
         in.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return text.toString();
   }

   /**
    * The key pressed in play or in the tutorial, 0 on release. Directions act while held, fire and
    * '*' once a press. The soft keys open the in-game menu or pause, in play only.
    */
   void setKey(int n) {
      key = n;
      keyFresh = n != 0;
      // The menu and pause keys act only in play (phase 5), and not while the opening transition
      // (negative transitionTimer) runs.
      if (screen.phase != 5 || screen.transitionTimer < 0) {
         return;
      }
      if (n == GameScreen2.KEY_SOFT_LEFT) {
         // Clearing key stops the soft key from lingering as a held key when play resumes.
         key = 0;
         screen.enterState(10);
         screen.menuIndex = 0;
      } else if (n == GameScreen2.KEY_SOFT_RIGHT) {
         key = 0;
         screen.phase = 6;
         screen.soundPlayer.stopTrack();
      }
   }

   boolean inDemo() {
      // Phase 11 serves both the tutorial and the demo; it is the demo only when no tutorial is
      // active.
      return screen.phase == 11 && !screen.tutorialActive;
   }

   void update() {
      ++frame;
      // A negative timer freezes the field while it counts up to 0; keyFresh is dropped so a press
      // during the freeze does not act afterwards.
      if (screen.transitionTimer < 0) {
         ++screen.transitionTimer;
         keyFresh = false;
         return;
      }
      if (balls == null) {
         return;
      }
      // Only phases 5 and 11 move the hero, balls, boss and items; other phases still animate
      // monsters and effects.
      boolean play = screen.phase == 5 || screen.phase == 11;
      sound = 0;
      if (play) {
         if (screen.phase == 5) {
            ++player.elapsed;
         }
         moveHero();
         if (keyFresh && !inDemo()) {
            keyFresh = false;
            if (key == GameScreen2.KEY_FIRE || key == Canvas.KEY_NUM5) {
               fire();
            } else if (key == Canvas.KEY_STAR) {
               bomb();
            }
         }
         // The demo launches at once; otherwise the short-circuit means restTimer only counts
         // while a ball rests outside the demo.
         if (player.ballOnHero && (inDemo() || ++restTimer >= 5000 / screen.frameDelays[screen.efficiencyLevel])) {
            launch();
         }
         moveBalls();
         moveBoss();
         moveItems();
         spawnMonster();
      }
      moveMonsters();
      moveEffects();
      if (play) {
         // Runs after all movement so it sees the balls lost this frame.
         checkBalls();
      }
      if (sound != 0) {
         screen.soundPlayer.playEvent(sound, 1);
      }
   }

   void moveHero() {
      int half = player.halfWidth();
      if (inDemo()) {
         // The demo hero follows the x of the last descending ball in slot order, moving at most 8
         // pixels a frame; with none descending it stays put.
         int target = player.x;
         for (int i = 0; i < balls.length; ++i) {
            if (balls[i] != null && balls[i][3] > 0) {
               target = balls[i][0] / 100;
            }
         }
         player.x += Math.max(-8, Math.min(8, target - player.x));
      } else if (key == GameScreen2.KEY_LEFT || key == Canvas.KEY_NUM4) {
         player.x -= 6;
      } else if (key == GameScreen2.KEY_RIGHT || key == Canvas.KEY_NUM6) {
         player.x += 6;
      } else if (key == GameScreen2.KEY_UP || key == Canvas.KEY_NUM2) {
         player.y -= 6;
      } else if (key == GameScreen2.KEY_DOWN || key == Canvas.KEY_NUM8) {
         player.y += 6;
      }
      // With half width 16, x stays within 16 to 224; y stays within 160 to 314.
      player.x = Math.max(half, Math.min(240 - half, player.x));
      player.y = Math.max(HERO_TOP, Math.min(320 - HERO_HALF_HEIGHT, player.y));
   }

   void fire() {
      if (player.ballOnHero) {
         launch();
      } else if (player.items[3] > 0) {
         --player.items[3];
         add(effects, new int[] { player.x, player.y - HERO_HALF_HEIGHT, 1, 0 });
         sound = 7;
      }
   }

   void launch() {
      player.ballOnHero = false;
      restTimer = 0;
      addBall(0);
      sound = 7;
   }

   /** A ball leaving the top of the hero upward, at a random angle from 60 to 120 degrees. */
   void addBall(int power) {
      // Angles above 90 give a negative cosine, so the ball drifts left; the sine is positive, so
      // the negated vy always points up.
      int angle = TrigUtil.randomInRange(60, 120);
      add(balls, new int[] { player.x * 100, (player.y - HERO_HALF_HEIGHT - BALL_RADIUS) * 100,
            TrigUtil.cosine(angle) * BALL_SPEED / 10, -TrigUtil.sine(angle) * BALL_SPEED / 10, power });
   }

   int ballsInPlay() {
      int n = 0;
      for (int i = 0; i < balls.length; ++i) {
         if (balls[i] != null) {
            ++n;
         }
      }
      return n;
   }

   /** A bomb breaks the blocks and kills the monsters near each ball, or near the hero. */
   void bomb() {
      if (player.items[0] <= 0) {
         return;
      }
      --player.items[0];
      explode();
   }

   /**
    * Also used by the automatic bomb in checkBalls, which spends no bomb item.
    */
   void explode() {
      bombed = true;
      boolean any = false;
      for (int i = 0; i < balls.length; ++i) {
         if (balls[i] != null) {
            blast(balls[i][0] / 100, balls[i][1] / 100);
            any = true;
         }
      }
      // With no ball in play, the blast centers on the hero.
      if (!any) {
         blast(player.x, player.y);
      }
      sound = 5;
   }

   void blast(int x, int y) {
      // Explosion effect kind 0, shown for 8 frames. Block centers: cell 13 is column 1, row 1, so
      // its center is (30, 58).
      add(effects, new int[] { x, y, 0, 8 });
      for (int i = 0; i < blocks.length; ++i) {
         int bx = i % COLUMNS * BLOCK_WIDTH + BLOCK_WIDTH / 2;
         int by = BLOCK_TOP + i / COLUMNS * BLOCK_HEIGHT + BLOCK_HEIGHT / 2;
         if (blocks[i] > 0 && near(x, y, bx, by)) {
            // A blast clears a block whatever its hit points and scores it through breakBlock.
            blocks[i] = 0;
            breakBlock(bx, by);
         }
      }
      for (int i = 0; i < monsters.length; ++i) {
         if (monsters[i] != null && near(x, y, monsters[i][0], monsters[i][1])) {
            killMonster(i);
         }
      }
      if (boss != null && near(x, y, boss[0], boss[1])) {
         hitBoss(5);
      }
   }

   static boolean near(int x, int y, int x2, int y2) {
      // Compares squared distances, avoiding a square root: points within 40 pixels, inclusive,
      // count as near.
      return (x - x2) * (x - x2) + (y - y2) * (y - y2) <= BOMB_RADIUS * BOMB_RADIUS;
   }

   void breakBlock(int x, int y) {
      player.addScore(100);
      // One chance in eight to drop one of the nine item kinds at the block's center.
      if (TrigUtil.randomBelow(8) == 0) {
         add(fallingItems, new int[] { x, y, TrigUtil.randomBelow(9) });
      }
   }

   void killMonster(int i) {
      monsters[i] = null;
      player.addScore(500);
   }

   void hitBoss(int damage) {
      boss[3] -= damage;
      player.addScore(50);
      // At 0 or below, the boss is removed with a 5000 bonus; a null boss is what lets checkBalls
      // end the level.
      if (boss[3] <= 0) {
         boss = null;
         player.addScore(5000);
      }
   }

   int damage(int[] ball) {
      // 1, plus the power items, plus the ball's own power (0 normally, 2 from a green ball caught
      // after a bomb).
      return 1 + player.items[1] + ball[4];
   }

   /** Moves each ball a step, one axis at a time, bouncing off walls, top, blocks, boss and hero. */
   void moveBalls() {
      for (int i = 0; i < balls.length; ++i) {
         int[] ball = balls[i];
         if (ball == null) {
            continue;
         }
         // The x step and the y step are tested separately: a blocked axis undoes its own step and
         // reverses, so a corner can flip both, and one frame can damage two blocks.
         ball[0] += ball[2];
         int x = ball[0] / 100;
         int y = ball[1] / 100;
         if (x < BALL_RADIUS && ball[2] < 0 || x > 240 - BALL_RADIUS && ball[2] > 0 || hitBlock(ball, x, y)) {
            ball[0] -= ball[2];
            ball[2] = -ball[2];
         }
         ball[1] += ball[3];
         x = ball[0] / 100;
         y = ball[1] / 100;
         // The top wall is at y 20, just below the 16-pixel score bar. There is no bottom wall.
         if (y < 16 + BALL_RADIUS && ball[3] < 0 || hitBlock(ball, x, y)) {
            ball[1] -= ball[3];
            ball[3] = -ball[3];
         } else if (boss != null && ball[3] < 0 && Math.abs(x - boss[0]) < 32 && Math.abs(y - boss[1]) < 16 + BALL_RADIUS) {
            ball[3] = -ball[3];
            hitBoss(damage(ball));
         } else if (ball[3] > 0 && Math.abs(y - player.y) <= HERO_HALF_HEIGHT + BALL_RADIUS && Math.abs(x - player.x) <= player.halfWidth() + BALL_RADIUS) {
            // Where the ball meets the hero sets its new angle, with 5 degrees of jitter. With
            // half width 16, a ball 10 pixels right of center gives 90 + (-10) * 60 / 20 = 60
            // degrees, up and to the right.
            int angle = 90 + (player.x - x) * 60 / (player.halfWidth() + BALL_RADIUS) + TrigUtil.randomInRange(-5, 5);
            ball[2] = TrigUtil.cosine(angle) * BALL_SPEED / 10;
            ball[3] = -TrigUtil.sine(angle) * BALL_SPEED / 10;
         }
         for (int j = 0; j < monsters.length; ++j) {
            // A monster within a 12-pixel box of the ball dies, and the ball does not bounce.
            if (monsters[j] != null && Math.abs(x - monsters[j][0]) < 8 + BALL_RADIUS && Math.abs(y - monsters[j][1]) < 8 + BALL_RADIUS) {
               killMonster(j);
            }
         }
         // A ball below y 324 is lost; checkBalls notices when none remain.
         if (y > 320 + BALL_RADIUS) {
            balls[i] = null;
         }
      }
   }

   /** The block under a ball takes the ball's damage and breaks at 0 hit points. */
   boolean hitBlock(int[] ball, int x, int y) {
      int column = x / BLOCK_WIDTH;
      int row = (y - BLOCK_TOP) / BLOCK_HEIGHT;
      // The explicit y test is needed because the division truncates toward zero: y 35 would give
      // row 0.
      if (y < BLOCK_TOP || row >= ROWS || column < 0 || column >= COLUMNS) {
         return false;
      }
      int i = row * COLUMNS + column;
      if (blocks[i] <= 0) {
         return false;
      }
      // Hit points never go below 0: a block with 3 hit points hit for 1 keeps 2, and one hit for
      // 5 breaks.
      blocks[i] = (byte) Math.max(0, blocks[i] - damage(ball));
      player.addScore(10);
      sound = 5;
      if (blocks[i] == 0) {
         breakBlock(column * BLOCK_WIDTH + BLOCK_WIDTH / 2, BLOCK_TOP + row * BLOCK_HEIGHT + BLOCK_HEIGHT / 2);
      }
      return true;
   }

   void moveBoss() {
      if (boss != null) {
         boss[0] += boss[2];
         // The boss reverses after stepping, so it can pass 40 or 200 by one step before turning.
         if (boss[0] < 40 || boss[0] > 200) {
            boss[2] = -boss[2];
         }
      }
   }

   void spawnMonster() {
      if (frame % 150 == 0) {
         // Every 150 frames a monster appears at y 24, at a random x, moving down and one pixel
         // left or right; it is dropped when all 6 slots are full.
         add(monsters, new int[] { TrigUtil.randomInRange(20, 220), 24, TrigUtil.randomBelow(2) * 2 - 1, 1 });
      }
   }

   void moveMonsters() {
      // Also runs outside play, so it checks that the slots exist.
      for (int i = 0; monsters != null && i < monsters.length; ++i) {
         int[] m = monsters[i];
         if (m != null) {
            m[0] += m[2];
            m[1] += m[3];
            if (m[0] < 8 || m[0] > 232) {
               m[2] = -m[2];
            }
            if (m[1] < 24 || m[1] > 200) {
               m[3] = -m[3];
            }
         }
      }
   }

   void moveItems() {
      for (int i = 0; i < fallingItems.length; ++i) {
         int[] item = fallingItems[i];
         if (item == null) {
            continue;
         }
         item[1] += 3;
         // Items fall 3 pixels a frame and are caught within the hero's half width plus 6
         // horizontally and 12 pixels vertically; uncaught items vanish below y 320.
         if (Math.abs(item[0] - player.x) <= player.halfWidth() + 6 && Math.abs(item[1] - player.y) <= HERO_HALF_HEIGHT + 6) {
            fallingItems[i] = null;
            catchItem(item[2]);
            sound = 9;
         } else if (item[1] > 320) {
            fallingItems[i] = null;
         }
      }
   }

   /**
    * Kinds 0 to 4 are the element balls (blue, red, yellow, green, pink), each marked in items[5..9];
    * 5 to 8 the sprites (red, blue, green, purple).
    */
   void catchItem(int kind) {
      byte[] items = player.items;
      // Kind 0 only sets its mark.
      if (kind < 5) {
         items[5 + kind] = 1;
      }
      switch (kind) {
      case 1:
         // Red gives five arrows.
         items[3] += 5;
         break;
      case 2:
         player.addScore(TrigUtil.randomInRange(1, 2) * 10000);
         break;
      case 3:
         if (ballsInPlay() < balls.length) {
            // Green adds a ball only while a slot is free.
            addBall(bombed && items[5] > 0 ? 2 : 0);
         }
         break;
      case 4:
         // Pink lengthens the hero up to 2; at the cap it gives nothing, while kind 8 gives 100
         // points instead.
         items[2] = (byte) Math.min(2, items[2] + 1);
         break;
      case 5:
         ++items[1];
         break;
      case 6:
         // Arms the automatic bomb that checkBalls fires when the last ball is lost.
         items[4] = 1;
         break;
      case 7:
         ++player.stock;
         break;
      case 8:
         if (items[2] < 2) {
            ++items[2];
         } else {
            player.addScore(100);
         }
         break;
      }
   }

   void moveEffects() {
      for (int i = 0; effects != null && i < effects.length; ++i) {
         int[] d = effects[i];
         if (d == null) {
            continue;
         }
         if (d[2] == 1) {
            // Arrows rise 8 pixels a frame, kill monsters within a 10x14 box, pass through blocks
            // and the boss, and vanish above y 16.
            d[1] -= 8;
            for (int j = 0; j < monsters.length; ++j) {
               if (monsters[j] != null && Math.abs(d[0] - monsters[j][0]) < 10 && Math.abs(d[1] - monsters[j][1]) < 14) {
                  killMonster(j);
               }
            }
            if (d[1] < 16) {
               effects[i] = null;
            }
         } else if (--d[3] <= 0) {
            effects[i] = null;
         }
      }
   }

   /**
    * Lost balls, a cleared level and the end of the run. In the tutorial and the demo a lost ball
    * only comes back to the hero.
    */
   void checkBalls() {
      if (!player.ballOnHero && ballsInPlay() == 0) {
         if (screen.phase == 5) {
            // The armed bomb fires once, around the hero, since no balls remain.
            if (player.items[4] > 0) {
               player.items[4] = 0;
               explode();
            }
            sound = 8;
            // With no spare ball the continue screen opens (phase 24, 90 frames), and no ball
            // comes back.
            if (player.stock <= 0) {
               screen.phase = 24;
               screen.continueTimer = 90;
               return;
            }
            --player.stock;
         }
         player.ballOnHero = true;
         restTimer = 0;
      }
      // A level is cleared only in play, with the boss gone and every block at 0 hit points.
      if (screen.phase == 5 && boss == null) {
         for (int i = 0; i < blocks.length; ++i) {
            if (blocks[i] > 0) {
               return;
            }
         }
         screen.startTally();
      }
   }

   void drawNumberRight(int n, int x, int y) {
      screen.drawNumber(n, x, y, 0);
   }

   static void drawImage(Graphics g, Image[] images, int index, int x, int y, int color, int w, int h) {
      // A missing image array, index or image falls back to a rectangle of the given color and
      // size centered on the point.
      if (images != null && index < images.length && images[index] != null) {
         g.drawImage(images[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         g.setColor(color);
         g.fillRect(x - w / 2, y - h / 2, w, h);
      }
   }

   void paint(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 0, 16, 0);
      }
      for (int i = 0; i < blocks.length; ++i) {
         if (blocks[i] > 0) {
            // Hit points 1, 2 and 3 or more choose block images 0, 1 and 2.
            drawImage(g, blockImages, Math.min(blocks[i], 3) - 1, i % COLUMNS * BLOCK_WIDTH + BLOCK_WIDTH / 2,
                  BLOCK_TOP + i / COLUMNS * BLOCK_HEIGHT + BLOCK_HEIGHT / 2, 0xC08040, BLOCK_WIDTH - 1, BLOCK_HEIGHT - 1);
         }
      }
      if (boss != null) {
         drawImage(g, monsterImages, 1, boss[0], boss[1], 0xA000A0, 64, 32);
      }
      for (int i = 0; monsters != null && i < monsters.length; ++i) {
         if (monsters[i] != null) {
            drawImage(g, monsterImages, 0, monsters[i][0], monsters[i][1], 0x00A000, 16, 16);
         }
      }
      for (int i = 0; fallingItems != null && i < fallingItems.length; ++i) {
         if (fallingItems[i] != null) {
            drawImage(g, itemImages, fallingItems[i][2], fallingItems[i][0], fallingItems[i][1], 0xFFFF00, 12, 12);
         }
      }
      for (int i = 0; effects != null && i < effects.length; ++i) {
         if (effects[i] != null) {
            drawImage(g, effectImages, effects[i][2], effects[i][0], effects[i][1], 0xFF8000, 8, 12);
         }
      }
      for (int i = 0; balls != null && i < balls.length; ++i) {
         if (balls[i] != null) {
            drawImage(g, ballImages, balls[i][4] > 0 ? 1 : 0, balls[i][0] / 100, balls[i][1] / 100, 0xFFFFFF, 8, 8);
         }
      }
      if (screen.phase != 7 && screen.phase != 8) {
         // The hero is drawn as 2 * items[2] + 1 segments 16 pixels apart; adding 3 keeps the
         // modulo non-negative for i down to -2. It is hidden in phases 7 and 8.
         for (int i = -player.items[2]; i <= player.items[2]; ++i) {
            drawImage(g, heroImages, (frame / 2 + i + 3) % 3, player.x + i * 16, player.y, 0x4080FF, 16, 12);
         }
         if (player.ballOnHero) {
            drawImage(g, ballImages, 0, player.x, player.y - HERO_HALF_HEIGHT - BALL_RADIUS, 0xFFFFFF, 8, 8);
         }
      }
      // The score bar is painted last so nothing in the field covers it.
      g.setColor(0);
      g.fillRect(0, 0, 240, 16);
      g.setColor(0xFFFFFF);
      g.drawString("S" + player.score + " B" + player.bestScore + " x" + player.stock + " *" + player.items[0], 2, 2, Graphics.TOP | Graphics.LEFT);
      if (screen.phase == 5) {
         screen.drawOpeningFade();
      } else if (screen.phase == 24) {
         screen.drawContinue();
      } else if (screen.transitionTimer > 0 && (screen.phase == 21 || inDemo() && screen.roundState == 0)) {
         fadeOut();
      }
   }

   /** The fade at the end of the tally or the demo, counted as the map counts its own. */
   void fadeOut() {
      // Uses the value before the decrement: 5 to 2 draw steps 2, 5, 8 and 11, and 1 draws -1 and
      // hands off. paint calls this only while the timer is positive, so the hand-off happens
      // once.
      int t = screen.transitionTimer--;
      if (t > 5) {
         return;
      }
      if (t > 1) {
         screen.drawTransition(2 + (5 - t) * 3);
      } else {
         screen.drawTransition(-1);
         // The demo returns to its round; levels 1 to 6 go to the next level; level 7 opens the
         // next stage's map at level 1, or the ending from mode 5.
         if (screen.phase == 11) {
            screen.roundState = 1;
            screen.roundTimer = 0;
         } else if (level < 7) {
            screen.phase = 5;
            screen.changeState();
         } else if (mode < 5) {
            ++screen.stageIndex;
            screen.levelIndex = 1;
            screen.phase = 2;
            screen.changeState();
         } else {
            screen.sceneStep = 0;
            screen.phase = 18;
         }
      }
   }
}
