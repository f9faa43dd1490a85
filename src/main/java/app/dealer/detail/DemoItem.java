/*
 * Plain holder for one demo grid row; every field is a string.
 */
package app.dealer.detail;

public class DemoItem {
    public String imageUrl;
    public String demoNo;
    public String car1Name;
    public String car2Name;
    public String price;
}
