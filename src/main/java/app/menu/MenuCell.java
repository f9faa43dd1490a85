package app.menu;

/**
 * One cell of the main menu grid (tab 1), as the server row gives it; orderSeq places it.
 */
public class MenuCell {
    public String menuSeq = "";
    public int orderSeq;
    public String menuTitle = "";
    public String menuSubTitle = "";
    public String menuIcon = "";
    public String menuColor = "";
    public String menuColorText = "";
    public String menuSubColor = "";
    public String menuLine1 = "";
    public String menuLine2 = "";
    public String menuLine3 = "";
    public String etcImageUrl = "";
    public String etcUrl = "";
    public String lockYn = "";
    public String colorYn = "";
}
