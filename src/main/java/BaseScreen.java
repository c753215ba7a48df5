/**
 * Adds empty hooks and, when hidden while running and unpaused, opens the command menu at once.
 */
public class BaseScreen extends Backlight {
    public void onSelect(int option) { }

    public String formatNumber(int value) { return value + ""; }

    public boolean isEnabled() { return true; }

    public void hideNotify() {
        boolean wasRunning = started && !isPaused();

        super.hideNotify();

        if (wasRunning) {
            showMenu();
        }
    }
}
