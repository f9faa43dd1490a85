package app.cardetail;

/**
 * One car row of a search result (isp_CarSearchResult_Q), shown by CarListAdapter in
 * CarListFragment and EmpCarListFragment.
 */
public class CarItem {
    /** demono: the car's key, passed on as DemoNo. */
    public String demoNo;
    /** car1: the car's title line. */
    public String car1;
    /** car2: the car's info line. */
    public String car2;
    /** car3, or carprice when car3 is empty. */
    public String carPrice;
    /** carimg: photo URL, "" when there is none. */
    public String carImage;
    /** emphand: the seller's phone. */
    public String empPhone;
    public String zzimYn;
    public String memoYn;
    public String memo;
    public String telYn;
    public String smsYn;
    /** carno: the registration number. */
    public String carNo;
    /** carname: the model name. */
    public String carName;
    /** kbseq: above 0 for a KB-certified (안심) car. */
    public int kbSeq;
}
