import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * A game started by the host and joined as the program joins it, then paused by the host so that
 * the test alone runs the level: it hands GameLevel its frames and keys, with fixed frame times.
 * Map cells are given with the 5-tile border the loader adds: the bears start at (7,6) and (11,6),
 * the goal is (9,7), the block (11,8), the fish (8,6), the fixed point (12,6), the door (7,5);
 * row 9 holds walls, row 10 water with the wanderer's hatch at (7,10).
 */
public abstract class PausedGame {
   static Host host;
   static GameScreen screen;
   GameLevel level;

   @BeforeClass
   public static void startGame() throws Exception {
      host = new Host();
      host.skipIntro();
      host.newGame();
      Thread loop = (Thread) Host.field( host.midlet, "gameThread" );
      // Pausing ends the game thread; joining it makes sure nothing but the test calls update from
      // here on.
      host.access().pauseApp();
      loop.join();
      screen = host.gameScreen();
   }

   @AfterClass
   public static void stopGame() throws Exception {
      host.stop();
   }

   /** Level 1: the same map as level 0, without the intro. */
   @Before
   public void loadLevel() throws Exception {
      level = host.level();
      level.setLevel( 1 );
      level.startLevel();
      // The screen is static and shared by every test of the class, so its result state is reset
      // for each level.
      Host.set( screen, "resultPending", false );
      Host.set( screen, "resultShown", false );
      Host.set( screen, "comboCount", 0 );
   }

   /** Runs the level for the given time in frames of 30 ms. */
   void run( int ms ) {
      // The time is used up in whole frames, rounding up: run(100) gives 4 frames, run(3480)
      // exactly 116.
      for( ; ms > 0; ms -= 30 ) {
         level.update( 30 );
      }
   }

   /** Runs the level in frames of 30 ms until the condition holds, for at most the given time. */
   void runUntil( int ms, Host.Condition condition ) throws Exception {
      // Each failed check costs 30 ms; with 100 ms the condition gets 4 frames before the error.
      for( ; !condition.holds(); ms -= 30 ) {
         if( ms <= 0 ) {
            throw new AssertionError( "the level did not get there" );
         }
         level.update( 30 );
      }
   }

   int[] objects() throws Exception {
      return (int[]) Host.field( level, "objects" );
   }

   int[] queue() throws Exception {
      return (int[]) Host.field( level, "eventQueue" );
   }
}
