/*
 * Code and display name for spinner entries, plus goods price.
 */
package app.payment;

public class CodeItem {
    public String code;
    public String name;
    // PaymentMainFragment 금액
    public int price;
}
