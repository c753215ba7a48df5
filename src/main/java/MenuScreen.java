/*
 * Shows a splash image, then a title image, and handles the menu commands for the whole program.
 * update runs a timeline on idleTime: the splash for four seconds, then, after five more seconds
 * with no input, skipSplash opens the menu. A key release opens it at once. commandAction starts a
 * session for a new or resumed game, shows help text, the score list and an about text as forms
 * whose Back returns to the screen they came from, and toggles sound in the shared settings.
 * setOwner must be called before the sound toggle or the score list is used, since both call the
 * owner.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Backlight {
   private HallOfFame scores;
   private boolean needsRedraw;
   private Image titleImage;
   private Form dialogForm;
   private int pressTicks;
   private int holdTicks;
   private BaseScreen owner;
   private boolean introDone;
   private String text;
   private boolean firstUpdate;
   private boolean finished;
   private Displayable previousScreen;
   private int menuAction;
   /**
    * Milliseconds since the splash ended or the last reset. A value of 100000 keeps the intro
    * trigger from firing.
    */
   private int idleTime;
   private Image splashImage;
   private int blinkCount;
   private int blinkTimer;

   public MenuScreen() {
      this.needsRedraw = true;
      this.introDone = false;
      this.firstUpdate = true;
      this.idleTime = 0;
   }

   public void setText( String text ) {
      this.text = text;
   }

   public void setOwner( BaseScreen owner ) {
      this.owner = owner;
   }

   /**
    * Tells the MIDlet to start a session, a new game for action 1, and marks the screen finished
    * so it can be left.
    */
   private void finishAction() {
      this.midlet.startSession( this.menuAction == 1 );
      this.finished = true;
      this.menuAction = 0;
   }

   public void resetTimer() {
      this.idleTime = 0;
   }

   public synchronized void commandAction( Command command, Displayable displayable ) {
      super.commandAction( command, displayable );
      if( command == Backlight.cmdExit ) {
         this.midlet.requestStop();
      }
      else if( displayable == this.dialogForm && command == Backlight.CMD_BACK ) {
         Display display = Display.getDisplay( this.midlet );
         // Returning to the menu itself restarts the idle count.
         if( this.previousScreen == this ) {
            this.idleTime = 0;
         }

         display.setCurrent( this.previousScreen );
         this.previousScreen = null;
         this.dialogForm = null;
      }
      else if( command == Backlight.CMD_NEW_GAME ) {
         this.menuAction = 1;
         this.finishAction();
      }
      else if( command == Backlight.cmdResume ) {
         this.menuAction = 2;
         this.finishAction();
      }
      else if( command == Backlight.cmdHelp ) {
         this.dialogForm = new Form( "" );
         this.dialogForm.addCommand( Backlight.CMD_BACK );
         this.dialogForm.setCommandListener( this );
         this.dialogForm.setTitle( this.midlet.getString( 1 ) );
         this.dialogForm.append( this.text );
         Display display = Display.getDisplay( this.midlet );
         this.previousScreen = display.getCurrent();
         display.setCurrent( this.dialogForm );
      }
      else if( command == Backlight.CMD_SCORES ) {
         Display display = Display.getDisplay( this.midlet );
         Displayable current = display.getCurrent();
         this.showScores( current );
      }
      else if( command == Backlight.CMD_ABOUT ) {
         this.dialogForm = new Form( "" );
         this.dialogForm.addCommand( Backlight.CMD_BACK );
         this.dialogForm.setCommandListener( this );
         this.dialogForm.setTitle( this.midlet.getString( 11 ) );
         this.dialogForm.append( "Breakout Bears v1.0.1\nCopyright 2004 Example Studio\nwww.studio.example\nsupport@studio.example" );
         Display display = Display.getDisplay( this.midlet );
         this.previousScreen = display.getCurrent();
         display.setCurrent( this.dialogForm );
      }
      else if( command == Backlight.cmdSoundOn || command == Backlight.cmdSoundOff ) {
         // saveData[1] flips between 0 and 1 (1 becomes 2, then 0), and 1 means sound on. Both
         // screens then refresh their commands and the value is stored.
         Backlight.saveData[1]++;
         Backlight.saveData[1] %= 2;
         this.updateCommands();
         this.owner.updateCommands();
         SoundPlayer.setSoundEnabled( Backlight.saveData[1] == 1 );
         this.saveSettings();
      }

   }

   private void showScores( Displayable current ) {
      this.dialogForm = new Form( "" );
      this.dialogForm.addCommand( Backlight.CMD_BACK );
      this.dialogForm.setCommandListener( this );
      this.dialogForm.setTitle( this.midlet.getString( 2 ) );
      String list = "";
      if( this.scores != null ) {
         // Only table 0 is listed, one line per entry with position, name and formatted score.
         byte table = 0;

         for( int i = 0; i < this.scores.size(); ++i ) {
            list = list + ( i + 1 ) + ". ";
            list = list + this.scores.getName( table, i );
            list = list + " - ";
            list = list + this.owner.formatNumber( this.scores.getScore( table, i ) );
            list = list + "\n";
         }
      }

      this.dialogForm.append( list );
      this.previousScreen = current;
      Display display = Display.getDisplay( this.midlet );
      display.setCurrent( this.dialogForm );
   }

   public void initialize( Object context ) throws Exception {
      super.initialize( context );

      try {
         this.splashImage = Image.createImage( "/splash.png" );
      }
      catch( Exception e ) {
         this.splashImage = null;
      }

   }

   public void setScores( HallOfFame scores ) {
      this.scores = scores;
   }

   public void reset() {
      try {
         this.titleImage = Image.createImage( "/title.png" );
      }
      catch( Exception ignored ) {
         ;
      }

      this.menuAction = 0;
      this.finished = false;
      this.needsRedraw = true;
      super.reset();
   }

   public void resetIdleTimer() {
      this.idleTime = 0;
   }

   public void update( int delta, int tick ) {
      try {
         this.blinkTimer += delta;
         if( this.blinkTimer > 20 ) {
            this.blinkTimer = 0;
            ++this.blinkCount;
         }

         this.idleTime += delta;
         // The splash image stays for four seconds before the title screen
         if( this.splashImage != null ) {
            this.needsRedraw = true;
            // The frames return early while the splash is up, so the title music and the intro
            // trigger only start after it is gone.
            if( this.idleTime < 4000 ) {
               return;
            }

            this.splashImage = null;
            this.idleTime = 0;
         }

         // idleTime already includes this delta, so the intro ends on the frame that lands within
         // one delta below 5000. With 100 ms frames that is any value from 4900 to 5000. introDone
         // makes it happen once.
         if( this.idleTime + delta >= 5000 && this.idleTime <= 5000 && !this.introDone ) {
            this.skipSplash();
         }

         if( this.firstUpdate ) {
            this.firstUpdate = false;
            SoundPlayer.playTitleMusic();
         }

         this.needsRedraw = true;
      }
      catch( Exception ignored ) {
         ;
      }

   }

   public void render( Graphics g ) {
      if( this.needsRedraw ) {
         if( Display.getDisplay( this.midlet ).isColor() ) {
            g.setColor( 0, 0, 0 );
         }
         else {
            g.setColor( 255, 255, 255 );
         }

         g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
      }

      // update sets needsRedraw every frame, so the screen is cleared and redrawn once per update
      // rather than on every paint.
      if( this.needsRedraw ) {
         this.needsRedraw = false;
         this.drawTitle( g );
      }

   }

   private void drawTitle( Graphics g ) {
      // Without the title image nothing is drawn, the splash included.
      if( this.titleImage == null ) {
         return;
      }

      // Content sits on a 176 by 182 area centred on the screen.
      int offsetX = ( this.getWidth() - 176 ) / 2;
      int offsetY = ( this.getHeight() - 182 ) / 2;
      if( this.splashImage != null ) {
         // The splash shows between 1 and 3 seconds of idleTime; before and after that only the
         // background fill appears.
         if( this.idleTime >= 3000 ) {
            if( Display.getDisplay( this.midlet ).isColor() ) {
               g.setColor( 0, 0, 0 );
            }
            else {
               g.setColor( 255, 255, 255 );
            }

            g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
         }
         else if( this.idleTime >= 1000 ) {
            int splashX = ( 176 - this.splashImage.getWidth() ) / 2;
            int splashY = ( 182 - this.splashImage.getHeight() ) / 2;
            g.drawImage( this.splashImage, offsetX + splashX, offsetY + splashY, Graphics.TOP | Graphics.LEFT );
         }

      }
      else {
         int titleX = offsetX + ( 176 - this.titleImage.getWidth() ) / 2;
         int titleY = offsetY + ( 182 - this.titleImage.getHeight() ) / 2;
         g.drawImage( this.titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT );
      }
   }

   public void handleKeyReleased( int keyCode, int gameAction ) {
      this.skipSplash();
   }

   /**
    * Ends the intro once and shows the main menu list.
    */
   public void skipSplash() {
      if( !this.introDone ) {
         this.introDone = true;
         this.showMenu();
      }

   }

   public void releaseResources() {
      super.releaseResources();
      SoundPlayer.releaseAll();
      // A large idleTime keeps the five-second intro trigger from firing again.
      this.idleTime = 100000;
      this.titleImage = null;
      this.splashImage = null;
   }

   public void showMainMenu() {
      this.showMenu();
      this.idleTime = 100000;
   }

   public boolean isFinished() {
      return this.finished;
   }
}
