import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GridCursor's rules: turning before moving, blocked moves, shared tokens and the blink. */
public class PlayerRulesTest extends PausedGame {

   @Test
   public void aNewDirectionTurnsFirstAndTheStepSlidesIntoTheTile() throws Exception {
      GridCursor bear = level.getPlayers()[0];
      // The first move in a new direction only turns the bear; the column stays 7.
      bear.tryMove( 2 );
      assertEquals( 7, bear.getCol() );
      // The step comes only some time after the turn, so the move is tried until the column
      // changes.
      Host.waitFor( () -> {
         bear.tryMove( 2 );
         return bear.getCol() == 8;
      } );
      // The column changes at once and the offset of -17 slides the bear in over 5 frames of 30
      // ms.
      assertEquals( -17, bear.getOffsetX() );
      int updates = 0;
      while( bear.getOffsetX() != 0 ) {
         level.update( 30 );
         ++updates;
      }
      assertEquals( 5, updates );

      // Into the fixed point at (12,6): the white bear turns and then stays
      GridCursor other = level.getPlayers()[1];
      other.tryMove( 2 );
      Thread.sleep( 110 );
      other.tryMove( 2 );
      assertEquals( 11, other.getCol() );
      assertEquals( 0, other.getOffsetX() );
   }

   @Test
   public void tokensAreSharedAndABlinkingBearLosesNoneFor3500ms() throws Exception {
      GridCursor bear = level.getPlayers()[0];
      assertTrue( bear.tryUseToken() );
      // The first use makes the bear blink, so it cannot lose a second token, but the other bear
      // can.
      assertFalse( bear.tryUseToken() );
      assertTrue( level.getPlayers()[1].tryUseToken() );
      assertEquals( 1, GridCursor.getTokens() );

      // 116 frames make 3480 ms, still blinking; the next frame passes 3500 ms.
      run( 3480 );
      assertFalse( bear.tryUseToken() );
      run( 30 );
      assertTrue( bear.tryUseToken() );
      assertEquals( 0, GridCursor.getTokens() );

      // The last token ends the game; a score of 0 makes no high score
      assertTrue( (Boolean) Host.field( screen, "resultPending" ) );
      String[] lines = (String[]) Host.field( Host.field( screen, "textPanel" ), "lines" );
      assertEquals( "No tokens left!", lines[0] );
      assertEquals( "Game over", lines[2] );
      assertEquals( "Score 0", lines[4] );
   }
}
