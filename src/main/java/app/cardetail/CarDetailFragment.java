/*
 * Shows one car's details as four web tabs in a ViewPager: vehicle info, inspection, store
 * location and seller info. Each tab is a CarInfoWebFragment given the menu arguments, its Title
 * and the car's DemoNo. Two image buttons open full-screen web pages for the inspection record and
 * the street view, and page changes decide which button is visible. A static activity reference is
 * set in onCreateView and onResume and cleared on detach; the click handler and the nested
 * CarDetailShareTask both read it. CarDetailShareTask asks the share service for message text and
 * opens the SMS app with it.
 */
package app.cardetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebOnlyCommon;

import app.net2.ApiClient;
import app.ui.CarInfoWebFragment;
import app.ui.FragmentTabAdapter;
import app.ui.UiUtils;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CarDetailFragment extends Fragment {

    /**
     * Static so that handleClick and CarDetailShareTask can reach it. It holds the activity from
     * the most recent onCreateView or onResume until that fragment detaches.
     */
    public static AppCompatActivity activity;

    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Shown only on the inspection tab and the store location tab respectively; both are assigned
     * in onCreateView.
     */
    public ImageButton detailButton, streetButton;
    /**
     * Empty until onCreate replaces it; it must hold DemoNo and MenuColor by the time onCreateView
     * runs.
     */
    public Bundle arguments = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cs_cardetailfragment, container, false);
        activity = (AppCompatActivity) getActivity();

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager_CsCarDetail_Fragment);
        // With four tabs, a limit of 4 keeps every created page in memory, so switching tabs does
        // not destroy any web page.
        viewPager.setOffscreenPageLimit(4);
        FragmentManager fm = activity.getSupportFragmentManager();
        ArrayList<Fragment> fl = new ArrayList<>();

        // 매물정보 argument
        Bundle car = new Bundle();
        // Each tab bundle starts from the shared menu arguments and then sets Title and DemoNo;
        // the four bundles differ only in Title.
        UiUtils.copyMenuArgs(car, arguments);
        car.putString("Title", "차량정보");
        car.putString("DemoNo", arguments.getString("DemoNo"));
        Fragment tp1 = new CarInfoWebFragment();
        tp1.setArguments(car);

        // 성능점검기록 argument
        Bundle inspectionArgs = new Bundle();
        UiUtils.copyMenuArgs(inspectionArgs, arguments);
        inspectionArgs.putString("Title", "성능점검");
        inspectionArgs.putString("DemoNo", arguments.getString("DemoNo"));
        Fragment tp2 = new CarInfoWebFragment();
        tp2.setArguments(inspectionArgs);

        // 매장위치 argument
        Bundle locationArgs = new Bundle();
        UiUtils.copyMenuArgs(locationArgs, arguments);
        locationArgs.putString("Title", "매장위치");
        locationArgs.putString("DemoNo", arguments.getString("DemoNo"));
        Fragment tp3 = new CarInfoWebFragment();
        tp3.setArguments(locationArgs);

        // 판매자정보 argument
        Bundle sellerArgs = new Bundle();
        UiUtils.copyMenuArgs(sellerArgs, arguments);
        sellerArgs.putString("Title", "판매자정보");
        sellerArgs.putString("DemoNo", arguments.getString("DemoNo"));
        Fragment tp4 = new CarInfoWebFragment();
        tp4.setArguments(sellerArgs);


        // List order is tab order, and onPageSelected below relies on it: 0 is info, 1 inspection,
        // 2 location and 3 seller.
        fl.add(tp1);
        fl.add(tp2);
        fl.add(tp3);
        fl.add(tp4);

        FragmentTabAdapter adapter = new FragmentTabAdapter(fm, fl);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) v.findViewById(R.id.tabLayout_CsCarDetail);
        tabLayout.setupWithViewPager(viewPager);
        // MenuColor must be a string Color.parseColor accepts, such as #RRGGBB, or
        // IllegalArgumentException is thrown.
        tabLayout.setBackgroundColor(Color.parseColor(arguments.getString("MenuColor")));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The button fields are read when a page is selected, so they must already be
                // assigned; that happens below, before the view is returned. Example: moving to
                // tab 2 hides detailButton and shows streetButton.
                if(position == 0) {
                    // 매물정보
                    detailButton.setVisibility(View.GONE);
                    streetButton.setVisibility(View.GONE);
                } else if(position == 1) {
                    // 성능점검
                    detailButton.setVisibility(View.VISIBLE);
                    streetButton.setVisibility(View.GONE);

                } else if (position == 2) {
                    // 매장위치
                    detailButton.setVisibility(View.GONE);
                    streetButton.setVisibility(View.VISIBLE);

                } else if (position == 3) {
                    // 판매자 정보
                    detailButton.setVisibility(View.GONE);
                    streetButton.setVisibility(View.GONE);

                }
            }
        });

        detailButton = (ImageButton) v.findViewById(R.id.imagebutton_CarDetailFragment_DetailView);
        streetButton = (ImageButton) v.findViewById(R.id.imagebutton_CarDetailFragment_StreetView);

        // Both buttons share one listener, and it routes either of them to handleClick.
        detailButton.setOnClickListener(clickListener);
        streetButton.setOnClickListener(clickListener);

        return v;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == detailButton.getId()) {
                handleClick(CarDetailFragment.this, v);
            } else if (v.getId() == streetButton.getId()) {
                handleClick(CarDetailFragment.this, v);
            }
        }
    };

    /**
     * Builds an Intent for WebOnlyCommon from the menu arguments plus MenuTitle, Title and DemoNo.
     * It picks the inspection record page for detailButton and the street view page for
     * streetButton. The static activity is the Intent's context, while the start goes through the
     * fragment.
     */
    public static void handleClick(CarDetailFragment fragment, View v) {
        Bundle extra = new Bundle();
        UiUtils.copyMenuArgs(extra, fragment.arguments);

        if (v.getId() == fragment.detailButton.getId()) {
            extra.putString("MenuTitle", "성능점검기록부");
            extra.putString("Title", "성능점검기록부");
            extra.putString("DemoNo", fragment.arguments.getString("DemoNo"));
        } else if (v.getId() == fragment.streetButton.getId()) {
            extra.putString("MenuTitle", "거리뷰");
            extra.putString("Title", "거리뷰");
            extra.putString("DemoNo", fragment.arguments.getString("DemoNo"));
        }

        Intent intent = new Intent(activity, WebOnlyCommon.class);
        intent.putExtras(extra);
        fragment.startActivity(intent);
    }

    public void reset() {

    }

    /**
     * Raw AsyncTask: execute must be given three Strings in this order: car name, SNS image and
     * DemoNo. The value passed to onPostExecute is a String.
     */
    public static class CarDetailShareTask extends AsyncTask {

        /**
         * Recipient number placed after sms: in the SENDTO URI.
         */
        public String phone;

        public CarDetailShareTask(String phone) {
            this.phone = phone;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            String result = "";
            String[] values = (String[]) params;

            // Query for the share service: fixed ShareGbn, Title and SendGbn values plus the three
            // caller strings.
            ArrayList<NameValuePair> queryItems = new ArrayList<>();
            queryItems.add(new BasicNameValuePair("ShareGbn", "Demo"));
            queryItems.add(new BasicNameValuePair("Title", "엠카맨상담신청"));
            queryItems.add(new BasicNameValuePair("CarName", values[0]));
            queryItems.add(new BasicNameValuePair("SNSImage", values[1]));
            queryItems.add(new BasicNameValuePair("DemoNo", values[2]));
            queryItems.add(new BasicNameValuePair("SendGbn", "SMS"));

            // Reads the static activity once into a local, so a concurrent onDetach cannot change
            // it between the null check and its use. With no activity, the empty result means no
            // SMS is opened.
            AppCompatActivity current = activity;
            if (current == null) {
                return result;
            }
            URI u = ApiClient.buildUri(current, "v5/share/share_json.asp", queryItems);
            JSONObject jobj = ApiClient.fetchJsonObject(u);

            // Takes the trimmed result field of the first entry; an empty array, a missing field
            // or any parse error leaves result empty.
            try {
                JSONArray jarr = ApiClient.extractRssArray(jobj);
                if (jarr != null && jarr.length() != 0) {
                    JSONObject fcjson = jarr.getJSONObject(0);
                    result = fcjson.getString("result").trim();
                }
            } catch (Exception e) {

            }

            return result;
        }

        @Override
        public void onPostExecute(Object o) {
            String msg = (String) o;

            AppCompatActivity current = activity;
            // matches("") is true only for an empty string. An SMS composer opens only when the
            // service returned text and the activity is still present and not finishing.
            if (!msg.matches("") && current != null && !current.isFinishing()) {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                // Example: phone 1234 gives the URI sms:1234, and the returned text fills the
                // message body through the sms_body extra.
                i.setData(Uri.parse("sms:" + phone));
                i.putExtra("sms_body",msg);
                current.startActivity(i);
            }

            super.onPostExecute(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the static reference only if it still points at this fragment's activity, so a
        // newer fragment's value survives.
        if (activity == getActivity()) {
            activity = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the static reference again, since another instance or onDetach may have changed it
        // since onCreateView.
        activity = (AppCompatActivity) getActivity();
    }

}
