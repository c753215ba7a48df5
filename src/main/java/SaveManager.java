/**
 * Static methods named for save operations; every body is empty, so calls do nothing.
 */
public class SaveManager {
    public static void reset() { }

    public static void load() { }

    public static void clear() { }

    public static void setPaused(boolean value) { }

    public static void pulse(int level, int hives) { }

    public static void stop() { }
}
