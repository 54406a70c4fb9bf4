/*
 * Loads music and sound effect players from a table of resource path and content type pairs and
 * plays them through the javax.microedition.media Player API. Music goes through playTrack, which
 * starts a fresh player from GameScreen2.bgmTracks and keeps it in currentPlayer until stopTrack
 * closes it. Effects go through playEvent, which restarts one of seven preloaded players and
 * remembers it in activePlayer for stopActivePlayer. Both read the shared GameScreen2.soundOn
 * setting and the musicVolume and sfxVolume levels. A low-priority thread only idles until release
 * stops and joins it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements Runnable {
   private Thread playerThread;
   private boolean active = false;
   public Player[] players;
   public Player deathSound;
   public Player shootSound;
   public Player jumpSound;
   public Player hitSound;
   public Player pickupSound;
   public Player landSound;
   public Player menuSound;
   /**
    * The music player started by playTrack; stopTrack closes it and sets it back to null.
    */
   public Player currentPlayer;
   /**
    * Set by each call to playTrack that gets past its checks, even when mode 2 or a running track
    * keeps it from starting.
    */
   public Player loadedPlayer;
   /**
    * The effect last started by playEvent.
    */
   public Player activePlayer;
   /**
    * Loop count for music; -1 makes isPlaying report true.
    */
   private int loopCount = 1;
   private volatile boolean running;
   private static MIDlet midlet;
   public boolean muted = false;
   /**
    * Both levels are multiplied by 25 for VolumeControl, whose scale runs from 0 to 100, so 4 is
    * full volume and 2 gives 50.
    */
   public int musicVolume;
   public int sfxVolume;
   String[][] resourceTable;
   int currentTrack = 0;
   int currentEvent = 0;
   int eventLoopCount = 0;

   public SoundPlayer(MIDlet owner, String[][] resources) {
      // The table needs at least 12 rows, because rows 5 to 11 become the seven effect players.
      // The loop fills players for rows below resources.length - 6, so a 12-row table gives
      // players[0] to players[5] and leaves the rest null.
      midlet = owner;
      this.players = new Player[resources.length];

      for(int i = 0; i < resources.length - 6; ++i) {
         this.players[i] = this.createPlayer(resources[i][0], resources[i][1]);
      }

      this.hitSound = this.createPlayer(resources[5][0], resources[5][1]);
      this.jumpSound = this.createPlayer(resources[6][0], resources[6][1]);
      this.shootSound = this.createPlayer(resources[7][0], resources[7][1]);
      this.deathSound = this.createPlayer(resources[8][0], resources[8][1]);
      this.pickupSound = this.createPlayer(resources[9][0], resources[9][1]);
      this.landSound = this.createPlayer(resources[10][0], resources[10][1]);
      this.menuSound = this.createPlayer(resources[11][0], resources[11][1]);
      this.running = true;
      this.playerThread = new Thread(this);
      // Minimum priority, so this idle loop never competes with the game thread.
      this.playerThread.setPriority(Thread.MIN_PRIORITY);
      this.playerThread.start();
   }

   public void run() {
      try {
         // Does no work; it sleeps in 10 ms steps until release clears running, which lets the
         // join in release return.
         while(this.running) {
            Thread.yield();
            Thread.sleep(10L);
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * A missing resource or a failing Manager.createPlayer yields null, and if only realize fails
    * the unrealized player is still returned. Exceptions are swallowed, so callers have to check
    * for null.
    */
   public Player createPlayer(String path, String contentType) {
      Player player = null;

      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentType);
         player.realize();
      } catch (Exception e) {
         ;
      }

      return player;
   }

   /**
    * A loop count of -1 (endless) reports playing even if the player has stopped.
    */
   public boolean isPlaying() {
      if(this.currentPlayer != null) {
         if(this.loopCount == -1) {
            return true;
         }

         if(this.currentPlayer.getState() == Player.STARTED) {
            return true;
         }
      }

      return false;
   }

   /**
    * Does nothing when GameScreen2.soundOn is 0. In mode 2 it records the track but never starts it. A zero
    * music volume or a missing track stops the current music instead.
    */
   public void playTrack(int track, int loops) {
      if(GameScreen2.soundOn != 0) {
         // players[track] serves only as a presence check; the track actually played is a new
         // player built from GameScreen2.bgmTracks.
         if(this.musicVolume != 0 && this.players[track] != null) {
            this.currentTrack = track;
            this.loopCount = loops;
            this.loadedPlayer = this.players[track];
            if(GameScreen2.soundOn != 2) {
               // While a track is started, a new request only updates currentTrack, loopCount and
               // loadedPlayer, and the running track keeps playing.
               if(this.currentPlayer == null || this.currentPlayer.getState() != Player.STARTED) {
                  try {
                     this.loadedPlayer = this.createPlayer(GameScreen2.bgmTracks[track][0], GameScreen2.bgmTracks[track][1]);
                     this.loadedPlayer.setLoopCount(this.loopCount);
                     ((VolumeControl)this.loadedPlayer.getControl("VolumeControl")).setLevel(this.musicVolume * 25);
                     // applyVolume acts on currentPlayer, which at this point is still the
                     // previous player, if any; the new player got its level on the line above.
                     this.applyVolume();
                     this.loadedPlayer.start();
                     this.currentPlayer = this.loadedPlayer;
                  } catch (Exception e) {
                     // Making the failed player current lets stopTrack close it and leave
                     // currentPlayer null.
                     e.printStackTrace();
                     this.currentPlayer = this.loadedPlayer;
                     this.stopTrack();
                  }

               }
            }
         } else {
            this.stopTrack();
         }
      }
   }

   public void playEvent(int event, int loops) {
      // The event and loop count are recorded even when a check below returns early.
      if(GameScreen2.soundOn != 1) {
         this.currentEvent = event;
         this.eventLoopCount = loops;
         // Each case returns without playing when sfxVolume is 0, the effect's player is null, or
         // that same effect is still started, so a repeated trigger does not restart a playing
         // effect. Numbers outside 5 to 11 pass through this switch and end at the default of the
         // next one.
         switch(event) {
         case 5:
            if(this.sfxVolume == 0 || this.hitSound == null) {
               return;
            }

            if(this.hitSound != null && this.hitSound.getState() == Player.STARTED) {
               return;
            }
            break;
         case 6:
            if(this.sfxVolume == 0 || this.jumpSound == null) {
               return;
            }

            if(this.jumpSound != null && this.jumpSound.getState() == Player.STARTED) {
               return;
            }
            break;
         case 7:
            if(this.sfxVolume == 0 || this.shootSound == null) {
               return;
            }

            if(this.shootSound != null && this.shootSound.getState() == Player.STARTED) {
               return;
            }
            break;
         case 8:
            if(this.sfxVolume == 0 || this.deathSound == null) {
               return;
            }

            if(this.deathSound != null && this.deathSound.getState() == Player.STARTED) {
               return;
            }
            break;
         case 9:
            if(this.sfxVolume == 0 || this.pickupSound == null) {
               return;
            }

            if(this.pickupSound != null && this.pickupSound.getState() == Player.STARTED) {
               return;
            }
            break;
         case 10:
            if(this.sfxVolume != 0 && this.landSound != null) {
               if(this.landSound != null) {
                  if(this.landSound.getState() == Player.STARTED) {
                     return;
                  }
               }
               break;
            }

            return;
         case 11:
            if(this.sfxVolume == 0 || this.menuSound == null) {
               return;
            }

            if(this.menuSound != null && this.menuSound.getState() == Player.STARTED) {
               return;
            }
         }

         switch(event) {
         case 5:
            try {
               // activePlayer is set before start, so stopActivePlayer can find the effect even if
               // start throws; a MediaException is ignored.
               this.activePlayer = this.hitSound;
               this.hitSound.setLoopCount(loops);
               ((VolumeControl)this.hitSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.hitSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         case 6:
            try {
               this.activePlayer = this.jumpSound;
               this.jumpSound.setLoopCount(loops);
               ((VolumeControl)this.jumpSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.jumpSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         case 7:
            try {
               this.activePlayer = this.shootSound;
               this.shootSound.setLoopCount(loops);
               ((VolumeControl)this.shootSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.shootSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         case 8:
            try {
               this.activePlayer = this.deathSound;
               this.deathSound.setLoopCount(loops);
               ((VolumeControl)this.deathSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.deathSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         case 9:
            try {
               this.activePlayer = this.pickupSound;
               this.pickupSound.setLoopCount(loops);
               ((VolumeControl)this.pickupSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.pickupSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         case 10:
            try {
               this.activePlayer = this.landSound;
               this.landSound.setLoopCount(loops);
               ((VolumeControl)this.landSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.landSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         case 11:
            try {
               this.activePlayer = this.menuSound;
               this.menuSound.setLoopCount(loops);
               ((VolumeControl)this.menuSound.getControl("VolumeControl")).setLevel(this.sfxVolume * 25);
               this.menuSound.start();
               return;
            } catch (MediaException e) {
               return;
            }
         default:
            return;
         }
      }
   }

   public void applyVolume() {
      // Affects only the music player; effects get their level each time they start.
      if(this.currentPlayer != null) {
         ((VolumeControl)this.currentPlayer.getControl("VolumeControl")).setLevel(this.musicVolume * 25);
      }
   }

   /**
    * Unlike playTrack, scales the music volume by 20, so volume 5 gives the full level of 100. It
    * refuses in mode 2 or while music is started, and on failure stops the player the same way
    * playTrack does.
    */
   private boolean startPlayer(Player player) {
      if(GameScreen2.soundOn == 2) {
         return false;
      } else if(this.currentPlayer != null && this.currentPlayer.getState() == Player.STARTED) {
         return false;
      } else {
         try {
            player.setLoopCount(this.loopCount);
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(this.musicVolume * 20);
            this.applyVolume();
            player.start();
            this.currentPlayer = player;
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            this.currentPlayer = player;
            this.stopTrack();
            return false;
         }
      }
   }

   /**
    * A started player is stopped and closed; one in any other state, such as a finished track, is
    * closed. currentPlayer is always null afterwards.
    */
   public void stopTrack() {
      this.active = false;
      if(this.currentPlayer != null) {
         if(this.currentPlayer.getState() == Player.STARTED) {
            try {
               this.currentPlayer.stop();
               // If stop or close throws, the remaining steps in this block are skipped, but the
               // player is still dropped below.
               this.currentPlayer.close();
               this.currentPlayer = null;
            } catch (Exception e) {
               ;
            }
         } else {
            this.currentPlayer.close();
         }

         this.currentPlayer = null;
      }
   }

   /**
    * Stops and deallocates only a started effect, then always forgets it. The effect's own field
    * keeps the player, so the effect can be started again.
    */
   public void stopActivePlayer() {
      if(this.activePlayer != null) {
         if(this.activePlayer.getState() == Player.STARTED) {
            try {
               this.activePlayer.stop();
               this.activePlayer.deallocate();
            } catch (Exception e) {
               ;
            }
         }

         this.activePlayer = null;
      }
   }

   public void release() {
      // running has to be false before the join, or the loop in run never ends and join blocks.
      this.stopTrack();
      this.running = false;
      this.players = null;

      try {
         this.playerThread.join();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.playerThread = null;
   }

   /**
    * Accepts only the names of the three Thread priority constants, and any other name leaves the
    * priority unchanged. Call it before release, which drops playerThread.
    */
   public void setThreadPriority(String priorityName) {
      int priority = 0;
      if(priorityName.equals("NORM_PRIORITY")) {
         priority = Thread.NORM_PRIORITY;
      } else if(priorityName.equals("MIN_PRIORITY")) {
         priority = Thread.MIN_PRIORITY;
      } else {
         if(!priorityName.equals("MAX_PRIORITY")) {
            return;
         }

         priority = Thread.MAX_PRIORITY;
      }

      this.playerThread.setPriority(priority);
   }
}
