import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs GameMIDlet in MicroEmulator without a window, with its record stores in memory, and works
 * it the way a player does: keys, commands and list rows. Waits are on conditions, never on time.
 */
class Host {
   /**
    * The digit characters, so '5' is 53, the key code MIDP uses for the number keys.
    */
   static final int KEY_0 = '0', KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8';

   interface Condition {
      boolean holds() throws Exception;
   }

   final Common emulator;
   GameMIDlet midlet;

   /** A new phone: empty record stores, then GameMIDlet started. */
   Host() throws Exception {
      // Headless keeps its emulator in a private field, so it is read through reflection.
      emulator = (Common) field( new Headless(), "emulator" );
      // Record stores are kept in memory and the screen is 176 x 208 pixels.
      emulator.initParams( new ArrayList( Arrays.asList( "--rms", "memory", "--usesystemclassloader",
            "--resizableDevice", "176", "208", "GameMIDlet" ) ),
            new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ),
            J2SEDevice.class );
      start();
   }

   /** Starts GameMIDlet again on the same phone, with the statics a new VM begins with. */
   void start() throws Exception {
      Backlight.CMD_NEW_GAME = null;
      Backlight.saveData = new byte[] { 1, 1, 1 };
      Backlight.pauseRequested = false;
      Backlight.restartRequested = false;
      // Until initMIDlet replaces it, the old MIDlet is still current, so the wait looks for a
      // different instance.
      GameMIDlet old = midlet;
      emulator.initMIDlet( true );
      waitFor( () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && MIDletBridge.getCurrentMIDlet() != old );
      midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      // Keys and commands need a MIDlet context and a screen on display before they can be
      // delivered.
      waitFor( () -> MIDletBridge.getMIDletContext( midlet ) != null && current() != null );
   }

   /** The host ends the MIDlet, as a phone does when it is closed. */
   void stop() throws Exception {
      access().destroyApp( true );
   }

   MIDletAccess access() {
      return MIDletBridge.getMIDletAccess( midlet );
   }

   DisplayAccess display() {
      return access().getDisplayAccess();
   }

   Displayable current() {
      return display().getCurrent();
   }

   MenuScreen menuScreen() throws Exception {
      return (MenuScreen) field( midlet, "mainScreen" );
   }

   GameScreen gameScreen() throws Exception {
      return (GameScreen) field( midlet, "gameScreen" );
   }

   GameLevel level() throws Exception {
      return (GameLevel) field( gameScreen(), "gameLevel" );
   }

   /** Presses and releases a key; the game keeps what it needs of the press. */
   void press( int key ) {
      // The release follows at once, so a press that is only read while the key is down can be
      // missed.
      display().keyPressed( key );
      display().keyReleased( key );
   }

   /** Holds a key until the condition holds, then lets it go. */
   void hold( int key, Condition until ) throws Exception {
      display().keyPressed( key );
      try {
         waitFor( until );
      }
      finally {
         // Released even when the wait fails, so no key stays held into the next test step.
         display().keyReleased( key );
      }
   }

   /** Gives a command to the screen that shows it. */
   void command( Command command ) {
      display().commandAction( command, current() );
   }

   /** Picks the row of the list on screen that reads the label. */
   void pick( String label ) throws Exception {
      // The list may be rebuilt or replaced, so wait until the label is on the list currently
      // shown.
      waitFor( () -> current() instanceof List && row( (List) current(), label ) >= 0 );
      List list = (List) current();
      // Selecting the row and sending SELECT_COMMAND is what the select key does on an implicit
      // list.
      list.setSelectedIndex( row( list, label ), true );
      display().commandAction( List.SELECT_COMMAND, list );
   }

   /**
    * The first row with the label wins; -1 when none matches.
    */
   static int row( List list, String label ) {
      for( int i = 0; i < list.size(); ++i ) {
         if( list.getString( i ).equals( label ) ) {
            return i;
         }
      }
      return -1;
   }

   static String[] rows( List list ) {
      String[] rows = new String[list.size()];
      for( int i = 0; i < rows.length; ++i ) {
         rows[i] = list.getString( i );
      }
      return rows;
   }

   /** Waits until the title's intro has ended and the main menu list is on screen. */
   List mainMenu() throws Exception {
      waitFor( () -> current() instanceof List && row( (List) current(), "New game" ) >= 0 && !Backlight.pauseRequested );
      return (List) current();
   }

   /** Skips the intro with a key, as a player does, and waits for the main menu list. */
   List skipIntro() throws Exception {
      // 5 is pressed only once the menu screen is current; before that it would reach another
      // screen.
      waitFor( () -> current() == menuScreen() );
      press( KEY_5 );
      return mainMenu();
   }

   /** From the main menu: New game, then waits for the first level to be in play. */
   GameLevel newGame() throws Exception {
      pick( "New game" );
      waitFor( () -> field( gameScreen(), "phase" ).equals( -1 ) );
      return level();
   }

   /** From the title: skips the intro, starts a new game and closes the level's intro dialog. */
   GameLevel play() throws Exception {
      skipIntro();
      GameLevel level = newGame();
      closeDialog();
      return level;
   }

   /** The map position of a bear, as inner level column and row (the loader adds a 5-tile border). */
   int[] bear( int i ) throws Exception {
      GridCursor bear = level().getPlayers()[i];
      // For example, map column 8 is inner column 3.
      return new int[] { bear.getCol() - 5, bear.getRow() - 5 };
   }

   /** Holds a direction key until the active bear stands on the inner level cell. */
   void walk( int key, int col, int row ) throws Exception {
      // The active bear is read once, so the wait keeps following the bear that started walking.
      int active = level().getActivePlayer();
      hold( key, () -> bear( active )[0] == col && bear( active )[1] == row );
   }

   /** Switches to the other bear with 0 and waits for the pan to end. */
   void switchBears() throws Exception {
      // There are two bears, 0 and 1.
      int other = 1 - level().getActivePlayer();
      press( KEY_0 );
      waitFor( () -> level().getActivePlayer() == other && !(Boolean) field( level(), "panning" ) );
   }

   /** Brings both bears of the level map next to its goal: the level is finished. */
   void finishLevel() throws Exception {
      // Inner (3,2) and (5,2) are map (8,7) and (10,7), on either side of map cell (9,7).
      walk( KEY_6, 3, 1 );
      walk( KEY_8, 3, 2 );
      switchBears();
      walk( KEY_4, 5, 1 );
      walk( KEY_8, 5, 2 );
   }

   /** Waits for the results or game-over panel to be filled in, and gives its lines. */
   String[] panel() throws Exception {
      Object box = field( gameScreen(), "textPanel" );
      // A filled panel counts 5 lines.
      waitFor( () -> ( (Integer) field( box, "lineCount" ) ) == 5 );
      return (String[]) field( box, "lines" );
   }

   /** Closes the panel on screen with 5, once it takes keys. */
   void closePanel() throws Exception {
      GameScreen screen = gameScreen();
      waitFor( () -> (Boolean) field( screen, "resultShown" ) || (Boolean) field( screen, "resultPending" ) );
      // Each 5 turns one page; pressing stops when neither flag is set.
      while( (Boolean) field( screen, "resultShown" ) || (Boolean) field( screen, "resultPending" ) ) {
         press( KEY_5 );
         // Waiting for the skip to be taken keeps two presses from merging into one.
         waitFor( () -> !(Boolean) field( screen, "skipRequested" ) );
      }
   }

   /** Pages through the open door dialog with 5 until it closes. */
   void closeDialog() throws Exception {
      GameLevel level = level();
      while( level.isInDialog() ) {
         press( KEY_5 );
         waitFor( () -> !(Boolean) field( gameScreen(), "skipRequested" ) );
      }
   }

   static void waitFor( Condition condition ) throws Exception {
      // Polls every 5 ms for up to 60 s, then fails the test with an AssertionError.
      long end = System.currentTimeMillis() + 60000;
      while( !condition.holds() ) {
         if( System.currentTimeMillis() > end ) {
            throw new AssertionError( "the game did not get there" );
         }
         Thread.sleep( 5 );
      }
   }

   static Object field( Object owner, String name ) throws Exception {
      // getDeclaredField sees only one class's own fields, so the search walks up the superclasses
      // and rethrows once it passes Object.
      for( Class type = owner.getClass(); ; type = type.getSuperclass() ) {
         try {
            Field field = type.getDeclaredField( name );
            field.setAccessible( true );
            // Primitive fields come back boxed, which is why callers use equals(-1) or a cast.
            return field.get( owner );
         }
         catch( NoSuchFieldException e ) {
            if( type.getSuperclass() == null ) {
               throw e;
            }
         }
      }
   }

   static void set( Object owner, String name, Object value ) throws Exception {
      // Unlike field, only the object's own class is searched.
      Field field = owner.getClass().getDeclaredField( name );
      field.setAccessible( true );
      field.set( owner, value );
   }
}
