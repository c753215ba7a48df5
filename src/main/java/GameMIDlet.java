import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns both screens and runs one background loop that updates the current screen and performs
 * screen switches; currentScreen is 0 for the menu and 1 for the game.
 */
public class GameMIDlet extends MIDlet implements Runnable {
   private Display display;
   private MenuScreen mainScreen;
   private GameScreen gameScreen;

   private boolean firstLaunch = true;
   private int currentScreen = -1;
   private boolean exitRequested = false;
   private boolean finished = false;
   private boolean newGame;
   private Thread gameThread;
   private static String[] strings;
   
   public HallOfFame hallOfFame;
   
   public String getString(int id) {
      return strings[id];
   }
   
   /**
    * Entries from index 20 on are extra strings, so offset 0 reads strings[20]; a table with 20 or
    * fewer entries has none.
    */
   public static String getExtraString(int offset) {
      return strings[20 + offset];
   }
   
   public static int getExtraStringCount() {
      return strings.length - 20;
   }

   /**
    * Set by startSession or by run(), and cleared back to -1 by runPendingAction as it takes the
    * action.
    */
   private int pendingAction = -1;   // -1 = none, 0 = finish session, 1 = start session
   private boolean stopRequested = false;
   private boolean paused = false;	

   public GameMIDlet() {
      try {
         String locale = null;
         try {
            locale = System.getProperty("microedition.locale");
            // A locale such as "en-US" is cut to its two-letter language code so it can name a
            // resource like "/en". A null property throws here, and the catch leaves locale null
            // so English is used.
            if (locale.length() > 2) {
               locale = locale.substring(0, 2);
            }
         } catch (Exception ex) {
         }

         // Load strings for detected locale, fall back to English.
         String stringsPath = locale != null ? "/" + locale.toLowerCase() : "/en";
         InputStream is = this.getClass().getResourceAsStream(stringsPath);
         if (is == null) {
            is = this.getClass().getResourceAsStream("/en");
         }

         DataInputStream dis = new DataInputStream(is);
         // The first byte holds the entry count. readByte is signed, so a count above 127 would
         // give a negative array size and throw.
         strings = new String[dis.readByte()];
         
         for (int i = 0; i < strings.length; i++) {
            strings[i] = dis.readUTF();
         }

         is.close();

         // Load help text for detected locale, fall back to English.
         InputStream helpStream = this.getClass().getResourceAsStream(stringsPath + ".hlp");
         if (helpStream == null) {
            helpStream = this.getClass().getResourceAsStream("/en.hlp");
         }

         DataInputStream helpDis = new DataInputStream(helpStream);
         String helpText = helpDis.readUTF();
         helpStream.close();

         try {
            // A failing score store is tolerated; every later use of hallOfFame checks for null,
            // except save() in finishGame, whose exception is swallowed there.
            hallOfFame = new HallOfFame("HallOfFame", "-.-.-", 0, 1, 6, true);
         } catch (Throwable ex) {
            hallOfFame = null;
         }

         display = Display.getDisplay(this);

         // Create and wire up menu screen.
         mainScreen = new MenuScreen();
         mainScreen.initialize(this);
         mainScreen.setText(helpText);
         mainScreen.setScores(hallOfFame);
         
         // The menu screen is its own command listener, and it is also set on the game screen
         // below, so one object gets the commands from both screens.
         mainScreen.setCommandListener(mainScreen);

         // Create and wire up game screen.
         MenuCommandListener menuCommandListener = new MenuCommandListener();
         gameScreen = new GameScreen();
         gameScreen.initialize(this);
         gameScreen.setMenuListener(menuCommandListener);
         gameScreen.setCommandListener(mainScreen);

         // Initialize sound engine.
         SoundPlayer.init(this);

         // Wire menu to game screen.
         mainScreen.setOwner(gameScreen);

         // Continue is listed only while a saved game exists; run() keeps this in step when
         // hasSavedGame changes.
         Backlight.setEnabled(gameScreen.hasSavedGame());
         
      } catch (Exception ex) {
         ex.printStackTrace();
         this.notifyDestroyed();
      }
   }

