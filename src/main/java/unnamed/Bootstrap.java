package unnamed;

/**
 * Called by FF42D.initCanvas before the canvas is made or shown again, on every start and resume.
 * Nothing in the program gives it work to do, so it does none; it stays safe to call again.
 */
public final class Bootstrap {
    public static void run() {
    }
}
