import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The paging of GameLevel's dialog box, built as GameLevel builds it. */
public class MessageBoxTest {
   private Host host;
   private MessageBox box;
   private String text;

   @Before
   public void start() throws Exception {
      host = new Host();
      box = new MessageBox( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ), 180 - 18, 95, null, null );
      text = "";
      for( int i = 0; i < 40; ++i ) {
         text += "word" + i + " ";
      }
   }

   @After
   public void stop() throws Exception {
      host.stop();
   }

   @Test
   public void aLongTextPagesForwardAndBack() {
      box.showText( text, false, false, false );
      int pages = 1;
      while( box.nextPage() ) {
         ++pages;
      }
      assertTrue( pages >= 3 );

      int back = 0;
      while( box.prevPage() ) {
         ++back;
      }
      assertEquals( pages - 1, back );
      assertTrue( box.nextPage() );
   }

   @Test
   public void showTextCanStartAtTheLastPage() {
      box.showText( text, false, false, false );
      int pages = 1;
      while( box.nextPage() ) {
         ++pages;
      }

      box.showText( text, false, false, true );
      assertFalse( box.nextPage() );
      int back = 0;
      while( box.prevPage() ) {
         ++back;
      }
      assertEquals( pages - 1, back );
   }

   @Test
   public void aShortTextHasOnePage() {
      box.showText( "Ouch!", false, false, false );
      assertFalse( box.nextPage() );
      assertFalse( box.prevPage() );
   }
}
