/*
 * Drives GameLevel's rules directly on a paused level. The tests call its methods with interaction
 * types, cells and object slots, then read back tiles, the event queue, marks, tokens and private
 * fields. Timed rules are stepped with run, so a test can look just before and just after each
 * change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameLevel's rules: what blocks whom, pushing, the event queue, marks, the goal, doors, time. */
public class LevelRulesTest extends PausedGame {

   @Test
   public void terrainBlocksByInteractionType() {
      // Cells (12,7) and (13,7) become floors 10 and 11, so both floors can be checked below.
      level.setTile( 12, 7, (byte) 10 );
      level.setTile( 13, 7, (byte) 11 );
      // A bear (10) walks on floor, hatch, fish and bridges, not on water, walls or off the map
      assertFalse( level.isBlocked( 10, 10, 7 ) );
      assertFalse( level.isBlocked( 10, 8, 6 ) );
      assertFalse( level.isBlocked( 10, 7, 10 ) );
      assertFalse( level.isBlocked( 10, 12, 7 ) );
      assertTrue( level.isBlocked( 10, 8, 10 ) );
      assertTrue( level.isBlocked( 10, 8, 9 ) );
      assertTrue( level.isBlocked( 10, -1, 7 ) );
      // Enemies (11) keep off floors 10 and 11
      assertTrue( level.isBlocked( 11, 12, 7 ) );
      assertTrue( level.isBlocked( 11, 13, 7 ) );
      assertFalse( level.isBlocked( 11, 10, 7 ) );
      // A pushed block (12) enters water, only walls stop it
      assertFalse( level.isBlocked( 12, 8, 10 ) );
      assertTrue( level.isBlocked( 12, 8, 9 ) );
      // A mark (13) goes on floors 9 to 11 only; a thrown arrow (17) flies over water, not walls
      assertFalse( level.isBlocked( 13, 13, 7 ) );
      assertTrue( level.isBlocked( 13, 7, 10 ) );
      assertFalse( level.isBlocked( 17, 8, 10 ) );
      assertTrue( level.isBlocked( 17, 8, 9 ) );
   }

   @Test
   public void occupiedCellsBlockAndHardEnemiesCostTheActiveBearAToken() {
      // The goal, the block, the fixed point and the other bear; a pushed block passes blocks
      assertTrue( level.isBlocked( 12, 9, 7 ) );
      assertTrue( level.isBlocked( 10, 11, 8 ) );
      assertTrue( level.isBlocked( 10, 12, 6 ) );
      assertTrue( level.isBlocked( 10, 11, 6 ) );
      assertFalse( level.isBlocked( 12, 11, 8 ) );
      assertTrue( level.isBlocked( 12, 12, 6 ) );
      // Closed doors block only marks
      assertTrue( level.isBlocked( 13, 7, 5 ) );
      assertFalse( level.isBlocked( 10, 7, 5 ) );

      // The soft actor blocks a bear and leaves the tokens at 3. The hard actor lets an arrow
      // pass, but blocks a bear and takes a token.
      MazeActor soft = level.getEnemies()[1].getActors()[0];
      MazeActor hard = level.getEnemies()[2].getActors()[0];
      soft.setPosition( 10, 7 );
      hard.setPosition( 12, 7 );
      assertTrue( level.isBlocked( 10, 10, 7 ) );
      assertEquals( 3, GridCursor.getTokens() );
      assertFalse( level.isBlocked( 17, 12, 7 ) );
      assertTrue( level.isBlocked( 10, 12, 7 ) );
      assertEquals( 2, GridCursor.getTokens() );
   }

   @Test
   public void aBlockPushedIntoWaterLeavesABridge() throws Exception {
      assertTrue( level.pushObject( 11, 8, 0, false ) );
      assertEquals( 1, objects()[0] );
      // The block sinks over time. objects[0] turns negative once it is gone, and (11,10) is then
      // a bridge a bear can cross.
      runUntil( 3000, () -> objects()[0] < 0 );
      assertEquals( 31, level.getTile( 11, 10 ) );
      assertFalse( level.isBlocked( 10, 11, 10 ) );
      // Nothing is left at (11,9) to push, so the call returns false.
      assertFalse( level.pushObject( 11, 9, 0, false ) );
   }

