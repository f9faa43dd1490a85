package app.zalnotra;

/**
 * Field holder for one recipient record; carNo is an int, goodCount a String.
 */
public class ZalnoTraItem {
    public String procSeq;
    public String custIdx;
    public String custName;
    public String custHand;
    public int carNo;
    public String goodCount;
}
