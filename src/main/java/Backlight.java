/*
 * Canvas base class that runs the frame clock, pause handling and a list-based command menu for
 * game screens. Each call to update() measures the elapsed time, smooths it over five frames and
 * passes it to update(int, int), which subclasses override along with render and the key hooks.
 * Except for cmdStart, commands are not placed on the canvas: addCommand keeps them in a Vector
 * sorted by priority, and showMenu copies their labels into a List. Choosing an entry forwards the
 * matching command to the listener set through setCommandListener. Settings persist as record 1 of
 * the "AppData" record store, and the pause and restart flags are acted on inside update().
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class Backlight extends Canvas implements CommandListener {
    /**
     * Starts as true, so update() does no game work until reset or onResume.
     */
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean started = false;

    /**
     * A ring of running sums. Each slot accumulates frame times from the moment it was last read
     * and zeroed.
     */
    private int[] frameTimes = new int[5];
    private int averageFrame = 20;
    private int frameIndex;
    private int defaultFrame = 20;
    private int maxFrameStep = 500;
    private int totalTime;

    static Command CMD_NEW_GAME;
    static Command cmdResume;
    static Command cmdHelp;
    static Command cmdExit;
    static Command CMD_BACK;
    static Command CMD_ABOUT;
    static Command cmdSoundOn;
    static Command cmdSoundOff;
    static Command CMD_SCORES;
    static Command cmdPlay;
    static Command cmdStart;

    // Saved settings; index 1 holds the sound setting (1 = on)
    static byte[] saveData = {1, 1, 1};

    /**
     * The sound setting that the command list currently shows. updateCommands compares it with
     * saveData[1] to decide whether to swap the labels.
     */
    byte soundMode;
    static boolean continueEnabled = false;

    private List menuList;

    private Vector commands;
    private Command cmdListBack;
    private Command cmdInfo;
    private CommandListener listener;

    /**
     * Set from callbacks and consumed in update(), which pauses and opens the menu there.
     */
    static boolean pauseRequested = false;
    static boolean restartRequested = false;

    public void setMidlet(GameMIDlet parent) {
        midlet = parent;
    }

    /**
     * Must run before the menu or commands are used, because menuList and the commands Vector are
     * created here. owner must be a GameMIDlet.
     */
    public void initialize(Object owner)
            throws Exception {
        setMidlet((GameMIDlet) owner);
        cmdListBack = new Command(midlet.getString(5), Command.BACK, 2);
        menuList = new List("Breakout Bears", List.IMPLICIT);
        menuList.addCommand(cmdListBack);
        cmdInfo = new Command(midlet.getString(19), Command.OK, 2);
        menuList.addCommand(cmdInfo);
        menuList.setCommandListener(this);

        commands = new Vector();

        // Settings load and shared commands are created only once, on the first initialize call.
        if (CMD_NEW_GAME == null) {
            RecordStore store = null;
            try {
                // Opening with true creates the store if it is missing. An empty store gets the
                // defaults as its first record, which is record 1. Otherwise record 1 replaces
                // saveData. On any exception the defaults stay in use.
                store = RecordStore.openRecordStore("AppData", true);

                if (store.getNumRecords() == 0) {
                    store.addRecord(saveData, 0, saveData.length);
                } else {
                    saveData = store.getRecord(1);
                }

                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            SoundPlayer.setSoundEnabled(saveData[1] == 1);
            soundMode = saveData[1];

            cmdPlay = new Command(midlet.getString(4), Command.OK, 1);
            CMD_BACK = new Command(midlet.getString(5), Command.BACK, 2);
            cmdResume = new Command(midlet.getString(0), Command.SCREEN, 1);
            CMD_NEW_GAME = new Command(midlet.getString(10), Command.SCREEN, 2);
            CMD_SCORES = new Command(midlet.getString(2), Command.SCREEN, 5);
            cmdHelp = new Command(midlet.getString(1), Command.SCREEN, 6);
            cmdSoundOn = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
            cmdSoundOff = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
            CMD_ABOUT = new Command(midlet.getString(11), Command.SCREEN, 7);
            cmdExit = new Command(midlet.getString(3), Command.EXIT, 8);
            cmdStart = new Command(midlet.getString(18), Command.SCREEN, 1);
        }

        // super.addCommand puts cmdStart on the Canvas itself, so it reaches commandAction
        // directly. The overridden addCommand below only files the other commands into the Vector.
        super.addCommand(cmdStart);
        this.addCommand(CMD_NEW_GAME);
        this.addCommand(cmdHelp);
        this.addCommand(CMD_SCORES);
        if (saveData[1] == 1) {
            this.addCommand(cmdSoundOn);
        } else {
            this.addCommand(cmdSoundOff);
        }

        soundMode = saveData[1];
        if (CMD_ABOUT != null) {
            this.addCommand(CMD_ABOUT);
        }

        this.addCommand(cmdExit);
    }

    public void render(Graphics g) { }

    public void handleKeyPressed(int code, int key) { }

    public void handleKeyReleased(int code, int key) { }

    public void onRepeat(int code, int key) { }

    /**
     * Starts the game clock. lastTime is set here so that the first measured frame does not span
     * the time before the start.
     */
    public void reset() {
        updateCommands();

        started = true;
        paused = false;

        resetFrameTimes();

        lastTime = System.currentTimeMillis();
    }

    private void resetFrameTimes() {
        totalTime = 0;
        frameIndex = 0;

        // From zero, slot i gains (5 - i) × defaultFrame: 100 in slot 0 down to 20 in slot 4.
        // The first averages therefore start near defaultFrame, after a restart too.
        frameTimes = new int[frameTimes.length];
        for (int i = frameTimes.length - 1; i >= 0; i--) {
            for (int ii = i; ii >= 0; ii--) {
                frameTimes[ii] += defaultFrame;
            }
        }

        averageFrame = defaultFrame;
    }

    /**
     * Every slot gets the capped value, and the slot at frameIndex, which has summed the last five
     * frames, is divided by 5, read, then zeroed. After a reset the slots are 100, 80, 60, 40, 20.
     * A 30 ms frame makes slot 0 130, giving an average of 26. The next 30 ms frame makes slot 1
     * 140, giving 28.
     */
    private void recordFrameTime(int value) {
        // Caps one frame at 500 so a stall is not fed to update as a huge step.
        if (value > maxFrameStep) {
            value = maxFrameStep;
        }

        // Sum of the capped frame times since the last reset. It is passed to update(int, int) as
        // time.
        totalTime += value;

        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += value;
        }

        int avg = frameTimes[frameIndex] / frameTimes.length;
        frameTimes[frameIndex] = 0;
        frameIndex = ++frameIndex % frameTimes.length;

        averageFrame = avg;
    }

    public void onPause() {
        if (!paused) {
            paused = true;
        }
    }

    /**
     * lastTime is refreshed so that the paused interval is not measured as a frame.
     */
    public void onResume() {
        paused = false;
        started = true;

        updateCommands();

        lastTime = System.currentTimeMillis();
    }

    public void releaseResources() {
        started = false;
        paused = false;
    }

    public void onUpdate() { }

    /**
     * Opens the store without creating it, so if "AppData" does not exist the save fails and only
     * a stack trace is printed.
     */
    public void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("AppData", false);

            store.setRecord(1, saveData, 0, saveData.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void update(int tick, int time) { }

    public boolean isPaused() {
        return paused;
    }

    public boolean canPause() {
        return true;
    }

    /**
     * Before the screen is started, it fills the screen black on colour displays and white on
     * others.
     */
    public void paint(Graphics g) {
        if (started) {
            render(g);
        } else {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }

            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Key events are forwarded together with their game action, which is 0 when the key maps to
     * none.
     */
    protected void keyPressed(int code) {
        handleKeyPressed(code, getGameAction(code));
    }

    protected void keyReleased(int code) {
        handleKeyReleased(code, getGameAction(code));
    }

    protected void keyRepeated(int code) {
        onRepeat(code, getGameAction(code));
    }

    /**
     * Only sets the flag. update() does the actual pause and shows the menu.
     */
    public void hideNotify() {
        if (started && !isPaused()) {
            pauseRequested = true;
        }
    }

    public void showNotify() {
        if (started && isPaused()) {
            onResume();
        }
    }
    private long lastTime;

    /**
     * Runs one loop pass. While paused, it sleeps 10 ms instead of updating. Every pass then waits
     * 10 ms, so the frame clock measures real time passing.
     */
    public void update() {
        try {
            if (!isPaused()) {
                long now = System.currentTimeMillis();


                // Large gaps are capped at 500 ms inside recordFrameTime.
                recordFrameTime((int) (now - lastTime));

                lastTime = now;

                // update(int, int) gets the averaged frame time, not the raw one.
                this.update(averageFrame, totalTime);

                // Repaints only while this canvas is on screen, so a menu List that is being shown
                // stays in front.
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }
            } else {
                Thread.sleep(10);
            }

            Thread.sleep(10);

            // A restart request only pauses here and clears its own flag. Because cmdStart also
            // sets pauseRequested, the menu follows.
            if (restartRequested) {
                if (!isPaused()) {
                    onPause();
                }
                restartRequested = false;
            }

            if (pauseRequested) {
                if (!isPaused()) {
                    onPause();
                }

                showMenu();

                pauseRequested = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sound commands are swapped in place, so the entry keeps its position in the list.
     */
    void updateCommands() {
        if (soundMode != saveData[1]) {
            if (soundMode == 1) {
                replaceCommand(cmdSoundOn, cmdSoundOff);
            } else {
                replaceCommand(cmdSoundOff, cmdSoundOn);
            }
            soundMode = saveData[1];
        }

        // cmdResume is listed only while continueEnabled is true.
        if (!continueEnabled) {
            removeCommand(cmdResume);
        }

        if (continueEnabled) {
            addCommand(cmdResume);
        }
    }

    public static void setEnabled(boolean value) {
        continueEnabled = value;
    }

    /**
     * Inserts before the first command whose priority number is higher, so equal priorities keep
     * the order they were added in, and duplicates are ignored. From initialize the order is New
     * Game (2), Sound (3), Scores (5), Help (6), About (7), Exit (8). Resume (1) goes first.
     */
    public void addCommand(Command cmd) {
        if (!commands.contains(cmd)) {
            int index = -1;
            for (int i = 0; i < commands.size(); i++) {
                if (((Command) commands.elementAt(i)).getPriority() > cmd.getPriority()) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                commands.addElement(cmd);
            } else {
                commands.insertElementAt(cmd, index);
            }
        }
    }

    /**
     * The List entry is updated only while the menu is populated. showMenu fills the list and Back
     * empties it.
     */
    public void replaceCommand(Command oldCommand, Command newCommand) {
        int index = -1;
        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) == oldCommand) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            commands.setElementAt(newCommand, index);
            if (menuList.size() > 0) {
                menuList.set(index, newCommand.getLabel(), null);
            }
        }
    }

    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }

    public void setCommandListener(CommandListener value) {
        super.setCommandListener(value);
        listener = value;
    }

    /**
     * Rebuilds the list from the Vector so that list index i is command i, which commandAction
     * relies on. It returns early if the list is already showing.
     */
    synchronized public void showMenu() {
        if (Display.getDisplay(midlet).getCurrent() == menuList) {
            return;
        }

        updateCommands();

        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }

        for (int i = 0; i < commands.size(); i++) {
            menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
        }

        Display.getDisplay(midlet).setCurrent(menuList);
    }

    public void onShowMenu() { }

    /**
     * Back returns to the canvas and empties the list. Select or cmdInfo passes the command at the
     * selected index to the stored listener, with this canvas as the displayable.
     */
    public void commandAction(Command cmd, Displayable scr) {
        if (cmdStart == cmd) {
            restartRequested = true;
            pauseRequested = true;
        }

        if (scr == menuList && cmd == List.SELECT_COMMAND
                || cmd == cmdListBack || cmd == cmdInfo) {
            if (cmd == cmdListBack) {
                onShowMenu();

                Display.getDisplay(midlet).setCurrent(this);

                while (menuList.size() > 0) {
                    menuList.delete(0);
                }

                return;
            }

            listener.commandAction(((Command) commands.elementAt(menuList.getSelectedIndex())), this);
        }
    }
}
