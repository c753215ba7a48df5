/*
 * Plays GameMIDlet end to end through Host, which presses keys, gives commands and picks list
 * rows, and reads the game's private fields to tell when a step has taken effect. Every wait is on
 * a condition, so the tests follow the game's own threads rather than fixed delays. The tests run
 * from the title through new games, levels, pauses, exits and restarts. They check the stage
 * reached, the score, the results panel and the hall of fame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing, through the keys and menus of the game as MicroEmulator runs it. */
public class GameTest extends StartedGame {

   /** Stores progress as GameScreen writes it, before the game reads it at its next start. */
   private void saveProgress( int maxLevel, int savedLevel ) throws Exception {
      // The game is stopped before the write and started after it, so the new record is what the
      // next start reads.
      host.stop();
      RecordStore store = RecordStore.openRecordStore( "BreakoutBears", true );
      byte[] record = { (byte) maxLevel, (byte) savedLevel };
      // setRecord replaces record 1 and does not add one, so record 1 must already exist. The two
      // bytes are the highest level and the saved level, and values up to 127 pass the byte cast
      // unchanged.
      store.setRecord( 1, record, 0, 2 );
      store.closeRecordStore();
      host.start();
   }

   @Test
   public void newGameLoadsLevelZeroAndItsIntro() throws Exception {
      host.skipIntro();
      host.pick( "New game" );
      GameScreen screen = host.gameScreen();
      Host.waitFor( () -> host.current() == screen );
      assertEquals( 0, Host.field( screen, "levelNumber" ) );
      // While the intro runs, phase is 0 or more; the test then waits for -1 before it reads the
      // level.
      assertTrue( (Integer) Host.field( screen, "phase" ) >= 0 );

      Host.waitFor( () -> Host.field( screen, "phase" ).equals( -1 ) );
      GameLevel level = host.level();
      assertEquals( 0, level.getStage() );
      assertTrue( level.isInDialog() );
      // The timer is read while the dialog is still open, and must fall once the dialog is closed.
      int time = level.getTimeLeft();
      host.closeDialog();
      Host.waitFor( () -> level.getTimeLeft() < time );
   }

   @Test
   public void playMovesPushesPicksThrowsMarksAndOpensADoor() throws Exception {
      GameLevel level = host.play();
      GameScreen screen = host.gameScreen();

      MazeActor wanderer = level.getEnemies()[0].getActors()[0];
      Host.waitFor( () -> wanderer.getTileX() >= 0 );
      // Key 5 while the wanderer is on the map sends it off again and leaves both checked slots of
      // objects at 0.
      host.press( Host.KEY_5 );
      Host.waitFor( () -> wanderer.getTileX() < 0 );
      int[] objects = (int[]) Host.field( level, "objects" );
      assertEquals( 0, objects[6] );
      assertEquals( 0, objects[6 + 4] );

      // Host.walk counts cells inside the 5-tile border, so inner cell (3,1) is map cell (8,6).
      // That tile turns to 9 and the combo count rises to 1.
      host.walk( Host.KEY_6, 3, 1 );
      assertEquals( 9, level.getTile( 8, 6 ) );
      assertEquals( 1, Host.field( screen, "comboCount" ) );

      host.switchBears();
      // The other bear pushes the block. Holding the key until objects[0] reads 1 starts the push,
      // and the bridge tile 31 then shows at (11,10).
      host.walk( Host.KEY_8, 6, 2 );
      host.hold( Host.KEY_8, () -> ( (int[]) Host.field( level, "objects" ) )[0] == 1 );
      Host.waitFor( () -> level.getTile( 11, 10 ) == 31 );

      // Key 5 sets a mark at (11,8). Once the selection clears, a second 5 on the same cell
      // removes the mark.
      host.press( Host.KEY_5 );
      Host.waitFor( () -> level.getTargets()[0] == 11 && level.getTargets()[1] == 8 );
      Host.waitFor( () -> Host.field( level, "selectedCol" ).equals( -1 ) );
      host.press( Host.KEY_5 );
      Host.waitFor( () -> level.getTargets()[0] == -1 );

      // Each of the other three enemies must come out and leave its area's origin cell (getX,
      // getY).
      for( int i = 1; i < 4; ++i ) {
         MazeActor enemy = level.getEnemies()[i].getActors()[0];
         int x = level.getEnemies()[i].getX(), y = level.getEnemies()[i].getY();
         Host.waitFor( () -> enemy.getTileX() >= 0 && ( enemy.getTileX() != x || enemy.getTileY() != y ) );
      }

      host.switchBears();
      // Back on the first bear, two walks reach a door, and its dialog opens.
      host.walk( Host.KEY_4, 2, 1 );
      host.walk( Host.KEY_2, 2, 0 );
      Host.waitFor( () -> level.isInDialog() );
   }

   @Test
   public void finishingALevelShowsTheResultsAndLoadsTheNext() throws Exception {
      GameLevel level = host.play();
      host.finishLevel();
      GameScreen screen = host.gameScreen();
      assertEquals( "Level complete!", host.panel()[0] );
      int time = level.getTimeLeft();
      // Worked example: with 95400 ms left the score is 95 + 20 + 60 = 175, since the division
      // drops the part below a second.
      assertEquals( time / 1000 + 1 * 20 + 3 * 20, screen.getScore() );

      host.closePanel();
      // Closing the results loads the next level, so the stage and the level number both become 1.
      Host.waitFor( () -> Host.field( screen, "phase" ).equals( -1 ) );
      assertEquals( 1, host.level().getStage() );
      assertEquals( 1, Host.field( screen, "levelNumber" ) );
   }

