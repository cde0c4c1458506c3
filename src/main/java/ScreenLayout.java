/**
 * Holds layout offsets worked out once from the Settings screen size; e.g. a 240x320 screen gives
 * a halfWidth of 120 and a topOffset of 65.
 */
interface ScreenLayout
{

    public static final int leftOffset = Settings.screenWidth() + 40;

    public static final int negHalfWidth = -(Settings.screenWidth() >> 1);
    public static final int halfWidth = Settings.screenWidth() >> 1;

    public static final int topOffset = (Settings.screenHeight() >> 1) - 95;
    public static final int middleOffset = (Settings.screenHeight() >> 1) - 65;
    public static final int bottomOffset = (Settings.screenHeight() >> 1) + 40;

}
