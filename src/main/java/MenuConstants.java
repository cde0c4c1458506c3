/**
 * Holds menu index constants worked out once from the length of Game.menuEntries, each set a fixed
 * gap after the one before.
 */
interface MenuConstants
{

	public static final int theHellMenuIndex = 805 + Game.menuEntries.length;

	public static final int songChallengeMenuIndex = theHellMenuIndex + 1;
	public static final int premiumUnlockMenuIndex = songChallengeMenuIndex + 4;
    public static final int songDownloadMenuIndex = premiumUnlockMenuIndex + 1;
    public static final int quickMultiMenuIndex = songDownloadMenuIndex + 4;

}
