/*
 * Routes menu commands to a GameScreen owner, cuts a tile strip into frames, and holds a table of
 * public numeric constants. setOwner must be called before commandAction runs, because
 * commandAction reads the menu list and commands from the owner. loadTiles reads "/tiles.png" and
 * passes it to splitImages, which builds each frame in its own image.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MenuCommandListener implements CommandListener {
   
   public static final short CONST_1 = 0;
   public static final short CONST_2 = 29;
   public static final short CONST_3 = 20;
   public static final short CONST_4 = 20;
   public static final short CONST_5 = 1;
   public static final int CONST_6 = 30000;
   public static final short CONST_7 = 6;
   public static final short CONST_8 = 17;
   
   public static final short CONST_9 = 13;
   public static final short CONST_10 = 11;
   public static final short CONST_11 = 14;
   public static final short CONST_12 = 4;
   public static final short CONST_13 = 4;
   public static final short CONST_14 = 11;
   public static final short CONST_15 = 13;
   public static final short CONST_16 = 13;
   public static final short CONST_17 = 134;
   public static final short CONST_18 = 4;
   public static final short CONST_19 = 4;

   public static final short CONST_20 = 15;
   public static final short CONST_21 = 13;
   
   public static final short CONST_22 = 9;
   public static final short CONST_23 = 20;
   public static final short CONST_24 = 16;
   
   public static final short CONST_25 = -2;
   public static final short CONST_26 = 0;
   public static final short CONST_27 = 15;
   public static final short CONST_28 = 25;
   public static final short CONST_29 = 1;
   public static final short CONST_30 = -16;
   public static final short CONST_31 = 15;
   public static final short CONST_32 = 16;
   
   public static final short CONST_33 = 29;
   public static final short CONST_34 = 32;
   public static final short CONST_35 = 17;
   public static final short CONST_36 = 23;
   public static final short CONST_37 = 24;
   public static final short CONST_38 = 31;
   
   public static final short CONST_39 = 1;
   public static final short CONST_40 = -4;
   public static final short CONST_41 = -6;
   public static final short CONST_42 = -21;
   public static final short CONST_43 = 0;
   public static final short CONST_44 = -15;
   public static final short CONST_45 = -3;
   public static final short CONST_46 = -24;
   public static final short CONST_47 = 59;
   public static final short CONST_48 = 1;
   public static final short CONST_49 = -4;
   public static final short CONST_50 = 15;
   public static final short CONST_51 = 16;
   public static final short CONST_52 = 8;
   
   public static final short CONST_53 = 29;
   public static final short CONST_54 = 1;
   public static final short CONST_55 = -5;
   public static final short CONST_56 = 15;
   public static final short CONST_57 = 17;
   public static final short CONST_58 = 65;
   public static final short CONST_59 = 3;
   public static final short CONST_60 = -13;
   public static final short CONST_61 = 11;
   public static final short CONST_62 = 18;
   
   public static final short CONST_63 = 162;
   public static final short CONST_64 = 95;
   public static final short CONST_65 = 7;
   public static final short CONST_66 = 80;
   public static final short CONST_67 = 11;
   public static final short CONST_68 = 39;
   public static final short CONST_69 = 40;
   public static final short CONST_70 = 12;
   public static final short CONST_71 = 7;
   public static final short CONST_72 = 12;
   public static final short CONST_73 = 12;
   public static final short CONST_74 = 162;
   public static final short CONST_75 = 130;
   public static final short CONST_76 = 7;
   public static final short CONST_77 = 48;
   public static final short CONST_78 = 0;
   public static final short CONST_79 = -11;
   public static final short CONST_80 = 17;
   public static final short CONST_81 = 21;
   public static final short CONST_82 = 25;
   public static final short CONST_83 = 25;
   public static final short CONST_84 = 9;
   public static final short CONST_85 = 9;
   public static final short CONST_86 = 5;
   public static final short CONST_87 = 2;
   public static final short CONST_88 = 10;
   public static final short CONST_89 = -3;
   public static final short CONST_90 = 13;
   public static final short CONST_91 = 0;
   public static final short CONST_92 = 0;
   public static final short CONST_93 = 0;
   public static final short CONST_94 = 9;
   public static final short CONST_95 = 7;
   public static final short CONST_96 = 100;
   public static final short CONST_97 = 120;
   public static final short CONST_98 = 25;

   public static final short CONST_99 = 25;
   public static final short CONST_100 = 25;
   public static final short CONST_101 = -4;
   public static final short CONST_102 = -16;
   public static final short CONST_103 = -4;
   public static final short CONST_104 = -13;
   public static final short CONST_105 = -4;
   public static final short CONST_106 = -6;
   public static final short CONST_107 = -4;
   public static final short CONST_108 = -10;
   public static final short CONST_109 = 50;
   public static final short CONST_110 = 15;
   public static final short CONST_111 = 15;
   public static final short CONST_112 = 1;
   public static final short CONST_113 = -11;
   public static final short CONST_114 = 1;
   public static final short CONST_115 = -8;
   public static final short CONST_116 = 1;
   public static final short CONST_117 = -3;
   public static final short CONST_118 = 16;
   public static final short CONST_119 = 80;
   public static final short CONST_120 = 13;
   public static final short CONST_121 = 28;
   
   public static final short CONST_122 = 4;
   public static final short CONST_123 = 2;
   
   public static final short CONST_124 = 70;
   public static final short CONST_125 = 35;
   public static final short CONST_126 = 35;
   public static final short CONST_127 = 35;
   
   /**
    * Stays null until setOwner is called, and commandAction dereferences it on every call.
    */
   private GameScreen owner;
    
   public void setOwner(GameScreen owner) {
	   this.owner = owner;
   }
   
   /**
    * Returns 36 frames, each 17 by 13 pixels, starting from position 0 in the source.
    * Image.createImage throws if the resource can't be read, and the exception reaches the caller.
    * The screen argument is not read.
    */
   public Image[] loadTiles(GameScreen screen) throws Exception {
	      Image tileImage = Image.createImage("/tiles.png");
	      return splitImages(tileImage, 0, 36, 17, 13);
   }

   // Cuts frames out of a strip by drawing the source shifted so each frame lands at the origin.
   public Image[] splitImages(Image source, int startPos, int count, int frameWidth, int frameHeight) {
      // MIDP creates mutable images filled with white, so transparent source pixels show as white
      // in each frame.
      Image[] parts = new Image[count];
      for (int i = 0; i < count; i++) {
         parts[i] = Image.createImage(frameWidth, frameHeight);
         // startPos is zero or negative after the first frame, and Java's % and / truncate toward
         // zero, so col and row come out zero or negative. Drawing the source at that negative
         // offset puts the wanted frame at the frame's origin.
         int col = startPos % source.getWidth();
         // row only changes once startPos reaches a whole source width. With a 68-pixel-wide
         // source and 17-pixel frames, frame 4 has startPos -68, which gives col 0 and row -13, so
         // it draws from the second row of tiles. Frames stay aligned to the tile grid only when
         // the source width is a multiple of frameWidth.
         int row = startPos / source.getWidth() * frameHeight;
         parts[i].getGraphics().drawImage(source, col, row, Graphics.TOP | Graphics.LEFT);
         // Moving one frame width left steps through the strip. Frame 1 has startPos -17, so the
         // source is drawn at x = -17 and its pixels 17 to 33 land in the frame.
         startPos -= frameWidth;
      }
      return parts;
   }

   public void commandAction(Command command, Displayable displayable) {
      // Three cases reach the body: the owner's list sends SELECT_COMMAND, the start command
      // arrives, or the exit command arrives. The start and exit commands match from any
      // displayable, while the select command matches only from the owner's list. Any other
      // command is ignored.
      if ((displayable == owner.getMenuList() && command == List.SELECT_COMMAND) || command == owner.getStartCommand() || command == owner.getExitCommand()) {
         // Every matching command except the start command starts a level at the list's selected
         // index. The start command marks the game over instead.
         if (command != owner.getStartCommand()) {
            owner.startLevel(owner.getMenuList().getSelectedIndex());
         } else {
            owner.markGameOver();
         }
      }
   }

}
