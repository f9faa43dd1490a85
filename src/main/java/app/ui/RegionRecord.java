package app.ui;

/**
 * Plain value holder. The constructor copies every argument as given, with no validation or null
 * checks.
 */
public class RegionRecord
{
    public String title;
    public int rank;
    public String code;
	public int level;
    public String region;
    public String district;
    public String note;

    public RegionRecord(String title, int rank, String code, int level, String region, String district, String note)
    {
        this.title = title;
        this.rank = rank;
        this.code = code;
        this.level = level;
        this.region = region;
        this.district = district;
        this.note = note;
    }
	
}
