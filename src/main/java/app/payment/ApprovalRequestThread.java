/*
 * Builds the card approval form from the fragment's argument bundle and submits it through the
 * fragment's ApiClient, with the reply handled by cardCallback. The only start shown is in
 * signCallback, after the signature upload answers "0", so SignFileName in args already names the
 * uploaded image.
 */
package app.payment;

import android.os.Bundle;

import okhttp3.FormBody;

public class ApprovalRequestThread extends Thread {

    public ApprovalRequestThread(PaymentSignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Bundle args = fragment.args;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("ENC", "IPhoneExampleCo");
        // MobileNo and MobileIdx are put into args by onCreateView from PrefsStore and must be
        // non-null here because they are trimmed.
        builder.add("MobileNo", args.getString("MobileNo").trim());
        builder.add("MobileIdx", args.getString("MobileIdx").trim());
        builder.add("SaupNo", "0000000000");
        builder.add("MerchServerId", "");
        builder.add("MembOrederSeq", args.getString("MobileNo"));
        builder.add("CustId", args.getString("MobileIdx"));
        builder.add("CustNm", args.getString("MobileNo"));
        builder.add("CustEmail", "");
        builder.add("GoodNm", "엠카맨사고이력조회포인트");
        builder.add("Amount", String.valueOf(args.getInt("Amount")));
        builder.add("Unit", "00");
        builder.add("CardCate", "3");
        builder.add("MuizaFlag", "00");
        builder.add("Cardnum", args.getString("CardNo"));
        // Year and month are joined with no separator or padding, e.g. "27" and "05" give "2705".
        builder.add("ExpDate", args.getString("CardYear") + args.getString("CardMonth"));
        builder.add("HalbuInfo", args.getString("Monthly"));
        builder.add("Pw", args.getString("Password"));
        builder.add("AuthVal", args.getString("JuminNo"));
        builder.add("EtcCardCate","3");
        builder.add("SignFileName", args.getString("SignFileName"));
        FormBody params = builder.build();
        fragment.serverApi.sendRequest(fragment.activity, "/V5/privira_Approval/NPI_AR.aspx", params, fragment.cardCallback);
    }
    
    public final PaymentSignFragment fragment;
}