   public void startApp() {
      try {
         // A loop that pauseApp stopped ends its last pass, and pauses its screen, before the
         // screen is resumed and the next loop starts.
         if (paused && gameThread != null) {
            gameThread.join();
            gameThread = null;
         }
         stopRequested = false;
         paused = false;
         finished = false;
         
         // The menu is built and shown only on first launch; later calls just resume whichever
         // screen was active when the app paused.
         if (firstLaunch) {
            mainScreen.reset();
            SaveManager.load();
            display.setCurrent(mainScreen);
            pendingAction = -1;
            currentScreen = 0;
         } else {
            if (currentScreen == 0) {
               mainScreen.onResume();
            } else {
               gameScreen.onResume();
            }
         }

         // Each resume starts a fresh loop thread.
         if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
         }

      } catch (Exception ex) {
         ex.printStackTrace();
         this.notifyDestroyed();
      }
   }

   public void pauseApp() {
      paused = true;
      // Setting paused makes run() leave its loop and call onPause on the active screen; startApp
      // and destroyApp wait for that thread.
   }

   public void destroyApp(boolean unconditional) {
      exitRequested = true;
      
      try {
         // Waits for the loop to save progress. stopRequested stops run() from calling
         // notifyDestroyed, because the platform is already destroying the MIDlet.
         if (gameThread != null) {
            stopRequested = true;
            gameThread.join();
         }
         // A loop that pauseApp ended saved nothing, so progress and settings are saved here.
         if (!finished) {
            gameScreen.saveProgress();
            mainScreen.saveSettings();
         }
         
      } catch (Exception ex) {
      }
   }
      
   public synchronized void startSession(boolean newGame) {
      this.newGame = newGame;
      // Asks the loop to switch to the game on its next pass instead of switching on the caller's
      // thread.
      pendingAction = 1;
   }

   // Handles the menu screen -> game screen transition and vice versa.
   private void runPendingAction() {
      // Taken and cleared before it runs, even for unknown values, so an action runs at most once
      // and a request made while it runs waits for the next pass.
      int action;
      synchronized (this) {
         action = pendingAction;
         pendingAction = -1;
      }
      
      switch(action) {
      case 0:
         finishGame();
         break;
         
      case 1:
         startGame();
         break;
         
      default:
         break;
      }
   }

   // Game screen -> menu screen transition.
   private void finishGame() {
      
      // Does nothing if already on the menu, so a repeated finish request has no effect.
      if (currentScreen == 0) return;
      
      currentScreen = 0;

      if (gameScreen.isGameOver() && !gameScreen.hasSavedGame()) {
         gameScreen.releaseResources();
         Backlight.setEnabled(gameScreen.hasSavedGame());
      } else if (!gameScreen.isPaused()) {
         gameScreen.onPause();
         Backlight.setEnabled(gameScreen.hasSavedGame());
      } else {
         Backlight.setEnabled(gameScreen.hasSavedGame());
      }

      mainScreen.reset();
      mainScreen.resetIdleTimer();
      
      // Loops until clearScorePending resets the flag, so one score entry is added per clear.
      while (gameScreen.isScorePending()) {
         if (hallOfFame != null) {
        	 hallOfFame.addEntry(0, gameScreen.getDateString(), gameScreen.getScore());
         }
         gameScreen.clearScorePending();
      }
      
      try { hallOfFame.save(); } catch (Exception ex) { }   
      
      if (gameScreen.isLevelStarted()) {
         mainScreen.showMainMenu();
      } else {
         display.setCurrent(mainScreen);
      }
   }

   // Menu screen -> game screen transition.
   private void startGame() {
      Backlight.setEnabled(true);
      mainScreen.releaseResources();
      currentScreen = 1;
      if (newGame) {
         // On a new game, an unfinished earlier session is released first. On first launch nothing
         // has been loaded yet.
         if (!gameScreen.isGameOver() && !firstLaunch) {
            gameScreen.releaseResources();
         }

         gameScreen.repaint();
         
         if (hallOfFame != null) {
        	 gameScreen.setBestScore(hallOfFame.getScore(0, 0));
         } else {
        	 gameScreen.setBestScore(0);
         }
         
         gameScreen.reset();
         display.setCurrent(gameScreen);
         
      } else {
         if (gameScreen.isGameOver()) {
            gameScreen.reset();
         } else {
            gameScreen.onResume();
         }
         display.setCurrent(gameScreen);
      }
      firstLaunch = false;
   }

   /**
    * The loop sees this flag at the end of its current pass; it does not interrupt it.
    */
   public void requestStop() {
      exitRequested = true;
   }

   public void run() {
      // Tracks the last saved-game state so the Continue flag is updated only when it changes.
      boolean savedBefore = gameScreen.hasSavedGame();
      while (!finished && !paused) {
         boolean screenDone = false;
         
         if (currentScreen == 0) {
            mainScreen.update();
            screenDone = mainScreen.isFinished();
            // A screen that has finished queues the opposite transition unless another action is
            // already waiting.
            if (screenDone && pendingAction == -1) {
               pendingAction = 1;
            }
            
         } else if (currentScreen == 1) {
      		gameScreen.update();
            screenDone = gameScreen.isGameOver();
            if (screenDone && pendingAction == -1) {
               pendingAction = 0;
            }
         }

         if (screenDone || pendingAction != -1) {
            runPendingAction();
         } else if (savedBefore != gameScreen.hasSavedGame()) {
            savedBefore = gameScreen.hasSavedGame();
            Backlight.setEnabled(savedBefore);
         }

         if (exitRequested) {
            if (currentScreen == 0) {
               mainScreen.releaseResources();
            } else {
                gameScreen.releaseResources();
            }
            finished = true;
         }
      }

      // Progress is saved only on exit, not on pause.
      if (finished) {
         gameScreen.saveProgress();
         mainScreen.saveSettings();
         if (!stopRequested) {
            this.notifyDestroyed();
         }
      }

      if (paused) {
         if (currentScreen == 0) {
            mainScreen.onPause();
         } else {
            gameScreen.onPause();
         }
      }
   }
}
