/*
 * Drives a paused level through set spans of game time with PausedGame's run and runUntil, and
 * checks how the four enemy areas release their actors and how those actors move. An actor with a
 * negative tile column is off the map and not yet released. Each test first moves bears or changes
 * tiles or fields, then waits for the enemy rule to show in tiles, tokens, actor positions or the
 * event queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Area's releases and MazeActor's moves, kind by kind. */
public class EnemyRulesTest extends PausedGame {

   /**
    * Reads the event queue as flat triples of type, reference and row, so entry i sits at 3i to
    * 3i+2; it returns true when any triple matches all three values.
    */
   private boolean queued( int type, int ref, int row ) throws Exception {
      int[] queue = queue();
      for( int i = 0; i < queue.length / 3; ++i ) {
         if( queue[i * 3] == type && queue[i * 3 + 1] == ref && queue[i * 3 + 2] == row ) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void aHatchWarnsTwiceAndThenReleases() throws Exception {
      MazeActor wanderer = level.getEnemies()[0].getActors()[0];
      assertEquals( 25, level.getTile( 7, 10 ) );
      // The tile stays 25 through 990 of play and turns 26 within the next 90; the same wait then
      // takes it from 26 to 27.
      run( 990 );
      assertEquals( 25, level.getTile( 7, 10 ) );
      runUntil( 90, () -> level.getTile( 7, 10 ) == 26 );
      run( 990 );
      assertEquals( 26, level.getTile( 7, 10 ) );
      runUntil( 90, () -> level.getTile( 7, 10 ) == 27 );
      // The wanderer is still off the map when 27 shows. It appears on row 10 within 1050, the
      // tile goes back to 25, and its release is queued as an enemy event (11) for reference 0 on
      // that row.
      assertTrue( wanderer.getTileX() < 0 );
      runUntil( 1050, () -> wanderer.getTileX() >= 0 );
      assertEquals( 25, level.getTile( 7, 10 ) );
      assertEquals( 10, wanderer.getTileY() );
      assertTrue( queued( 11, 0, 10 ) );
   }

   @Test
   public void aBearOnTheHatchPutsTheReleaseOffAndPaysAToken() throws Exception {
      GridCursor bear = level.getPlayers()[1];
      bear.setPosition( 5, 13 );
      MazeActor hunter = level.getEnemies()[3].getActors()[0];
      // Bear 1 stands on the hunter's hatch at (5,13). The hatch reaches 27, yet 1100 later the
      // hunter has not come out, and the token count is down to 2.
      runUntil( 2200, () -> level.getTile( 5, 13 ) == 27 );
      run( 1100 );
      assertTrue( hunter.getTileX() < 0 );
      assertEquals( 2, GridCursor.getTokens() );

      // Once the bear steps off, the held release goes ahead within 1100.
      bear.setPosition( 11, 6 );
      runUntil( 1100, () -> hunter.getTileX() >= 0 );
   }

   @Test
   public void eachKindStepsOneTileAtATimeAndTheSeekersKeepToTheirArea() throws Exception {
      Area[] areas = level.getEnemies();
      int[][] last = new int[4][];
      boolean[] moved = new boolean[4];
      // Sixty seconds in 30 ms steps. Actors off the map are skipped, and each change of cell must
      // go to a neighbour one step away, counted as column distance plus row distance.
      for( int ms = 0; ms < 60000; ms += 30 ) {
         level.update( 30 );
         for( int i = 0; i < 4; ++i ) {
            MazeActor actor = areas[i].getActors()[0];
            int x = actor.getTileX(), y = actor.getTileY();
            if( x < 0 ) {
               continue;
            }
            // The hunter follows walls beyond its area; the others keep inside theirs
            if( i != 3 ) {
               assertTrue( x >= areas[i].getX() && x < areas[i].getX() + areas[i].getWidth() );
               assertTrue( y >= areas[i].getY() && y < areas[i].getY() + areas[i].getHeight() );
            }
            if( last[i] != null && ( last[i][0] != x || last[i][1] != y ) ) {
               assertEquals( 1, Math.abs( last[i][0] - x ) + Math.abs( last[i][1] - y ) );
               moved[i] = true;
            }
            last[i] = new int[] { x, y };
         }
      }
      for( int i = 0; i < 4; ++i ) {
         // Every kind must have moved at least once; a failure names the area's type.
         assertTrue( "kind " + areas[i].getType(), moved[i] );
      }
   }

   @Test
   public void theWandererChasesTheBearInItsAreaWhenTheOtherIsOutside() throws Exception {
      Area area = level.getEnemies()[0];
      // The area grows to 15 x 11 tiles from the hatch at (7,10); bear 0 at (7,6) stays outside
      Host.set( area, "width", 15 );
      Host.set( area, "height", 11 );
      // Bear 1 goes to (19,18), inside the grown area.
      level.getPlayers()[1].setPosition( 19, 18 );
      MazeActor wanderer = area.getActors()[0];
      // Waits until the wanderer is out and has a target other than -1; that target must be bear
      // 1's cell.
      runUntil( 5000, () -> wanderer.getTileX() >= 0 && !Host.field( wanderer, "targetX" ).equals( -1 ) );
      assertEquals( 19, Host.field( wanderer, "targetX" ) );
      assertEquals( 18, Host.field( wanderer, "targetY" ) );
   }

   @Test
   public void theChaserCatchesABearInItsAreaAndCostsAToken() throws Exception {
      // Bear 1 at (12,14) stands in the chaser's area. The catch shows as the token count falling
      // to 2, with the chaser on a neighbouring cell and the level's message visible.
      level.getPlayers()[1].setPosition( 12, 14 );
      runUntil( 30000, () -> GridCursor.getTokens() == 2 );
      MazeActor chaser = level.getEnemies()[1].getActors()[0];
      assertEquals( 1, Math.abs( chaser.getTileX() - 12 ) + Math.abs( chaser.getTileY() - 14 ) );
      assertTrue( (Boolean) Host.field( level, "messageVisible" ) );
   }

   @Test
   public void theHunterSinksABridgeInItsAreaAndLeaves() throws Exception {
      // Tile 31 is the bridge a sunk block leaves. The hunter must stand on it when it turns to a
      // tile below 9, and must then leave the map within 5000.
      level.setTile( 7, 14, (byte) 31 );
      MazeActor hunter = level.getEnemies()[3].getActors()[0];
      runUntil( 30000, () -> level.getTile( 7, 14 ) < 9 );
      assertEquals( 7, hunter.getTileX() );
      assertEquals( 14, hunter.getTileY() );
      runUntil( 5000, () -> hunter.getTileX() < 0 );
   }
}
