package app.payment;

import android.os.Bundle;

import okhttp3.FormBody;

/**
 * Builds the approval form from args and sends it. It must follow a successful signature upload
 * because SignFileName names that uploaded file.
 */
public class ApprovalRequestThread extends Thread {

    public ApprovalRequestThread(PaymentSignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Bundle args = fragment.args;
        x.a_2 builder = new x.a_2();
        builder.a("ENC", "IPhoneExampleCo");
        // A missing MobileNo or MobileIdx throws here, since trim is called directly.
        builder.a("MobileNo", args.getString("MobileNo").trim());
        builder.a("MobileIdx", args.getString("MobileIdx").trim());
        builder.a("SaupNo", "0000000000");
        builder.a("MerchServerId", "");
        builder.a("MembOrederSeq", args.getString("MobileNo"));
        builder.a("CustId", args.getString("MobileIdx"));
        builder.a("CustNm", args.getString("MobileNo"));
        builder.a("CustEmail", "");
        builder.a("GoodNm", "엠카맨사고이력조회포인트");
        // Sent as a plain integer string without the grouping used on screen.
        builder.a("Amount", String.valueOf(args.getInt("Amount")));
        builder.a("Unit", "00");
        builder.a("CardCate", "3");
        builder.a("MuizaFlag", "00");
        builder.a("Cardnum", args.getString("CardNo"));
        // Year and month are joined in that order with no separator.
        builder.a("ExpDate", args.getString("CardYear") + args.getString("CardMonth"));
        builder.a("HalbuInfo", args.getString("Monthly"));
        builder.a("Pw", args.getString("Password"));
        builder.a("AuthVal", args.getString("JuminNo"));
        builder.a("EtcCardCate","3");
        builder.a("SignFileName", args.getString("SignFileName"));
        FormBody params = builder.b();
        // The response goes to cardCallback, which also dismisses the progress dialog.
        fragment.serverApi.sendRequest(fragment.activity, "/V5/privira_Approval/NPI_AR.aspx", params, fragment.cardCallback);
    }
    
    public final PaymentSignFragment fragment;
}
