/*
 * Tests GameMIDlet's menus by driving it through a Host on a phone that StartedGame starts before
 * each test and stops afterwards if it is still running. The tests follow the title screen from
 * splash to title image and check the main menu rows and the Help, About and High scores forms
 * with their Back command. They check that the resume command is listed once, that the sound
 * toggle relabels both screens and is kept across starts, and that Exit or a host pause writes
 * both record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the menu forms, sound, exit. */
public class MenuTest extends StartedGame {

   @Test
   public void startShowsSplashThenTitleThenMainMenu() throws Exception {
      MenuScreen title = host.menuScreen();
      assertSame( title, host.current() );
      assertTrue( Host.field( title, "splashImage" ) != null );
      // The splash image field is cleared when the splash ends, and waitFor polls until it is; the
      // same MenuScreen must stay current with its title image set.
      Host.waitFor( () -> Host.field( title, "splashImage" ) == null );
      assertTrue( Host.field( title, "titleImage" ) != null );
      assertSame( title, host.current() );

      List menu = host.mainMenu();
      assertArrayEquals( new String[] { "New game", "Sound on", "High scores", "Help", "About", "Exit" }, Host.rows( menu ) );

      // Going back to the title and choosing cmdStart must show the same List instance again, not
      // a newly built one.
      host.command( (Command) Host.field( title, "cmdListBack" ) );
      Host.waitFor( () -> host.current() == title );
      host.command( Backlight.cmdStart );
      assertSame( menu, host.mainMenu() );
   }

   @Test
   public void helpAboutAndHighScoresOpenTheirFormsAndBackReturns() throws Exception {
      host.skipIntro();
      // The first item of the Help form must equal the first string of en.hlp as readUTF reads it:
      // a two-byte length followed by modified UTF-8.
      DataInputStream help = new DataInputStream( getClass().getResourceAsStream( "/en.hlp" ) );
      host.pick( "Help" );
      Host.waitFor( () -> host.current() instanceof Form );
      Form form = (Form) host.current();
      assertEquals( "Help", form.getTitle() );
      assertEquals( help.readUTF(), ( (StringItem) form.get( 0 ) ).getText() );
      host.command( Backlight.CMD_BACK );
      List menu = host.mainMenu();

      host.pick( "About" );
      Host.waitFor( () -> host.current() instanceof Form );
      assertEquals( "About", ( (Form) host.current() ).getTitle() );
      host.command( Backlight.CMD_BACK );
      Host.waitFor( () -> host.current() == menu );

      host.pick( "High scores" );
      Host.waitFor( () -> host.current() instanceof Form );
      form = (Form) host.current();
      assertEquals( "High scores", form.getTitle() );
      String scores = ( (StringItem) form.get( 0 ) ).getText();
      // With no scores saved, every one of the six rows holds the placeholder name and 0; only
      // rows 1, 2 and 6 are checked.
      assertTrue( scores, scores.startsWith( "1. -.-.- - 0\n2. -.-.- - 0\n" ) );
      assertTrue( scores, scores.endsWith( "6. -.-.- - 0\n" ) );
      host.command( Backlight.CMD_BACK );
      Host.waitFor( () -> host.current() == menu );
   }

   @Test
   public void continueIsListedFirstAndOnceOnlyWhileAGameIsSaved() throws Exception {
      host.skipIntro();
      MenuScreen title = host.menuScreen();
      java.util.Vector commands = (java.util.Vector) Host.field( title, "commands" );
      assertFalse( commands.contains( Backlight.cmdResume ) );
      Backlight.setEnabled( true );
      // Calling updateCommands twice must not add a second copy; equal first and last indexes
      // prove cmdResume is there once, at the front.
      title.updateCommands();
      title.updateCommands();
      assertSame( Backlight.cmdResume, commands.elementAt( 0 ) );
      assertEquals( commands.indexOf( Backlight.cmdResume ), commands.lastIndexOf( Backlight.cmdResume ) );
      Backlight.setEnabled( false );
      title.updateCommands();
      assertFalse( commands.contains( Backlight.cmdResume ) );
   }

