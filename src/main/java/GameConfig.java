/**
 * Static settings and state shared across classes: a 128 by 149 screen, the frame delay, the
 * current and saved game state, stage, cursor and sub-state.
 */
public final class GameConfig
{
    public static int screenHeight = 149;
    public static int screenWidth = 128;
    public static int frameDelay;
    public static boolean running = true;
    public static byte stageNumber = 0;
    public static byte lastState;
    public static byte gameState = 0;

    public static byte mode = 0;

    public static byte reserved1 = 0;

    public static byte reserved2 = 0;
    public static byte cursor;

    public static byte subState = 0;
}
