import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

/** Each test on a new phone: GameMIDlet started by the host, and ended after the test. */
public abstract class StartedGame {
   Host host;

   @Before
   public void startGame() throws Exception {
      host = new Host();
   }

   @After
   public void stopGame() throws Exception {
      // A test may have ended the MIDlet itself, so it is only stopped while it still has a
      // context.
      if( MIDletBridge.getMIDletContext( host.midlet ) != null ) {
         host.stop();
      }
   }
}
