package app.zalnotra;

/**
 * Field holder for one gift shop item; expDay is an int, imageUrl a String.
 */
public class ZalnoTraItem {
    public String itemCode;
    public String catName;
    public String itemName;
    public String itemPrice;
    public int expDay;
    public String imageUrl;
}
