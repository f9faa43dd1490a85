package app.menu;

/**
 * One row of the drawer menu as the server sends it. A group header has an empty menuSeq; each
 * item keeps headerIdx, the slot of its group's header in UiUtils.menus.
 */
public class DrawerMenuItem {
    public int iconResId;
    public String groupName;
    public String menuSeq;
    public String menuTitle;
    public String menuSubTitle;
    public String menuColor;
    public String menuColorText;
    public String menuSubColor;
    public String etcUrl;
    public String outUrl;
    public String lockYn;
    public String lockUrl;
    public String naviYn;
    public int headerIdx;

    public DrawerMenuItem(int iconResId, String groupName, String menuSeq, String menuTitle, String menuSubTitle,
                     String menuColor, String menuColorText, String menuSubColor, String etcUrl, String outUrl,
                     String lockYn, String lockUrl, String naviYn, int headerIdx) {
        this.iconResId = iconResId;
        this.groupName = groupName;
        this.menuSeq = menuSeq;
        this.menuTitle = menuTitle;
        this.menuSubTitle = menuSubTitle;
        this.menuColor = menuColor;
        this.menuColorText = menuColorText;
        this.menuSubColor = menuSubColor;
        this.etcUrl = etcUrl;
        this.outUrl = outUrl;
        this.lockYn = lockYn;
        this.lockUrl = lockUrl;
        this.naviYn = naviYn;
        this.headerIdx = headerIdx;
    }
}
