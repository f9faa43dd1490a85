/*
 * Holds one dealer result's display text, image URL and identifiers as strings.
 */
package app.dealer.detail;

public class DealerItem {
    public String supporterYn;
    public String mobileIdx;
    public String line1;
    public String line2;
    public String line3;
    public String imageUrl;
}