   /** A static field of SoundPlayer: whether sound is on, and the player of the tune. */
   private static Object soundPlayer( String name ) throws Exception {
      // getDeclaredField also finds private fields, and get(null) works because the field is
      // static.
      java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField( name );
      field.setAccessible( true );
      return field.get( null );
   }

   @Test
   public void soundTogglesRelabelsBothScreensAndIsKeptAcrossStarts() throws Exception {
      List menu = host.mainMenu();
      assertNotNull( soundPlayer( "currentPlayer" ) );
      // The row is remembered so the relabel is checked in place: the same row must then read
      // "Sound off".
      int row = Host.row( menu, "Sound on" );
      host.pick( "Sound on" );
      Host.waitFor( () -> Host.row( menu, "Sound off" ) == row );
      assertEquals( 0, Backlight.saveData[1] );
      assertFalse( (Boolean) soundPlayer( "soundEnabled" ) );
      // The title tune's player is closed and let go, so a later tune does not stop a closed one
      assertNull( soundPlayer( "currentPlayer" ) );
      // The game screen's command list now holds cmdSoundOff, so the game screen is relabelled as
      // well as the menu.
      assertTrue( ( (java.util.Vector) Host.field( host.gameScreen(), "commands" ) ).contains( Backlight.cmdSoundOff ) );

      // After a full stop and start, saveData[1] and soundEnabled must still be off, and the new
      // menu must offer "Sound off".
      host.stop();
      host.start();
      assertEquals( 0, Backlight.saveData[1] );
      assertFalse( (Boolean) soundPlayer( "soundEnabled" ) );
      List again = host.skipIntro();
      int rowAgain = Host.row( again, "Sound off" );
      assertTrue( rowAgain >= 0 );

      host.pick( "Sound off" );
      Host.waitFor( () -> Host.row( again, "Sound on" ) == rowAgain );
      assertTrue( (Boolean) soundPlayer( "soundEnabled" ) );
   }

   @Test
   public void exitSavesProgressAndSettingsAndEndsTheMidlet() throws Exception {
      host.skipIntro();
      host.newGame();

      host.access().pauseApp();
      Host.waitFor( () -> host.gameScreen().isPaused() );
      host.access().startApp();
      // The wait ends only when the game screen is current again and no longer paused.
      Host.waitFor( () -> host.current() == host.gameScreen() && !host.gameScreen().isPaused() );

      // A resume that comes before the loop has seen the pause: one loop goes on, not paused
      Thread loop = (Thread) Host.field( host.midlet, "gameThread" );
      host.access().pauseApp();
      host.access().startApp();
      // The loop thread read before the pause has ended when startApp returns, and the game is not
      // left paused.
      assertFalse( loop.isAlive() );
      assertFalse( host.gameScreen().isPaused() );

      host.command( Backlight.cmdStart );
      host.pick( "Exit" );
      // A null MIDlet context means the MIDlet has ended, so both record stores can be opened and
      // read.
      Host.waitFor( () -> MIDletBridge.getMIDletContext( host.midlet ) == null );
      RecordStore progress = RecordStore.openRecordStore( "BreakoutBears", false );
      assertArrayEquals( new byte[] { 0, 0 }, progress.getRecord( 1 ) );
      progress.closeRecordStore();
      RecordStore settings = RecordStore.openRecordStore( "AppData", false );
      assertEquals( 1, settings.getNumRecords() );
      settings.closeRecordStore();

      // The host ends a paused game: progress is saved too
      RecordStore.deleteRecordStore( "BreakoutBears" );
      // The progress store was deleted above, so record 1 found below must have been written by
      // this run when the paused game was stopped.
      host.start();
      loop = (Thread) Host.field( host.midlet, "gameThread" );
      host.access().pauseApp();
      // Joining waits for the loop to end after the pause, so stop finds the game already paused.
      loop.join();
      host.stop();
      progress = RecordStore.openRecordStore( "BreakoutBears", false );
      assertArrayEquals( new byte[] { 0, 0 }, progress.getRecord( 1 ) );
      progress.closeRecordStore();
   }
}
