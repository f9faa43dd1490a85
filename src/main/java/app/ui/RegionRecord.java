/*
 * Plain holder for seven values of one menu entry, all set by a single constructor. The fields
 * stay public and mutable, and none of them are checked.
 */
package app.ui;

public class RegionRecord
{
    public String menuSeq;
    public int groupIdx;
    public String groupName;
	public int iconResId;
    public String menuTitle;
    public String menuSubTitle;
    public String lockYn;

    public RegionRecord(String menuSeq, int groupIdx, String groupName, int iconResId, String menuTitle, String menuSubTitle, String lockYn)
    {
        this.menuSeq = menuSeq;
        this.groupIdx = groupIdx;
        this.groupName = groupName;
        this.iconResId = iconResId;
        this.menuTitle = menuTitle;
        this.menuSubTitle = menuSubTitle;
        this.lockYn = lockYn;
    }
	
}
