import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Ranked score tables kept in record 1 of one record store. Every table holds the same number of
 * entries, a name and a score each, best first; a new entry pushes the last one out.
 */
public class HallOfFame {
   private String storeName;
   private boolean higherFirst;
   private String[][] names;
   private int[][] scores;

   /**
    * Reads the tables back from the record store, or starts from empty entries when it holds none.
    */
   public HallOfFame( String storeName, String emptyName, int emptyScore, int tables, int entries, boolean higherFirst ) throws Exception {
      this.storeName = storeName;
      this.higherFirst = higherFirst;
      this.names = new String[tables][entries];
      this.scores = new int[tables][entries];

      // The store is created when missing, so a first run finds no record and starts from the
      // empty entries.
      RecordStore store = RecordStore.openRecordStore( storeName, true );
      try {
         DataInputStream input = null;
         if( store.getNumRecords() != 0 ) {
            // Record 1 must hold at least tables times entries name and score pairs, in the order
            // save writes them; a shorter record makes a read throw.
            input = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
         }

         for( int table = 0; table < tables; ++table ) {
            for( int i = 0; i < entries; ++i ) {
               this.names[table][i] = input != null ? input.readUTF() : emptyName;
               this.scores[table][i] = input != null ? input.readInt() : emptyScore;
            }
         }
      }
      finally {
         // Closed even when a read throws, so a failed load never leaves the store open.
         store.closeRecordStore();
      }
   }

   public int size() {
      // Every table has the same length, so table 0 gives it; at least one table is needed.
      return this.scores[0].length;
   }

   public String getName( int table, int i ) {
      return this.names[table][i];
   }

   public int getScore( int table, int i ) {
      return this.scores[table][i];
   }

   private boolean ranksBefore( int score, int other ) {
      // Strict either way: a tie never ranks before the other score.
      return this.higherFirst ? score > other : score < other;
   }

   /**
    * A score qualifies when it ranks before the last entry of the table; a tie does not.
    */
   public boolean qualifies( int table, int score ) {
      return this.ranksBefore( score, this.scores[table][this.size() - 1] );
   }

   /**
    * Inserts the entry at its rank and drops the last one. A score that does not qualify changes
    * nothing.
    */
   public void addEntry( int table, String name, int score ) {
      if( !this.qualifies( table, score ) ) {
         return;
      }

      int i = this.size() - 1;
      // Works up from the last slot, moving down each entry the score beats; the old last entry is
      // overwritten. A tie keeps the older entry first: adding 50 to 70, 50, 30 gives 70, 50, 50.
      for( ; i > 0 && this.ranksBefore( score, this.scores[table][i - 1] ); --i ) {
         this.names[table][i] = this.names[table][i - 1];
         this.scores[table][i] = this.scores[table][i - 1];
      }

      this.names[table][i] = name;
      this.scores[table][i] = score;
   }

   public void save() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream( bytes );
      for( int table = 0; table < this.scores.length; ++table ) {
         for( int i = 0; i < this.size(); ++i ) {
            output.writeUTF( this.names[table][i] );
            output.writeInt( this.scores[table][i] );
         }
      }

      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore( this.storeName, true );
      try {
         // In an empty store addRecord gives record id 1, the id the constructor reads.
         if( store.getNumRecords() != 0 ) {
            store.setRecord( 1, data, 0, data.length );
         }
         else {
            store.addRecord( data, 0, data.length );
         }
      }
      finally {
         store.closeRecordStore();
      }
   }
}