   @Test
   public void aBlockedPushDamagesTheBlockInThreeTiers() throws Exception {
      // Tile 12 on the next cell stops the block. Each blocked push still returns true and takes
      // 10000 off objects[5], giving 19999 and then 9999. objects[0] reads 0 after the second push
      // and -1 after the third, which frees the cell.
      level.setTile( 11, 9, (byte) 12 );
      assertTrue( level.pushObject( 11, 8, 0, false ) );
      assertEquals( 19999, objects()[5] );
      assertTrue( level.pushObject( 11, 8, 0, false ) );
      assertEquals( 9999, objects()[5] );
      assertEquals( 0, objects()[0] );
      assertTrue( level.pushObject( 11, 8, 0, false ) );
      assertEquals( -1, objects()[0] );
      assertFalse( level.isBlocked( 10, 11, 8 ) );
   }

   @Test
   public void eventsStaySortedByRowThenByTypeAndTheQueueGrows() throws Exception {
      // Starts from an empty queue, then adds five events by hand and thirty blocks on rows 30
      // down to 1. Row 8 therefore also gets block 32, from i = 22.
      level.clearAll();
      level.queueEvent( 10, 0, 8 );
      level.queueEvent( 12, 1, 8 );
      level.queueEvent( 17, 0, 8 );
      level.queueEvent( 13, 2, 8 );
      level.queueEvent( 11, 3, 3 );
      for( int i = 0; i < 30; ++i ) {
         level.queueEvent( 12, 10 + i, 30 - i );
      }
      int[] queue = queue();
      // Thirty-five triples need at least 105 ints, so this checks that the queue grew to hold
      // them.
      assertTrue( queue.length >= 35 * 3 );
      for( int i = 1; i < 35; ++i ) {
         assertTrue( queue[i * 3 + 2] >= queue[( i - 1 ) * 3 + 2] );
      }
      int at = 0;
      while( queue[at * 3 + 2] != 8 ) {
         ++at;
      }
      // Within row 8: the mark first, the two blocks (in the order queued), then the bear, then the arrow
      int[] types = { 13, 12, 12, 10, 17 };
      for( int i = 0; i < types.length; ++i ) {
         assertEquals( types[i], queue[( at + i ) * 3] );
      }

      // Moving reference 3 from row 3 to row 9 and dropping the mark shift row 8's start by +1 and
      // -1, so it still starts at at. After row 8's two blocks, bear and arrow comes row 9, which
      // opens with the enemy because type 11 sorts before row 9's block.
      level.replaceEvent( 11, 3, 9 );
      level.removeEvent( 13, 2 );
      queue = queue();
      assertEquals( 12, queue[at * 3] );
      assertEquals( 11, queue[( at + 4 ) * 3] );
      // Thirty-four events remain in slots 0 to 33, so slot 35 reads -1 as empty.
      assertEquals( -1, queue[35 * 3] );
   }

   @Test
   public void marksAreSetAndRemovedAfter300ms() throws Exception {
      // A mark blocks bears, and a second cell chosen within the same 300 ms adds no mark.
      level.selectTarget( 10, 7 );
      assertEquals( 10, level.getTargets()[0] );
      assertTrue( level.isBlocked( 10, 10, 7 ) );
      level.selectTarget( 10, 8 );
      assertEquals( -1, level.getTargets()[2] );
      run( 300 );
      assertEquals( -1, Host.field( level, "selectedCol" ) );

      // Choosing a marked cell again removes its mark, which is still there at 270 and gone at
      // 300.
      level.selectTarget( 10, 7 );
      run( 270 );
      assertEquals( 10, level.getTargets()[0] );
      run( 30 );
      assertEquals( -1, level.getTargets()[0] );
      assertFalse( level.isBlocked( 10, 10, 7 ) );

      // The fixed point goes the same way; a wall takes no mark
      level.selectTarget( 12, 6 );
      run( 300 );
      assertFalse( level.isBlocked( 10, 12, 6 ) );
      // The wall at (8,9) is turned down at once.
      level.selectTarget( 8, 9 );
      assertEquals( -1, level.getTargets()[0] );
   }

