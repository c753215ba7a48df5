/*
 * Plays MIDI tunes one at a time from static state, and listens to each player to loop the in-game
 * tunes and close finished players. init must run first, since createPlayer reads the MIDlet for
 * resources and registers the shared listener. playTrackLooped replaces the single current player,
 * and handlePlayerEvent restarts tracks 2 to 4 when they reach their end. With sound off only the
 * track number is recorded, so restartIfLooping can start the right tune later.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements PlayerListener {
   private static boolean soundEnabled = true;
   private static Player currentPlayer;
   private static Player unusedPlayer;
   private static Player clipPlayer;
   private static SoundPlayer listener;
   private static MIDlet midlet;
   private static int currentTrack;

   public static void init( MIDlet owner ) {
      midlet = owner;
      listener = new SoundPlayer();
      currentTrack = -1;
   }

   public static Player createPlayer( String resource ) throws Exception {
      Player player = Manager.createPlayer( midlet.getClass().getResourceAsStream( resource ), "audio/midi" );
      // Prefetched so that start() only has to begin playback. Any failure is thrown to the
      // caller, and playTrackLooped swallows it.
      player.prefetch();
      player.addPlayerListener( listener );
      return player;
   }

   public static void stopMusic() {
      if( currentPlayer != null ) {
         try {
            // Errors from stop or close are ignored, and the reference is cleared either way.
            currentPlayer.stop();
            currentPlayer.close();
         }
         catch( Exception ignored ) {
            ;
         }

         currentPlayer = null;
      }

   }

   public static void setSoundEnabled( boolean enabled ) {
      soundEnabled = enabled;
      if( !enabled ) {
         stopMusic();
      }

   }

   public static void playTitleMusic() {
      playTrack( 7 );
   }

   public static void playTrack( int track ) {
      playTrackLooped( track, 1 );
   }

   public static synchronized void playTrackLooped( int track, int loopCount ) {
      currentTrack = track;
      if( soundEnabled ) {
         try {
            if( currentPlayer != null ) {
               // The old player is stopped and its resources freed before the next one is made;
               // closing it is left to handlePlayerEvent.
               currentPlayer.stop();
               currentPlayer.deallocate();
            }

            // The track number picks one MIDI resource.
            switch( track ) {
               case 0:
                  currentPlayer = createPlayer( "[midi]_gamecomplete.mid" );
                  break;
               case 1:
                  currentPlayer = createPlayer( "[midi]_gameover.mid" );
                  break;
               case 2:
                  currentPlayer = createPlayer( "[midi]_ingame1-calm.mid" );
                  break;
               case 3:
                  currentPlayer = createPlayer( "[midi]_ingame2-swampy.mid" );
                  break;
               case 4:
                  currentPlayer = createPlayer( "[midi]_ingame3-dangerous.mid" );
                  break;
               case 5:
                  currentPlayer = createPlayer( "[midi]_levelcomplete.mid" );
                  break;
               case 6:
                  currentPlayer = createPlayer( "[midi]_levelstart.mid" );
                  break;
               case 7:
                  currentPlayer = createPlayer( "[midi]_title.mid" );
                  break;
               default:
                  break;
            }

            currentPlayer.start();
         }
         catch( Exception ignored ) {
            ;
         }
      }

   }

   public static void releaseAll() {
      stopMusic();
   }

   // Tracks 2 to 4 are the in-game tunes that repeat
   public static void restartIfLooping() {
      if( currentTrack >= 2 && currentTrack <= 4 ) {
         playTrackLooped( currentTrack, -1 );
      }

   }

   public void playerUpdate( Player player, String event, Object data ) {
      this.handlePlayerEvent( player, event, data );
   }

   private void handlePlayerEvent( Player player, String event, Object data ) {
      // Strings are compared by reference, so an event must be the PlayerListener constant itself.
      if( event == PlayerListener.END_OF_MEDIA && currentTrack >= 2 && currentTrack <= 4 ) {
         playTrackLooped( currentTrack, -1 );
      }

      // A looping tune that has just restarted is not closed.
      if( event == PlayerListener.END_OF_MEDIA && player.getState() != Player.STARTED || event == PlayerListener.STOPPED ) {
         // Checked and cleared under playTrackLooped's lock, so a player it has just made is kept.
         synchronized( SoundPlayer.class ) {
            if( player == currentPlayer ) {
               currentPlayer = null;
            }
         }

         player.close();
      }

   }
}
