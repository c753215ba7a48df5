/*
 * Runs the play screen of a level-based game: a menu list of unlocked worlds, a loading screen
 * with a progress bar that spans several frames, the game loop that passes key input to GameLevel,
 * and the score panels shown between levels and at game over. update drives all of it from field
 * flags. inMenu shows the list, and phase >= 0 steps through loading. resultShown or resultPending
 * pages through the MessageBox; otherwise input goes to the level and the level is advanced. The
 * key callbacks only set request flags, which update reads on its next frame under the same lock.
 * Progress is two bytes in a record store, read by initialize and written by saveRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseScreen {
   private GameLevel gameLevel;
   private boolean gameOver;
   private boolean hasSave;
   private Image numbersImage;
   private Image pointersImage;
   private Image blockImage;
   private Image crystalImage;
   private Image effectsImage;
   private Image player0Image;
   private Image player1Image;
   private Image playerIconsImage;
   private Image[] tileImages;
   private int score;
   /**
    * Milliseconds carried over until at least 30 have built up for one game step.
    */
   private int frameAccumulator;
   private boolean initialized;
   /**
    * Direction from the last key press: 3 left, 2 right, 1 up, 0 down, or -1 for none. It stays
    * set while the key is held.
    */
   private int pendingAction;
   private boolean restartRequested;
   private boolean skipRequested;
   private boolean quitRequested;
   /**
    * Loading step while zero or more. It is -1 once the level runs, and then render draws the game
    * instead of the loading screen.
    */
   private int phase;
   private int levelNumber;
   /**
    * Set by showGameOverResults. When its panel closes, the same stage starts again from scratch.
    */
   private boolean resultPending;
   private MessageBox textPanel;
   /**
    * Each combo adds 20 points in showResults and showGameOverResults.
    */
   private int comboCount;
   /**
    * Set by showResults. When its panel closes, the next level loads or the ending starts.
    */
   private boolean resultShown;
   private int lastAction;
   private boolean finalLevelReached;
   /**
    * The highest stage reached and the stage to resume at, which are the two bytes kept in record
    * 1.
    */
   private byte maxLevel;
   private byte savedLevel;
   private boolean resumePending;
   private boolean inMenu;
   private List menuList;
   private Command startCommand;
   private Command exitCommand;
   private MenuCommandListener menuListener;
   private int startStage;
   /**
    * Milliseconds counted during loading, then reused as the input delay of the result panel.
    */
   private int elapsedTime;
   private boolean levelStarted;
   /**
    * Cleared once a score enters the hall of fame. reset sets it again, which allows one entry per
    * game.
    */
   private boolean scorePending;
   private int bestScore;

   /**
    * Any failure while reading the record store leaves both levels at zero with no saved game.
    */
   public void initialize( Object owner ) throws Exception {
      super.initialize( owner );
      this.initialized = false;
      this.gameOver = false;
      this.hasSave = false;
      this.resumePending = false;
      this.inMenu = false;
      this.startCommand = new Command( this.midlet.getString( 5 ), Command.BACK, 2 );
      this.menuList = new List( "Breakout Bears", List.IMPLICIT );
      this.menuList.addCommand(this.startCommand);
      this.exitCommand = new Command( this.midlet.getString( 19 ), Command.OK, 2 );
      this.menuList.addCommand(this.exitCommand);

      try {
         // Opening without create fails when no store exists, and the catch below treats that as a
         // fresh start.
         RecordStore store = RecordStore.openRecordStore( "BreakoutBears", false );
         if( store.getNumRecords() != 0 ) {
            // Record 1 holds two bytes: the highest stage first, then the stage to resume.
            byte[] record = store.getRecord( 1 );
            DataInputStream input = new DataInputStream( new ByteArrayInputStream( record ) );
            this.maxLevel = input.readByte();
            this.savedLevel = input.readByte();
            input.close();
            this.hasSave = true;
            this.resumePending = true;
            // A save found means the world menu comes up first, and onResume later continues from
            // savedLevel.
            this.inMenu = true;
         }
         else {
            this.maxLevel = 0;
            this.savedLevel = 0;
         }

         store.closeRecordStore();
      }
      catch( Exception e ) {
         this.maxLevel = 0;
         this.savedLevel = 0;
      }
   }

   public void reset() {
      // The world list is rebuilt only while the menu is active; onResume clears inMenu before it
      // calls reset, so this part is skipped there.
      if( this.inMenu ) {
         if( this.menuList.size() > 0 ) {
            while( this.menuList.size() > 0 ) {
               this.menuList.delete( 0 );
            }
         }

         // There are five stages per world. For example, maxLevel 12 gives worlds 0 to 2, so three
         // entries.
         int highestWorld = this.maxLevel / 5;

         for( int world = 0; world <= highestWorld; ++world ) {
            this.menuList.append( GameMIDlet.getExtraString( 4 ) + " " + ( world + 1 ), null );
         }
      }

      this.phase = 0;
      this.elapsedTime = 0;
      this.startStage = 0;
      this.levelNumber = 0;
      // Every reset gives three tokens, which render passes to drawLives as the count of icons.
      GridCursor.setTokens( 3 );
      this.gameOver = false;
      this.hasSave = true;
      this.score = 0;
      this.frameAccumulator = 0;
      this.pendingAction = -1;
      this.restartRequested = false;
      this.skipRequested = false;
      this.quitRequested = false;
      this.comboCount = 0;
      this.resultShown = false;
      this.lastAction = -1;
      this.resultPending = false;
      this.finalLevelReached = false;
      this.levelStarted = false;
      this.scorePending = true;
      super.reset();
   }

   /**
    * Must be called before loading, since loadPlayerImages asks this listener for the tile images
    * and createGameObjects passes it to GameLevel.
    */
   public void setMenuListener( MenuCommandListener listener ) {
      this.menuListener = listener;
      this.menuListener.setOwner( this );
      this.menuList.setCommandListener( this.menuListener );
   }

   public void setBestScore( int bestScore ) {
      this.bestScore = bestScore;
   }

   private void loadBackgroundImages() {
      try {
         this.numbersImage = Image.createImage( "/numbers.png" );
         this.pointersImage = Image.createImage( "/pointers.png" );
         this.blockImage = Image.createImage( "/block.png" );
         this.effectsImage = Image.createImage( "/effects.png" );
         this.crystalImage = Image.createImage( "/crystal.png" );
      }
      catch( Exception e ) {
         e.printStackTrace();
      }

   }

   private void loadPlayerImages() {
      try {
         this.player0Image = Image.createImage( "/player0.png" );
         this.player1Image = Image.createImage( "/player1.png" );
         this.playerIconsImage = Image.createImage( "/playericons.png" );
         this.tileImages = this.menuListener.loadTiles( this );
      }
      catch( Exception e ) {
         e.printStackTrace();
      }

   }

   private void createGameObjects() {
      this.gameLevel = new GameLevel( this.menuListener, this, this.pointersImage, this.blockImage, this.crystalImage, this.effectsImage, this.player0Image, this.player1Image, this.playerIconsImage, this.tileImages );
      Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
      this.textPanel = new MessageBox( font, 162, 130, this.pointersImage );
      this.gameLevel.setLevel( this.startStage );
      // The level clock starts at 99999 ms, which drawTime shows as 1:40.
      this.gameLevel.setTimeLeft( 99999 );
      this.initialized = true;
   }

   public void onPause() {
      SoundPlayer.stopMusic();
      super.onPause();
   }

   public void onResume() {
      // inMenu is cleared first, so reset below leaves the world list alone and update stops
      // showing it.
      this.inMenu = false;
      if( this.resumePending ) {
         this.reset();
         this.startStage = this.savedLevel;
         this.levelNumber = this.savedLevel;
         this.resumePending = false;
         // Before the assets are loaded there is no gameLevel yet; createGameObjects reads
         // startStage later.
         if( this.initialized ) {
            this.gameLevel.setLevel( this.startStage );
            this.gameLevel.setTimeLeft( 99999 );
         }
      }

      // Only an in-game tune is restarted; after any other track the music stays off.
      SoundPlayer.restartIfLooping();
      this.pendingAction = -1;
      // Queues input 4 for the next frame, the same signal that releasing a held direction sends.
      this.restartRequested = true;
      this.skipRequested = false;
      this.quitRequested = false;
      super.onResume();
   }

   public void releaseResources() {
      if( this.gameLevel != null ) {
         // The stage being played becomes the resume point, and maxLevel can only grow.
         this.savedLevel = ( byte )this.gameLevel.getStage();
      }

      if( this.savedLevel > this.maxLevel ) {
         this.maxLevel = this.savedLevel;
      }

      // Setting inMenu makes update show the world list, and clearing initialized makes the next
      // load fetch every image again.
      this.inMenu = true;
      this.initialized = false;
      this.gameLevel = null;
      this.textPanel = null;
      this.numbersImage = null;
      this.pointersImage = null;
      this.blockImage = null;
      this.crystalImage = null;
      this.effectsImage = null;
      this.player0Image = null;
      this.player1Image = null;
      this.playerIconsImage = null;
      this.tileImages = null;
      System.gc();
      super.releaseResources();
   }

   public void saveProgress() {
      this.saveRecord();
   }

   public boolean hasSavedGame() {
      return this.hasSave;
   }

   public boolean isGameOver() {
      return this.gameOver;
   }

   public synchronized void handleKeyPressed( int keyCode, int gameAction ) {
      Display display = Display.getDisplay( this.midlet );
      // Keys that arrive while another displayable, such as the menu list, is current are ignored.
      if( display.getCurrent() != this ) {
         return;
      }

      // Tested in the order left, right, up, down, fire, 0. A key that matches by key code or by
      // game action takes the first branch that fits, so one press sets one flag.
      if( keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT ) {
         if( keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT ) {
            if( keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP ) {
               if( keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN ) {
                  if( keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE ) {
                     if( keyCode == Canvas.KEY_NUM0 ) {
                        this.quitRequested = true;
                     }
                  }
                  else {
                     this.skipRequested = true;
                  }
               }
               else {
                  this.pendingAction = 0;
               }
            }
            else {
               this.pendingAction = 1;
            }
         }
         else {
            this.pendingAction = 2;
         }
      }
      else {
         this.pendingAction = 3;
      }

   }

   public synchronized void handleKeyReleased( int keyCode, int gameAction ) {
      // During a dialog, processInput clears the pending action itself, so releases are ignored.
      if( this.gameLevel != null && this.gameLevel.isInDialog() ) {
         return;
      }

      // Only releasing the direction that is still pending ends it: pendingAction goes back to -1
      // and input 4 is queued. Releasing any other key changes nothing.
      if( ( keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT ) && this.pendingAction == 3 ) {
         this.pendingAction = -1;
         this.restartRequested = true;
      }
      else if( ( keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT ) && this.pendingAction == 2 ) {
         this.pendingAction = -1;
         this.restartRequested = true;
      }
      else if( ( keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP ) && this.pendingAction == 1 ) {
         this.pendingAction = -1;
         this.restartRequested = true;
      }
      else if( ( keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN ) && this.pendingAction == 0 ) {
         this.pendingAction = -1;
         this.restartRequested = true;
      }

   }

   private void processInput() {
      // A held direction is sent to the level on every game step until the key is released. Inside
      // a dialog it is sent once and cleared.
      if( this.pendingAction >= 0 ) {
         int action = this.pendingAction;
         if( this.gameLevel.isInDialog() ) {
            this.pendingAction = -1;
         }

         this.gameLevel.onInput( action );
      }

      if( this.restartRequested ) {
         this.gameLevel.onInput( 4 );
         this.restartRequested = false;
      }

      if( this.skipRequested ) {
         this.gameLevel.onInput( 5 );
         this.skipRequested = false;
      }

      // Quitting first drops any held direction, then sends input 4 and then input 6 to the level.
      if( this.quitRequested ) {
         this.pendingAction = -1;
         this.gameLevel.onInput( 4 );
         this.gameLevel.onInput( 6 );
         this.quitRequested = false;
      }

   }

   public synchronized void update( int delta, int tick ) {
      // While the world menu is active nothing else runs, and the list is made current again
      // whenever something else is showing.
      if( this.inMenu ) {
         Display display = Display.getDisplay( this.midlet );
         if( display.getCurrent() != this.menuList ) {
            display.setCurrent( this.menuList );
         }
         return;
      }

      // Loading is spread over several frames while the level screen is shown
      if( this.phase >= 0 ) {
         // Phase 1 only lets the loading screen draw. Phases 2 to 4 load only while the objects do
         // not exist yet, and phase 5 starts the level. Each heavy step therefore gets its own
         // frame, with the progress bar redrawn between them.
         ++this.phase;
         this.elapsedTime += delta;
         if( this.phase == 2 && !this.initialized ) {
            this.loadBackgroundImages();
         }
         else if( this.phase == 3 && !this.initialized ) {
            this.loadPlayerImages();
         }
         else if( this.phase == 4 && !this.initialized ) {
            this.createGameObjects();
         }
         else if( this.phase == 5 ) {
            this.gameLevel.startLevel();
         }

         if( this.phase <= 5 ) {
            return;
         }

         // Loading is done, and the screen is held until at least one second has passed since it
         // appeared. For example, a 400 ms load waits 600 ms more. wait releases this object's
         // lock, so the key callbacks can still run.
         this.phase = -1;
         if( this.elapsedTime < 1000 ) {
            try {
               this.wait( 1000 - this.elapsedTime );
            }
            catch( Exception ignored ) {
               ;
            }
         }
      }

      // Deltas build up until they reach 30 ms, and the whole sum then goes to one step. For
      // example, three deltas of 12 give a 36 ms step on the third call.
      this.frameAccumulator += delta;
      if( this.frameAccumulator < 30 ) {
         return;
      }

      int frameTime = this.frameAccumulator;
      this.frameAccumulator = 0;
      if( this.resultShown || this.resultPending ) {
         this.elapsedTime += frameTime;
         // For the first 500 ms of a panel, fire and direction input is thrown away so a key still
         // held does not skip it.
         if( this.elapsedTime < 500 ) {
            this.skipRequested = false;
            this.pendingAction = -1;
            return;
         }

         boolean panelOpen = true;
         // Fire or down turns the page, and nextPage returns false after the last page; up goes
         // back a page.
         if( this.skipRequested || this.pendingAction == 0 ) {
            panelOpen = this.textPanel.nextPage();
         }
         else if( this.pendingAction == 1 ) {
            this.textPanel.prevPage();
         }

         this.skipRequested = false;
         this.pendingAction = -1;
         if( !panelOpen ) {
            if( this.resultPending ) {
               this.resultPending = false;
               // reset zeroes levelNumber, so the stage and level number are kept aside and
               // restored. Score and tokens go back to their start values. Because initialized
               // stays true, the loading phases skip the image steps and only call startLevel.
               int stage = this.gameLevel.getStage();
               int level = this.levelNumber;
               this.reset();
               this.gameLevel.setLevel( stage );
               this.levelNumber = level;
               this.phase = 0;
               this.elapsedTime = 0;
            }
            else {
               this.resultShown = false;
               this.comboCount = 0;
               // Stage 29 is the last stage. Instead of loading another level the ending starts,
               // and finalLevelReached sends later frames to its dialog.
               if( this.gameLevel.getStage() == 29 ) {
                  SoundPlayer.playTrack( 0 );
                  this.gameLevel.openDoor( -1, -1 );
                  this.finalLevelReached = true;
               }
               else {
                  this.phase = 0;
                  this.elapsedTime = 0;
                  // levelNumber is what the loading screen shows as world and level.
                  ++this.levelNumber;
               }
            }
         }
      }
      else {
         // In the ending the level keeps updating while fire or down advances its dialog; when the
         // dialog closes, the game is marked over.
         if( this.finalLevelReached ) {
            this.gameLevel.update( frameTime );
            boolean dialogOpen = true;
            if( this.skipRequested || this.pendingAction == 0 ) {
               dialogOpen = this.gameLevel.advanceDialog();
            }
            else if( this.pendingAction == 1 ) {
               this.gameLevel.rewindDialog();
            }

            this.skipRequested = false;
            this.pendingAction = -1;
            if( !dialogOpen ) {
               this.markGameOver();
            }

            return;
         }

         this.processInput();
         this.gameLevel.update( frameTime );
      }

   }

   public synchronized void render( Graphics g ) {
      // While loading, only the progress screen is drawn, because gameLevel may not exist yet.
      if( this.phase >= 0 ) {
         this.drawLevelScreen( g );
      }
      else {
         this.gameLevel.paint( g );
         int tokens = GridCursor.getTokens();
         this.drawTime( g, 4, 4, this.numbersImage, this.gameLevel.getTimeLeft() );
         this.drawLives( g, 127, 4, this.numbersImage, 3, tokens );
         this.gameLevel.paintMessage( g );
         if( this.resultPending || this.resultShown ) {
            this.textPanel.paint( g );
         }
      }

   }

   /**
    * Draws a 13-pixel leading glyph, one minute digit, a separator and two second digits. Each is
    * cut from the digits strip by clipping a window and shifting the strip under it; the leading
    * glyph and the separator come from fixed offsets in the same strip.
    */
   private void drawTime( Graphics g, int x, int y, Image digits, int timeLeft ) {
      final int glyphHeight = 13;
      final int glyphOffset = 20;
      g.setClip( x, y, 13, glyphHeight );
      g.drawImage( digits, x - glyphOffset - 101, y, Graphics.TOP | Graphics.LEFT );
      // Rounded to the nearest second, so 99999 ms gives 100 s, shown as 1:40, and only minutes
      // modulo 10 fit. With ten seconds or less, 9700 ms hides the digits (remainder 700) while
      // 9300 ms shows them; the leading glyph stays drawn in both cases.
      int seconds = ( timeLeft + 500 ) / 1000;
      // The digits blink during the last ten seconds
      if( seconds <= 10 && timeLeft % 1000 > 500 ) {
         return;
      }

      int minutes = seconds / 60;
      int secondsOfMinute = seconds % 60;
      int minuteDigit = minutes % 10;
      x += 15;
      g.setClip( x, y, 11, glyphHeight );
      // Digit d shows by moving the strip d*11 pixels left under the 11-pixel clip, so a 4 starts
      // 44 pixels left of x.
      g.drawImage( digits, x - minuteDigit * 11, y, Graphics.TOP | Graphics.LEFT );
      x += 11;
      g.setClip( x, y, 11, glyphHeight );
      g.drawImage( digits, x - ( glyphOffset + 90 ), y, Graphics.TOP | Graphics.LEFT );
      int onesDigit = secondsOfMinute % 10;
      int tensDigit = secondsOfMinute / 10 % 10;
      x += 11;
      g.setClip( x, y, 11, glyphHeight );
      g.drawImage( digits, x - tensDigit * 11, y, Graphics.TOP | Graphics.LEFT );
      x += 11;
      g.setClip( x, y, 11, glyphHeight );
      g.drawImage( digits, x - onesDigit * 11, y, Graphics.TOP | Graphics.LEFT );
   }

   private void drawLives( Graphics g, int x, int y, Image icons, int maxLives, int lives ) {
      final int iconWidth = 15;
      final int iconHeight = 13;
      final int spacing = 16;
      final int iconOffset = 20;
      // Icons go right to left from the last of maxLives slots. With maxLives 3 and x 127, the
      // first is at 159 and the next at 143; zero or negative lives draw nothing.
      int iconX = x + ( maxLives - 1 ) * spacing;

      for( int i = 0; i < lives; ++i ) {
         g.setClip( iconX, y, iconWidth, iconHeight );
         g.drawImage( icons, iconX - iconOffset - 114, y, Graphics.TOP | Graphics.LEFT );
         iconX -= spacing;
      }

   }

   private void drawLevelScreen( Graphics g ) {
      g.setColor( 0, 91, 121 );
      g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
      final int barX = 16;
      int y = 80;
      final int barHeight = 13;
      int barWidth = this.getWidth() - 2 * barX;
      g.setColor( 255, 255, 255 );
      g.fillRoundRect( barX, y, barWidth, barHeight, barHeight / 4, barHeight / 4 );
      g.setColor( 42, 175, 235 );
      // The fill grows with phase to (phase - 1) quarters of the inner width, so phase 1 shows
      // none and phase 5 fills it. On a 176-pixel-wide screen the inner width is 140, so phase 3
      // draws 70.
      g.fillRoundRect( barX + 2, y + 2, ( this.phase - 1 ) * ( barWidth - 4 ) / 4, barHeight - 4, barHeight / 4, barHeight / 4 );
      // Five levels per world: levelNumber 12 shows world 3, level 13.
      int world = this.levelNumber / 5 + 1;
      int level = this.levelNumber + 1;
      Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
      g.setFont( font );
      g.setColor( 255, 255, 255 );
      String worldText = GameMIDlet.getExtraString( 4 ) + " " + world + " / 6";
      // The text is centred on a fixed width of 176 pixels, not on getWidth.
      int worldX = ( 176 - font.stringWidth( worldText ) ) / 2;
      y += 28;
      g.drawString( worldText, worldX, y, Graphics.TOP | Graphics.LEFT );
      String levelText = GameMIDlet.getExtraString( 0 ) + " " + level;
      int levelX = ( 176 - font.stringWidth( levelText ) ) / 2;
      y += font.getHeight() + 4;
      g.drawString( levelText, levelX, y, Graphics.TOP | Graphics.LEFT );
   }

   public List getMenuList() {
      return this.menuList;
   }

   public Command getStartCommand() {
      return this.startCommand;
   }

   public Command getExitCommand() {
      return this.exitCommand;
   }

   public void incrementCombo() {
      ++this.comboCount;
   }

   public void showResults( int timeLeft ) {
      this.resultShown = true;
      // Restarts the 500 ms input delay that update applies to the panel.
      this.elapsedTime = 0;
      this.gameLevel.hideMessage();
      // Each whole second left counts one point, and each combo and each remaining token count
      // twenty. For example, 45300 ms, 3 combos and 2 tokens add 45 + 60 + 40 = 145.
      int timeBonus = timeLeft / 1000;
      int comboBonus = this.comboCount * 20;
      int tokenBonus = GridCursor.getTokens() * 20;
      this.score += timeBonus + comboBonus + tokenBonus;
      String[] lines = new String[] {
         GameMIDlet.getExtraString( 39 ), GameMIDlet.getExtraString( 35 ) + " " + timeBonus, GameMIDlet.getExtraString( 36 ) + " " + comboBonus, GameMIDlet.getExtraString( 37 ) + " " + tokenBonus, GameMIDlet.getExtraString( 38 ) + " " + this.score
      };
      this.textPanel.setStyle( MessageBox.STYLE_DARK );
      this.textPanel.setLines( lines );
   }

   public synchronized void startLevel( int world ) {
      // The menu's world index maps to that world's first stage, so world 2 gives stage 10.
      this.startStage = world * 5;
      this.levelNumber = world * 5;
      Display display = Display.getDisplay( this.midlet );
      display.setCurrent( this );
      this.inMenu = false;
      this.resumePending = false;
      // If the level objects already exist the level is set now; otherwise createGameObjects reads
      // startStage during loading.
      if( this.initialized ) {
         this.gameLevel.setLevel( this.startStage );
         this.gameLevel.setTimeLeft( 99999 );
      }

      this.levelStarted = true;
   }

   public void showGameOverResults( int reason ) {
      this.gameLevel.hideMessage();
      this.elapsedTime = 0;
      // When this panel closes, update restarts the same stage with a fresh score and tokens.
      this.resultPending = true;
      // Only combos count here; there is no time or token bonus.
      this.score += this.comboCount * 20;
      boolean enteredHallOfFame = false;
      // When hallOfFame is null, nothing is recorded or saved.
      if( this.midlet.hallOfFame != null && this.midlet.hallOfFame.qualifies( 0, this.getScore() ) ) {
         enteredHallOfFame = true;

         // Adds the entry only if scorePending is still set, which limits it to one entry per reset.
         while( this.isScorePending() ) {
            this.midlet.hallOfFame.addEntry( 0, this.getDateString(), this.getScore() );
            this.clearScorePending();
         }

         try {
            this.midlet.hallOfFame.save();
         }
         catch( Exception ignored ) {
            ;
         }
      }

      String[] lines = new String[5];
      if( reason == 0 ) {
         lines[0] = GameMIDlet.getExtraString( 5 );
      }
      else {
         lines[0] = GameMIDlet.getExtraString( 33 );
      }

      // Both layouts hold the same two lines in different places, and the hall of fame layout adds
      // a closing line.
      if( !enteredHallOfFame ) {
         lines[1] = "";
         lines[2] = GameMIDlet.getExtraString( 34 );
         lines[3] = "";
         lines[4] = GameMIDlet.getExtraString( 40 ) + " " + this.score;
      }
      else {
         lines[1] = GameMIDlet.getExtraString( 34 );
         lines[2] = GameMIDlet.getExtraString( 40 ) + " " + this.score;
         lines[3] = "";
         lines[4] = GameMIDlet.getExtraString( 41 );
      }

      this.textPanel.setStyle( MessageBox.STYLE_HIGHLIGHT );
      this.textPanel.setLines( lines );
      SoundPlayer.playTrack( 1 );
   }

   private void saveRecord() {
      RecordStore store;
      try {
         // If opening fails, the store is deleted and created again; if that fails too, nothing is
         // saved.
         store = RecordStore.openRecordStore( "BreakoutBears", true );
      }
      catch( Exception e1 ) {
         try {
            RecordStore.deleteRecordStore( "BreakoutBears" );
            store = RecordStore.openRecordStore( "BreakoutBears", true );
         }
         catch( Exception e2 ) {
            return;
         }
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream( bytes );
         output.writeByte( this.maxLevel );
         output.writeByte( this.savedLevel );
         byte[] data = bytes.toByteArray();
         // Record 1 is overwritten when it exists, so the store keeps a single two-byte record.
         if( store.getNumRecords() != 0 ) {
            store.setRecord( 1, data, 0, data.length );
         }
         else {
            store.addRecord( data, 0, data.length );
         }

         bytes.close();
         output.close();
      }
      catch( Exception e ) {
         return;
      }
      finally {
         // A failed write still closes the store it opened.
         try {
            store.closeRecordStore();
         }
         catch( Exception e2 ) {
            ;
         }
      }

   }

   public void markGameOver() {
      // hasSavedGame reports false once the game has ended.
      this.hasSave = false;
      this.gameOver = true;
   }

   public void hideNotify() {
      // While the world menu is current the base class handling is skipped, since update itself
      // swaps the menu list in.
      if( !this.inMenu ) {
         super.hideNotify();
      }

   }

   public boolean isLevelStarted() {
      return this.levelStarted;
   }

   public int getScore() {
      return this.score;
   }

   public String getDateString() {
      Calendar calendar = Calendar.getInstance();
      int day = calendar.get( Calendar.DATE );
      // Calendar months are zero-based, hence the + 1. No field is zero-padded.
      int month = calendar.get( Calendar.MONTH ) + 1;
      int year = calendar.get( Calendar.YEAR );
      return "" + day + "." + month + "." + year;
   }

   public boolean isScorePending() {
      return this.scorePending;
   }

   public void clearScorePending() {
      this.scorePending = false;
   }
}
