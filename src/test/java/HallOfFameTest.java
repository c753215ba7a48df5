/*
 * Checks HallOfFame's ranking and saving on one table of six entries that ranks higher scores
 * first, with empty entries named -.-.- and scored 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HallOfFameTest extends StartedGame {
   private HallOfFame hall;

   @Before
   public void start() throws Exception {
      hall = new HallOfFame( "HallOfFame", "-.-.-", 0, 1, 6, true );
   }

   private void add( int... scores ) {
      for( int score : scores ) {
         // Each entry is named after its score, so the name shows where a score landed.
         hall.addEntry( 0, "s" + score, score );
      }
   }

   @Test
   public void entriesRankHighestFirstAndTheLastIsDropped() {
      // Seven scores for six places. Before 60 arrives the table reads 70, 70, 50, 30, 20, 10, and
      // 60 pushes 10 out.
      add( 30, 70, 10, 50, 70, 20, 60 );

      int[] ranked = { 70, 70, 60, 50, 30, 20 };
      for( int i = 0; i < ranked.length; ++i ) {
         assertEquals( ranked[i], hall.getScore( 0, i ) );
      }
      assertEquals( "s70", hall.getName( 0, 1 ) );
      assertEquals( 6, hall.size() );
   }

   @Test
   public void aScoreThatDoesNotQualifyChangesNothing() {
      add( 10, 20, 30, 40, 50, 60 );

      // A score of 10 ties the last entry and does not qualify; 11 does.
      assertFalse( hall.qualifies( 0, 10 ) );
      assertTrue( hall.qualifies( 0, 11 ) );
      hall.addEntry( 0, "late", 10 );
      assertEquals( 10, hall.getScore( 0, 5 ) );
      assertEquals( "s10", hall.getName( 0, 5 ) );
   }

   @Test
   public void aSaveIsReadBackByANewHallOfFame() throws Exception {
      assertEquals( "-.-.-", hall.getName( 0, 0 ) );
      add( 120, 80 );
      hall.save();

      HallOfFame read = new HallOfFame( "HallOfFame", "-.-.-", 0, 1, 6, true );
      assertEquals( 120, read.getScore( 0, 0 ) );
      assertEquals( "s80", read.getName( 0, 1 ) );
      // Entries not written over keep their empty name and score through the save and the reload.
      assertEquals( "-.-.-", read.getName( 0, 2 ) );
      assertEquals( 0, read.getScore( 0, 5 ) );
   }
}