   @Test
   public void aSixthMarkRemovesTheOldest() throws Exception {
      // Six marks go at columns 5 to 10. Only the last five, columns 6 to 10, remain, and slot 10
      // reads -1.
      for( int col = 5; col < 11; ++col ) {
         level.selectTarget( col, 8 );
         run( 300 );
      }
      int[] targets = level.getTargets();
      for( int i = 0; i < 5; ++i ) {
         assertEquals( 6 + i, targets[i * 2] );
      }
      assertEquals( -1, targets[10] );
   }

   @Test
   public void bothBearsNextToTheGoalFinishTheLevel() throws Exception {
      // The goal is at (9,7), and (8,8) touches it only at a corner, so the first pair does not
      // finish. Both bears must be on side cells at the same time, which (8,7) and (9,8) give.
      level.updateGoal( 20, 8, 8 );
      level.updateGoal( 21, 10, 7 );
      assertFalse( (Boolean) Host.field( level, "finished" ) );
      level.updateGoal( 21, 11, 7 );
      level.updateGoal( 20, 8, 7 );
      assertFalse( (Boolean) Host.field( level, "finished" ) );
      level.updateGoal( 21, 9, 8 );
      assertTrue( (Boolean) Host.field( level, "finished" ) );

      // Time stops once the level is finished; the results show after 2400 and by 2520.
      int time = level.getTimeLeft();
      run( 2400 );
      assertEquals( time, level.getTimeLeft() );
      assertFalse( (Boolean) Host.field( screen, "resultShown" ) );
      run( 120 );
      assertTrue( (Boolean) Host.field( screen, "resultShown" ) );
   }

   @Test
   public void theDoorDialogPagesAndOpensTheDoorOnce() throws Exception {
      level.setLevel( 0 );
      level.startLevel();
      assertTrue( level.isInDialog() );
      // The first advance keeps step 0 while the opening message pages on; the count ends when the
      // step turns to 1.
      assertTrue( level.advanceDialog() );
      assertEquals( 0, Host.field( level, "dialogStep" ) );
      run( 500 );
      int pages = 1;
      while( level.advanceDialog() && Host.field( level, "dialogStep" ).equals( 0 ) ) {
         ++pages;
      }
      assertTrue( pages > 1 );
      assertEquals( 1, Host.field( level, "dialogStep" ) );

      // Going back shows the last page of the message before
      level.rewindDialog();
      assertEquals( 0, Host.field( level, "dialogStep" ) );
      assertTrue( level.advanceDialog() );
      assertEquals( 1, Host.field( level, "dialogStep" ) );
      while( level.advanceDialog() ) {
      }
      assertFalse( level.isInDialog() );

      int time = level.getTimeLeft();
      // The timer holds while the door's dialog is open. Once the dialog is paged through, the
      // door cannot open again and lets marks pass.
      assertTrue( level.openDoor( 7, 5 ) );
      run( 600 );
      assertEquals( time, level.getTimeLeft() );
      while( level.advanceDialog() ) {
      }
      assertFalse( level.openDoor( 7, 5 ) );
      assertFalse( level.isBlocked( 13, 7, 5 ) );
   }

   @Test
   public void runningOutOfTimeEndsTheGame() throws Exception {
      // The timer falls from 50 to 20 after 30. The next 30 would reach -10, but the timer reads 0
      // and the time-up result is pending.
      level.setTimeLeft( 50 );
      run( 30 );
      assertEquals( 20, level.getTimeLeft() );
      assertFalse( (Boolean) Host.field( screen, "resultPending" ) );
      run( 30 );
      assertEquals( 0, level.getTimeLeft() );
      assertTrue( (Boolean) Host.field( screen, "resultPending" ) );
      String[] lines = (String[]) Host.field( Host.field( screen, "textPanel" ), "lines" );
      assertEquals( "Time is up!", lines[0] );
   }
}
