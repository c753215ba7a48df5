/*
 * Checks MessageBox paging with a box built as GameLevel builds it: a small bold proportional font
 * and an area 162 wide and 95 high. A forty-word text must turn forward and back by the same
 * number of pages. The same text can also open at its last page, while a short text has only one
 * page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** The paging of GameLevel's dialog box, built as GameLevel builds it. */
public class MessageBoxTest extends StartedGame {
   private MessageBox box;
   private String text;

   @Before
   public void start() throws Exception {
      box = new MessageBox( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ), 180 - 18, 95, null, null );
      text = "";
      // Forty words, "word0 " to "word39 ", make a text long enough to fill several pages.
      for( int i = 0; i < 40; ++i ) {
         text += "word" + i + " ";
      }
   }

   /** Turns pages forward while there are more, and gives how many turns were made. */
   private int turnsForward() {
      int turns = 0;
      while( box.nextPage() ) {
         ++turns;
      }
      return turns;
   }

   /**
    * Counts backward turns until prevPage reports the first page.
    */
   private int turnsBack() {
      int turns = 0;
      while( box.prevPage() ) {
         ++turns;
      }
      return turns;
   }

   @Test
   public void aLongTextPagesForwardAndBack() {
      box.showText( text, false, false, false );
      int turns = turnsForward();
      assertTrue( turns >= 2 );
      assertEquals( turns, turnsBack() );
      // Back at the first page, a forward turn works again.
      assertTrue( box.nextPage() );
   }

   @Test
   public void showTextCanStartAtTheLastPage() {
      box.showText( text, false, false, false );
      int turns = turnsForward();

      // The last flag opens the text at its last page, so no forward turn is left and the backward
      // count equals the forward count.
      box.showText( text, false, false, true );
      assertFalse( box.nextPage() );
      assertEquals( turns, turnsBack() );
   }

   @Test
   public void aShortTextHasOnePage() {
      box.showText( "Ouch!", false, false, false );
      assertFalse( box.nextPage() );
      assertFalse( box.prevPage() );
   }
}
