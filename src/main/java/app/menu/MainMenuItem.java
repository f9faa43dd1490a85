/*
 * Plain data holder for one main-tab menu row, read back through the getters below.
 */
package app.menu;

/**
 * One row of a main-tab menu list; the getters are what MainMenuAdapter shows.
 */
public class MainMenuItem {
    public int index;
    /**
     * Each string starts empty, so a field that is never assigned reads as an empty string instead
     * of null.
     */
    public String menuSeq = "";
    public String title = "";
    public String iconName = "";
    public String colorName = "";
    public String colorText = "";
    public String subColor = "";
    public String line3 = "";
    public String etcImageUrl = "";
    public String etcUrl = "";
    public String lockYn = "";
    public String colorYn = "";

    public String getTitle() { return title; }
    public String getLine3() { return line3; }
    public String getIconName() { return iconName; }
    /**
     * The icon URL comes from etcImageUrl, not from iconName, which getIconName returns
     * separately.
     */
    public String getIconUrl() { return etcImageUrl; }
    public String getMainColor() { return colorName; }
    public String getColorText() { return colorText; }
    public String getLockYn() { return lockYn; }
    public String getColorYn() { return colorYn; }
}