   @Test
   public void timeOutEndsTheGameEntersTheHallOfFameAndRetriesTheLevel() throws Exception {
      GameLevel level = host.play();
      host.walk( Host.KEY_6, 3, 1 );
      // Walking to (3,1) first earns the combo, so the score is 20 when the last 100 ms run out.
      // That score is entered first in table 0, with the date as its name.
      level.setTimeLeft( 100 );

      GameScreen screen = host.gameScreen();
      String[] lines = host.panel();
      assertTrue( (Boolean) Host.field( screen, "resultPending" ) );
      assertEquals( "Time is up!", lines[0] );
      assertEquals( "New high score!", lines[4] );
      assertEquals( 20, host.midlet.hallOfFame.getScore( 0, 0 ) );
      assertEquals( screen.getDateString(), host.midlet.hallOfFame.getName( 0, 0 ) );

      host.closePanel();
      Host.waitFor( () -> Host.field( screen, "phase" ).equals( -1 ) );
      // The retry restarts stage 0 with the token count back at 3.
      assertEquals( 0, host.level().getStage() );
      assertEquals( 3, GridCursor.getTokens() );
   }

   @Test
   public void theMenuKeyPausesAndBackOrContinueGoOn() throws Exception {
      GameLevel level = host.play();
      GameScreen screen = host.gameScreen();

      // cmdStart opens the pause list; Continue returns to the game screen with the timer running.
      host.command( Backlight.cmdStart );
      host.pick( "Continue" );
      Host.waitFor( () -> host.current() == screen && !screen.isPaused() );
      int time = level.getTimeLeft();
      Host.waitFor( () -> level.getTimeLeft() < time );

      host.command( Backlight.cmdStart );
      Host.waitFor( () -> host.current() instanceof List && screen.isPaused() );
      // The list's back command resumes the same level object at the same stage.
      host.command( (Command) Host.field( screen, "cmdListBack" ) );
      Host.waitFor( () -> host.current() == screen && !screen.isPaused() );
      assertSame( level, host.level() );
      assertEquals( 0, level.getStage() );
   }

   @Test
   public void exitSavesTheLevelReachedForContinueAndTheWorldList() throws Exception {
      host.play();
      host.finishLevel();
      host.closePanel();
      Host.waitFor( () -> host.level().getStage() == 1 );
      host.command( Backlight.cmdStart );
      host.pick( "Exit" );
      // Exit ends the MIDlet, which shows as its context going away.
      Host.waitFor( () -> MIDletBridge.getMIDletContext( host.midlet ) == null );

      // After a restart, Continue resumes at stage 1, the level reached before the exit.
      host.start();
      host.skipIntro();
      host.pick( "Continue" );
      Host.waitFor( () -> Host.field( host.gameScreen(), "phase" ).equals( -1 ) );
      assertEquals( 1, host.level().getStage() );

      // With progress 7 and 6, New game offers two worlds, and World 2 starts at stage 5.
      saveProgress( 7, 6 );
      host.skipIntro();
      host.pick( "New game" );
      Host.waitFor( () -> host.current() == host.gameScreen().getMenuList() );
      assertArrayEquals( new String[] { "World 1", "World 2" }, Host.rows( host.gameScreen().getMenuList() ) );
      host.pick( "World 2" );
      Host.waitFor( () -> Host.field( host.gameScreen(), "phase" ).equals( -1 ) );
      assertEquals( 5, host.level().getStage() );

      host.command( Backlight.cmdStart );
      host.pick( "New game" );
      Host.waitFor( () -> host.current() == host.gameScreen().getMenuList() );
      // Choosing New game from the pause menu and then leaving the world list with the start
      // command returns to the main menu with the game over.
      host.command( host.gameScreen().getStartCommand() );
      Host.waitFor( () -> host.current() == host.menuScreen() );
      assertTrue( host.gameScreen().isGameOver() );
   }

   @Test
   public void finishingTheLastLevelOpensTheEndingAndEntersTheHallOfFame() throws Exception {
      // Progress 29 and 29 makes Continue start stage 29, the last level.
      saveProgress( 29, 29 );
      host.skipIntro();
      host.pick( "Continue" );
      GameScreen screen = host.gameScreen();
      Host.waitFor( () -> Host.field( screen, "phase" ).equals( -1 ) );
      assertEquals( 29, host.level().getStage() );
      host.finishLevel();
      host.closePanel();
      Host.waitFor( () -> host.level().isInDialog() );
      int score = screen.getScore();
      // Each 5 pages the ending, and the loop waits for the key to be taken before it presses
      // again.
      while( !screen.isGameOver() ) {
         host.press( Host.KEY_5 );
         Host.waitFor( () -> !(Boolean) Host.field( screen, "skipRequested" ) );
      }
      Host.waitFor( () -> host.current() == host.menuScreen() );
      assertEquals( score, host.midlet.hallOfFame.getScore( 0, 0 ) );

      // After a restart, the High scores form's first line must hold the date and the score, so
      // the entry was saved.
      host.stop();
      host.start();
      host.skipIntro();
      host.pick( "High scores" );
      Host.waitFor( () -> host.current() instanceof Form );
      String scores = ( (StringItem) ( (Form) host.current() ).get( 0 ) ).getText();
      assertTrue( scores, scores.startsWith( "1. " + screen.getDateString() + " - " + score + "\n" ) );
   }
}
