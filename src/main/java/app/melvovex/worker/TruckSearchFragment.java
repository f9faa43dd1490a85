/*
 * Drives a truck-search screen made of four parts: a horizontal pager of maker-category pages
 * whose page count is fetched on a background thread, picker buttons that open list activities and
 * store what they return, three range sliders for price, year and mileage, and a search action
 * that hands every filter to CarList. All filter state lives in the one searchParams bundle, which
 * onCreate takes from the fragment arguments and fills with empty codes. Because of that, every
 * later getString check sees a string rather than null. onCreateView assigns makerPager and
 * makerIndicatorLayout before it starts the count thread, because the handler's success branch
 * uses both views. Picking a maker page resets all filters and shows the chosen top category in
 * the title bar.
 */
package app.melvovex.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.net2.ApiClient;
import app.ui.MakerFragment;
import app.ui.PrefsStore;
import app.ui.RangeSeekBar;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;
import app.json.ViewUtils;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.carsearch.CarList;
import com.syvanor.mcarman.common.SectionList;
import com.syvanor.mcarman.common.SingleList;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be given an arguments bundle that holds MenuColor and MenuColorText, because
 * onCreate and onCreateView read them without any fallback.
 */
public class TruckSearchFragment  extends Fragment
{
	/**
	 * Static so that the static handler and the static loadMakerPageCount can reach a context for
	 * toasts and URIs. It is set in onCreateView, so it holds the activity of whichever instance
	 * ran onCreateView last.
	 */
	public static androidx.appcompat.app.AppCompatActivity activity;
	public PrefsStore deviceInfo = null;
	/**
	 * Holds only the device UUID read through PrefsStore in onCreateView.
	 */
	public Bundle deviceArgs = new Bundle();
	/**
	 * onCreate replaces this with the arguments bundle. From then on it is the single store of
	 * filter codes, names, raw slider positions and computed bounds, and search passes it to
	 * CarList.
	 */
	public Bundle searchParams = new Bundle();
	
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds the
	 * fragment, so a result posted from the loader thread is handled on that thread.
	 */
	public final MakerPageHandler handler = new MakerPageHandler(this);
	/**
	 * A static nested class that holds only a weak reference, so a pending message does not keep a
	 * destroyed fragment alive. A message that arrives after the fragment is gone is dropped.
	 */
	public static class MakerPageHandler extends Handler
	{
		public final WeakReference<TruckSearchFragment> fragmentRef;
		public MakerPageHandler(TruckSearchFragment truckSearchFragment)
		{
			fragmentRef = new WeakReference<TruckSearchFragment>(truckSearchFragment);
		}
		/**
		 * Only messages with arg2 equal to 0 are handled, and arg1 carries the outcome. A negative
		 * value shows DIALOG_MESSAGE_901, zero shows DIALOG_MESSAGE_902, and a positive value
		 * builds the pager. The values -1, 0 and 1 returned by loadMakerPageCount fit these three
		 * branches.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			TruckSearchFragment root = fragmentRef.get();
			if (root != null)
			{
                if ( msg.arg2 == 0 )
                {
                    int ret = msg.arg1;
                    if ( ret < 0 )
                    {
                        Toast.makeText(
                            activity,
                            R.string.DIALOG_MESSAGE_901,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if ( ret == 0 )
                    {
                        Toast.makeText(
                            activity,
                            R.string.DIALOG_MESSAGE_902,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // The adapter is attached only after the page count has arrived, because
                        // getCount() reads makerPageCount on every call.
                        root.makerPagerAdapter = root.new MakerPagerAdapter(root.getChildFragmentManager());
                        root.makerPager.setAdapter(root.makerPagerAdapter);

                        MakerFragment startingFragment = (MakerFragment) root.makerPagerAdapter.getItem(0);
                        // Clears the static selected code that MakerFragment pages share, so a new
                        // pager does not start with a code left over from an earlier one.
                        MakerFragment.selectedCode = "";

                        // Each dot is a square half as tall as the indicator strip, with a quarter
                        // of that side as its left and right margin. For a 40-pixel strip, height
                        // becomes 20, so each dot is 20 by 20 with 5 pixels on each side.
                        int height = root.makerIndicatorLayout.getHeight();
                        height = height / 2;

                        // Adds one dot per page in page order, which onPageSelected relies on when
                        // it looks up a dot by position. The first dot starts in MenuColor to
                        // match page 0, and the rest use the same #E0E0E0 grey that onPageSelected
                        // restores.
                        for ( int i = 0; i < root.makerPageCount; i++ )
                        {
                            LinearLayout layout = new LinearLayout(activity);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                height, height
                            );
                            int sideLength = height / 4;
                            layoutParams.setMargins(sideLength, 0, sideLength, 0);
                            layout.setLayoutParams(layoutParams);

                            String color = "#E0E0E0";
                            if ( i == 0 )
                                color = root.searchParams.getString("MenuColor");
                            layout.setBackgroundColor(Color.parseColor(color));

                            root.makerIndicatorLayout.addView(layout);
                        }
                    }
                }
			}
		}
	}

	public ViewPager makerPager;
	public LinearLayout makerIndicatorLayout;
	/**
	 * Starts at 1 and is overwritten by loadMakerPageCount from the loader thread. The adapter
	 * reads it on every getCount call, and the handler reads it to decide how many dots to draw.
	 */
	public int makerPageCount = 1;
	public MakerPagerAdapter makerPagerAdapter;
	/**
	 * Passing 0 to the superclass selects BEHAVIOR_SET_USER_VISIBLE_HINT, the
	 * FragmentStatePagerAdapter mode that reports page visibility through setUserVisibleHint.
	 */
	public class MakerPagerAdapter extends FragmentStatePagerAdapter
	{
		public MakerPagerAdapter(androidx.fragment.app.FragmentManager fm)
		{
			super(fm, 0);
		}

		@Override
		public int getCount() {
			return makerPageCount;
		}

		/**
		 * Builds a new MakerFragment on every call and passes the position to its constructor.
		 * Each page gets the same ServerID and ServerParam arguments and reports taps to
		 * pageSelectListener, so all pages share one selection handler.
		 */
		@Override
		public Fragment getItem(int position)
		{
            Bundle params = new Bundle();
            params.putString("ServerID", "isp_MakerPager_Q");
            params.putString("ServerParam", "catmaker");

            MakerFragment fragment = new MakerFragment(position);
            fragment.setArguments(params);
            fragment.itemClickListener = pageSelectListener;
			return fragment;
		}
	}

	/**
	 * Holds the task that onCreateView runs on the thread named viewMakerPageCountThread.
	 */
	public Runnable makerCountTask;

    /**
     * Builds a parameter string with |:| separators; with 12 items per page it is
     * "catmakercnt|:|전체|:|12|:|". It sends the string to isp_MakerPager_Q. When errcode equals
     * "0", the first result row's pagecnt is written into root.makerPageCount and the method
     * returns 1. A null or empty result array returns 0. Any other errcode shows the trimmed
     * errmsg as a toast and returns -1. JSON errors and interruption go to the caller.
     */
    public static int loadMakerPageCount(TruckSearchFragment root, int dataCountPerPage)
        throws InterruptedException, JSONException
    {
        int ret;
        String params = "catmakercnt|:|전체|:|";
        params += String.valueOf(dataCountPerPage);
        params += "|:|";

        JSONObject joResult = ApiClient.fetchJsonObject(ApiClient.buildMobileUri(activity, "isp_MakerPager_Q", params));
        if ( ViewUtils.jsonValueMatches(joResult, "errcode", "0") )
        {
            JSONArray jaRss = ApiClient.extractRssArray(joResult);
            if (jaRss != null && jaRss.length() != 0) {
                JSONObject jo = jaRss.getJSONObject(0);
                root.makerPageCount = jo.getInt("pagecnt");
                Thread.sleep(0);
                ret = 1;
            }
            else
            {
                ret = 0;
            }
        }
        else
        {
            ViewUtils.showTrimmedJsonToast(joResult, "errmsg", activity, Toast.LENGTH_LONG);
            ret = -1;
        }
        return ret;
    }

	public Animation slideUpAnimation;
	public Animation slideDownAnimation;
	public LinearLayout carNameLayout;
	public TextView carNameText;
	public ImageButton aboutButton;
	public ImageButton searchImageButton;
	public FrameLayout searchFrame;
	public LinearLayout aboutLayout;
	public Button catNameButton;
	public Button tonButton;
	public Button makerNameButton;
	public Button carNameButton;
	public Button modelNameButton;
	public ImageButton catCancelButton;
	public ImageButton tonCancelButton;
	public ImageButton makerCancelButton;
	public ImageButton carCancelButton;
	public ImageButton modelCancelButton;
	public TextView priceText;
	public LinearLayout priceSeekBarLayout;
	public TextView yearText;
	public LinearLayout yearSeekBarLayout;
	public TextView kmText;
	public LinearLayout kmSeekBarLayout;
	public CheckBox photoCheckBox;
	public Button searchButton;
	public RangeSeekBar<Integer> demoAmountRangeSeekBar;
	public RangeSeekBar<Integer> yearRangeSeekBar;
	public RangeSeekBar<Integer> kmRangeSeekBar;
	/**
	 * The computed bounds are in display units: hundreds-unit price, model year and km. A 0 on
	 * either end means that end is open, and 0 on both ends leaves the label empty.
	 */
	public int fromDemoAmount = 0;
	public int toDemoAmount = 0;
	public int fromYear = 0;
	public int toYear = 0;
	public int fromKm = 0;
	public int toKm = 0;
	/**
	 * Read in slideUpAnimation's end handler, where the about panel opens only while this is
	 * false.
	 */
	public Boolean infoShowing = false;

    /**
     * Wires views and listeners, starts the page-count thread, places WebCommonFragment in
     * webcontainer through the activity's fragment manager with searchParams as its arguments, and
     * loads the two slide animations. resetFilters comes last because it writes to the buttons,
     * text views and seek bars assigned before it.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View rootView = inflater.inflate(R.layout.ts_trucksearchfragment, container, false);

        // Saves the host activity in the static field before anything uses it for prefs, toasts or
        // URIs. The cast requires the host to be an AppCompatActivity.
        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        deviceInfo = new PrefsStore(activity.getApplicationContext());
        deviceArgs.putString("UUID", deviceInfo.getUuid());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        //region HorizontalMakerPager
        makerPager = (ViewPager) rootView.findViewById(R.id.makerpager);
		// Keeps one page on each side of the current page alive.
		makerPager.setOffscreenPageLimit(1);
        makerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // highlights the indicator of the selected page
            @Override
            public void onPageSelected(int position)
            {
                // ViewGroup.getChildAt returns null outside its child range. That lets these
                // checks cover position 0, the last page, and a page change before the dots exist.
                // Only the two neighbours are greyed, since those are the pages a single swipe can
                // come from.
                if ( makerIndicatorLayout.getChildAt(position) != null )
                {
                    if ( makerIndicatorLayout.getChildAt(position - 1) != null )
                    {
                        ((LinearLayout) makerIndicatorLayout.getChildAt(position - 1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                    if ( makerIndicatorLayout.getChildAt(position + 1) != null )
                    {
                        ((LinearLayout) makerIndicatorLayout.getChildAt(position + 1)).setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }

                    ((LinearLayout) makerIndicatorLayout.getChildAt(position))
                        .setBackgroundColor(Color.parseColor(searchParams.getString("MenuColor")));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Assigned before the loader thread starts, because the handler's success branch adds dots
        // to this layout.
        makerIndicatorLayout = (LinearLayout) rootView.findViewById(R.id.makerpager_indicator);
        makerCountTask = new MakerCountTask(this);
        // Runs the page-count task on a separate named thread, so onCreateView returns without
        // waiting for the server.
        Thread thrLoader = new Thread(null, makerCountTask, "viewMakerPageCountThread");
        thrLoader.start();
        //endregion

        carNameLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_TruckSearchFragment_CarName);
        carNameText = (TextView) rootView.findViewById(R.id.textview_TruckSearchFragment_CarName);

        aboutButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_About);
        searchImageButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_Search);
        aboutButton.setOnClickListener(clickListener);
        searchImageButton.setOnClickListener(clickListener);
        // MenuColor must be a colour string that Color.parseColor accepts, such as "#RRGGBB";
        // otherwise parseColor throws IllegalArgumentException.
        carNameLayout.setBackgroundColor(Color.parseColor(searchParams.getString("MenuColor")));

        searchFrame = (FrameLayout) rootView.findViewById(R.id.framelayout_TruckSearchFragment_Search);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout_TruckSearchFragment_About);

        catNameButton = (Button) rootView.findViewById(R.id.button_TruckSearchFragment_CatName);
        tonButton = (Button) rootView.findViewById(R.id.button_TruckSearchFragment_Ton);
        makerNameButton = (Button) rootView.findViewById(R.id.button_TruckSearchFragment_MakerName);
        carNameButton = (Button) rootView.findViewById(R.id.button_TruckSearchFragment_CarName);
        modelNameButton = (Button) rootView.findViewById(R.id.button_TruckSearchFragment_ModelName);
        catCancelButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_CatNameCancel);
        tonCancelButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_TonCancel);
        makerCancelButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_MakerNameCancel);
        carCancelButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_CarNameCancel);
        modelCancelButton = (ImageButton) rootView.findViewById(R.id.imagebutton_TruckSearchFragment_ModelNameCancel);
        catNameButton.setOnClickListener(clickListener);
        tonButton.setOnClickListener(clickListener);
        makerNameButton.setOnClickListener(clickListener);
        carNameButton.setOnClickListener(clickListener);
        modelNameButton.setOnClickListener(clickListener);
        catCancelButton.setOnClickListener(clickListener);
        tonCancelButton.setOnClickListener(clickListener);
        makerCancelButton.setOnClickListener(clickListener);
        carCancelButton.setOnClickListener(clickListener);
        modelCancelButton.setOnClickListener(clickListener);

        priceText = (TextView) rootView.findViewById(R.id.textview_TruckSearchFragment_Price);
        priceSeekBarLayout = (LinearLayout) rootView.findViewById(R.id.seekbar_TruckSearchFragment_Price);
        yearText = (TextView) rootView.findViewById(R.id.textview_TruckSearchFragment_Year);
        yearSeekBarLayout = (LinearLayout) rootView.findViewById(R.id.seekbar_TruckSearchFragment_Year);
        kmText = (TextView) rootView.findViewById(R.id.textview_TruckSearchFragment_Km);
        kmSeekBarLayout = (LinearLayout) rootView.findViewById(R.id.seekbar_TruckSearchFragment_Km);
        photoCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_TruckSearchFragment_PhotoCar);

        searchButton = (Button) rootView.findViewById(R.id.button_TruckSearchFragment_Search);
        searchButton.setOnClickListener(clickListener);
        // UiUtils picks the background drawable from MenuColorText.
        searchButton.setBackgroundResource(UiUtils.getColorButtonRes(searchParams.getString("MenuColorText")));

        // The price slider runs from 0 to 29. Positions 1 to 20 step by 100, positions 21 to 28
        // give 3000 up to 10000 in steps of 1000, and both 0 and 29 map to 0, an open end.
        demoAmountRangeSeekBar = new RangeSeekBar<Integer>(0, 29, activity);
        demoAmountRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener()
            {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue)
                {
                    Integer valueMin = (Integer) minValue;
                    Integer valueMax = (Integer) maxValue;

                    // Both ends are recomputed on every change, so the label always shows the
                    // current pair.
                    updateDemoAmountRange(0, (float) valueMin);
                    updateDemoAmountRange(1, (float) valueMax);
                }
            }
        );
        priceSeekBarLayout.addView(demoAmountRangeSeekBar);

        // Year positions run from 0 to 21. Positions 1 to 20 count back from the current year, and
        // 0 and 21 both map to 0, an open end.
        yearRangeSeekBar = new RangeSeekBar<Integer>(0, 21, activity);
        yearRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener()
            {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue)
                {
                    Integer valueMin = (Integer) minValue;
                    Integer valueMax = (Integer) maxValue;

                    updateYearRange(0, (float) valueMin);
                    updateYearRange(1, (float) valueMax);
                }
            }
        );
        yearSeekBarLayout.addView(yearRangeSeekBar);

        // Km positions run from 0 to 21. Positions 0 to 20 give multiples of 10,000 km, and 21
        // maps to 0, an open upper end.
        kmRangeSeekBar = new RangeSeekBar<Integer>(0, 21, activity);
        kmRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener()
            {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue)
                {
                    Integer valueMin = (Integer) minValue;
                    Integer valueMax = (Integer) maxValue;

                    updateKmRange(0, (float) valueMin);
                    updateKmRange(1, (float) valueMax);
                }
            }
        );
        kmSeekBarLayout.addView(kmRangeSeekBar);

        Fragment f = new WebCommonFragment();
        f.setArguments(searchParams);
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.webcontainer, f);
        ft.commit();

        // Slide-up is the exit half of a panel swap. Its end handler decides which panel comes in
        // and starts slide-down on that panel.
        slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // If the about panel is still visible, this slide-up was hiding it, so the
                    // search frame is shown and slid back in.
                    if (aboutLayout.getVisibility() == View.VISIBLE)
                    {
                        aboutLayout.setVisibility(View.GONE);

                        searchFrame.setVisibility(View.VISIBLE);
                        searchFrame.startAnimation(slideDownAnimation);
                    } else
                    {
                        // Otherwise the search frame has just slid out, so the about panel
                        // replaces it and the title bar reads "Information".
                        if (infoShowing == false)
                        {
                            searchFrame.setVisibility(View.GONE);
                            aboutLayout.setVisibility(View.VISIBLE);
                            carNameText.setText("Information");

                            aboutLayout.startAnimation(slideDownAnimation);
                        }
                    }
                }
            }
        );

        slideDownAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // After slide-down, whichever panel is visible is raised to the front of its
                    // parent.
                    if (aboutLayout.getVisibility() == View.VISIBLE)
                    {
                        aboutLayout.bringToFront();
                    } else
                    {
                        searchFrame.bringToFront();
                    }
                }
            }
        );

        resetFilters();

        return rootView;
    }

    /**
     * Maps a slider position to a model year using the device clock. A position p from 1 to 20
     * gives currentYear - (20 - p), so 20 is the current year, 15 is five years back and 1 is
     * nineteen years back. Any position outside 1 to 20, including 0 and 21, gives 0, an open end.
     */
    public final int toYearValue(float yearValue)
    {
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        int currentYear = t.year;
        int year = 0;

        if (yearValue > 0 && yearValue <= 20)
        {
            year = (int) (currentYear - (20 - yearValue));
        }

        return year;
    }

    /**
     * The cast applies before the multiply, so the fraction is dropped first: 7 gives 700, and so
     * does 7.5. Position 21 gives 3000 and 28 gives 10000. Position 29, or any value above 20 that
     * is not listed, gives 0.
     */
    public final int toDemoAmountValue(float demoAmountValue)
    {
        int demoAmount = 0;
        if (demoAmountValue <= 20) demoAmount = (int) demoAmountValue * 100;
        else if (demoAmountValue == 21) demoAmount = 3000;
        else if (demoAmountValue == 22) demoAmount = 4000;
        else if (demoAmountValue == 23) demoAmount = 5000;
        else if (demoAmountValue == 24) demoAmount = 6000;
        else if (demoAmountValue == 25) demoAmount = 7000;
        else if (demoAmountValue == 26) demoAmount = 8000;
        else if (demoAmountValue == 27) demoAmount = 9000;
        else if (demoAmountValue == 28) demoAmount = 10000;

        return demoAmount;
    }

    /**
     * Clears the category, ton and maker picks; the maker clear also clears car and model. It then
     * zeroes both ends of all three bounds, which leaves the labels empty, and moves every
     * slider's thumbs to its full extent. The stored To...Value keys are 0 while the upper thumbs
     * sit at 29 or 21, and both mean an open end.
     */
    public void resetFilters()
    {
        clearCatSelection();
        clearTonSelection();
        clearMakerSelection();

        updateDemoAmountRange(0, 0);
        updateDemoAmountRange(1, 0);
        demoAmountRangeSeekBar.setSelectedMinValue(0);
        demoAmountRangeSeekBar.setSelectedMaxValue(29);

        updateYearRange(0, 0);
        updateYearRange(1, 0);
        yearRangeSeekBar.setSelectedMinValue(0);
        yearRangeSeekBar.setSelectedMaxValue(21);

        updateKmRange(0, 0);
        updateKmRange(1, 0);
        kmRangeSeekBar.setSelectedMinValue(0);
        kmRangeSeekBar.setSelectedMaxValue(21);
    }

    /**
     * A range of 0 sets the lower bound and 1 sets the upper. Any other value changes neither
     * bound, but still rebuilds the label and writes ToKmValue. The value is rounded to the
     * nearest 0.5 and cast to int before the multiply, so position 7 gives 70,000 and position 21
     * gives 0. A lower bound of 70,000 with an open upper end reads "70,000km ~".
     */
    public final void updateKmRange(int range, float valueRange)
    {
        float roundedValue = Math.round(valueRange / 0.5f) * 0.5f;

        if (range == 0)
        {
            if (roundedValue <= 20) this.fromKm = (int) roundedValue * 10000;
            else this.fromKm = 0;
        } else if (range == 1)
        {
            if (roundedValue <= 20) this.toKm = (int) roundedValue * 10000;
            else this.toKm = 0;
        }

        String line = "";
        DecimalFormat formatter = new DecimalFormat("#,##0");

        if (this.fromKm == 0 && this.toKm == 0)
        {
            line = "";
        } else if (this.fromKm == 0)
        {
            line = "~ " + formatter.format(this.toKm) + "km";
        } else if (this.toKm == 0)
        {
            line = formatter.format(this.fromKm) + "km ~";
        } else
        {
            line = formatter.format(this.fromKm) + "km ~ " + formatter.format(this.toKm) + "km";
        }

        kmText.setText(line);

        if (range == 0)
        {
            // Stores the raw slider position, not the km bound; the bound is copied into
            // searchParams only when search is pressed.
            searchParams.putInt("FromKmValue", (int) valueRange);
        } else
        {
            searchParams.putInt("ToKmValue", (int) valueRange);
        }
    }

    /**
     * Uses the same end selection and label rules as updateKmRange. With Y as the current year, a
     * lower position of 18 and an upper position of 20 read "(Y-2)년식 ~ Y년식". Raw positions are
     * stored as FromYYValue and ToYYValue.
     */
    public final void updateYearRange(int range, float valueRange)
    {
        float roundedValue = Math.round(valueRange / 0.5f) * 0.5f;

        if (range == 0)
        {
            this.fromYear = toYearValue(roundedValue);
        } else if (range == 1)
        {
            this.toYear = toYearValue(roundedValue);
        }

        String line = "";

        if (this.fromYear == 0 && this.toYear == 0)
        {
            line = "";
        } else if (this.fromYear == 0)
        {
            line = "~ " + String.valueOf(this.toYear) + "년식";
        } else if (this.toYear == 0)
        {
            line = String.valueOf(this.fromYear) + "년식 ~";
        } else
        {
            line = String.valueOf(this.fromYear) + "년식 ~ " + String.valueOf(this.toYear) + "년식";
        }

        yearText.setText(line);

        if (range == 0)
        {
            searchParams.putInt("FromYYValue", (int) valueRange);
        } else
        {
            searchParams.putInt("ToYYValue", (int) valueRange);
        }
    }

    /**
     * DecimalFormat "#,##0" groups thousands. A lower position of 25 (7000) with an upper position
     * of 29 (0) reads "7,000만원 ~". Raw positions are stored as FromDemoAmtValue and
     * ToDemoAmtValue.
     */
    public final void updateDemoAmountRange(int range, float valueRange)
    {
        float roundedValue = Math.round(valueRange / 0.5f) * 0.5f;

        if (range == 0)
        {
            this.fromDemoAmount = toDemoAmountValue(roundedValue);
        } else if (range == 1)
        {
            this.toDemoAmount = toDemoAmountValue(roundedValue);
        }

        String line = "";
        DecimalFormat formatter = new DecimalFormat("#,##0");

        if (this.fromDemoAmount == 0 && this.toDemoAmount == 0)
        {
            line = "";
        } else if (this.fromDemoAmount == 0)
        {
            line = "~ " + formatter.format(this.toDemoAmount) + "만원";
        } else if (this.toDemoAmount == 0)
        {
            line = formatter.format(this.fromDemoAmount) + "만원 ~";
        } else
        {
            line = formatter.format(this.fromDemoAmount) + "만원 ~ " + formatter.format(this.toDemoAmount) + "만원";
        }

        priceText.setText(line);

        if (range == 0)
        {
            searchParams.putInt("FromDemoAmtValue", (int) valueRange);
        } else
        {
            searchParams.putInt("ToDemoAmtValue", (int) valueRange);
        }
    }

    /**
     * Copies searchParams into a new bundle, so the empty SubTitle is added only to the copy.
     * CarList receives every filter key as an intent extra.
     */
    public final void startCarList()
    {
        Bundle params = new Bundle();
        params.putAll(searchParams);
        params.putString("SubTitle", "");
        Intent intent = new Intent(getActivity(), CarList.class);
        intent.putExtras(params);
        startActivity(intent);
    }

    /**
     * One listener serves every button and dispatches on view id, so these views need distinct ids
     * for each branch to be reachable.
     */
    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == aboutButton.getId())
            {
                // Acts only while the search frame is visible. Clearing CatTopName means the next
                // page tap passes pageSelectListener's inequality check even if it is the same
                // name.
                if (searchFrame.getVisibility() == View.VISIBLE)
                {
                    searchParams.putString("CatTopName", "");
                    searchFrame.startAnimation(slideUpAnimation);
                }
            } else if (v.getId() == searchImageButton.getId() || v.getId() == searchButton.getId())
            {
                // Copies the computed bounds and the photo flag next to the raw positions that the
                // update methods have already stored.
                searchParams.putInt("FromDemoAmt", fromDemoAmount);
                searchParams.putInt("ToDemoAmt", toDemoAmount);
                searchParams.putInt("FromYY", fromYear);
                searchParams.putInt("ToYY", toYear);
                searchParams.putInt("FromKm", fromKm);
                searchParams.putInt("ToKm", toKm);
                if (photoCheckBox.isChecked() == true) searchParams.putString("PhotoYN", "Y");
                else searchParams.putString("PhotoYN", "N");

                startCarList();
            } else if (v.getId() == catNameButton.getId())
            {
                // Opens the category list with request code 1 and passes the current top-category
                // name as Param7; onActivityResult stores the result.
                Bundle params = new Bundle();
                UiUtils.copyMenuArgs(params, searchParams);
                params.putString("MenuTitle", "상세용도조회");
                params.putString("MenuColor", searchParams.getString("MenuColor"));
                params.putString("WorkType", "single");
                params.putString("Param1", "catkind");
                params.putString("Param2", "");
                params.putString("Param3", "");
                params.putString("Param4", "");
                params.putString("Param5", "");
                params.putString("Param6", "");
                params.putString("Param7", searchParams.getString("CatTopName"));
                Intent intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(params);
                startActivityForResult(intent, 1);
            } else if (v.getId() == tonButton.getId())
            {
            } else if (v.getId() == makerNameButton.getId())
            {
                // Opens the maker list with request code 3.
                Bundle params = new Bundle();
                UiUtils.copyMenuArgs(params, searchParams);
                params.putString("MenuTitle", "제조사조회");
                params.putString("MenuColor", searchParams.getString("MenuColor"));
                params.putString("WorkType", "iconcount");
                params.putString("Param1", "maker");
                params.putString("Param2", "전체");
                params.putString("Param3", "");
                params.putString("Param4", "");
                Intent intent = new Intent(getActivity(), SingleList.class);
                intent.putExtras(params);
                startActivityForResult(intent, 3);
            } else if (v.getId() == carNameButton.getId())
            {
                // String.matches("") is true only for the empty string. Without a maker,
                // DIALOG_MESSAGE_101 is shown instead of opening the list.
                if (searchParams.getString("MakerCode").matches(""))
                {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_101, searchParams.getString("MenuTitle"), activity, searchParams.getString("MenuColor"));
                }
                else
                {
                    Bundle params = new Bundle();
                    UiUtils.copyMenuArgs(params, searchParams);
                    params.putString("MenuTitle", "모델조회");
                    params.putString("MenuColor", searchParams.getString("MenuColor"));
                    params.putString("WorkType", "count");
                    params.putString("ServerID", "isp_CarModel_Q");
                    // ServerParam starts with "carname|:||:|", which has an empty field between
                    // the separators. ViewUtils is given this builder, the MakerCode key and the
                    // "|:|" suffix to produce the final value for request 4.
                    StringBuilder url = new StringBuilder().append("carname|:||:|");
                    params.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(searchParams, "MakerCode", url, "|:|"));
                    Intent intent = new Intent(getActivity(), SectionList.class);
                    intent.putExtras(params);
                    startActivityForResult(intent, 4);
                }
            } else if (v.getId() == modelNameButton.getId())
            {
                // The grade list needs a car pick. Its ServerParam appends MakerCode, ClassCode
                // and CarCode, in that order, after "carmodel|:||:|".
                if (searchParams.getString("CarCode").matches(""))
                {
                    UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_102, searchParams.getString("MenuTitle"), activity, searchParams.getString("MenuColor"));
                }
                else
                {
                    Bundle params = new Bundle();
                    UiUtils.copyMenuArgs(params, searchParams);
                    params.putString("MenuTitle", "등급조회");
                    params.putString("MenuColor", searchParams.getString("MenuColor"));
                    params.putString("WorkType", "count");
                    params.putString("ServerID", "isp_CarModel_Q");
                    StringBuilder url = new StringBuilder();
                    url.append("carmodel|:||:|");
                    ViewUtils.appendBundleString(searchParams, "MakerCode", url, "|:|");
                    ViewUtils.appendBundleString(searchParams, "ClassCode", url, "|:|");
                    params.putString("ServerParam", ViewUtils.appendBundleValueWithSuffix(searchParams, "CarCode", url, "|:|"));
                    Intent intent = new Intent(getActivity(), SectionList.class);
                    intent.putExtras(params);
                    startActivityForResult(intent, 5);
                }
            } else if (v.getId() == catCancelButton.getId())
            {
                // Each cancel button works both ways. With nothing picked, which the
                // ic_detail_next icon shows, a tap opens that level's picker through performClick.
                // With a pick, which the ic_detail_refresh icon shows, a tap clears that level and
                // the levels below it.
                if (searchParams.getString("CatCode").matches("") == true)
                    catNameButton.performClick();
                else
                    clearCatSelection();
            } else if (v.getId() == tonCancelButton.getId())
            {
                if (searchParams.getString("TonCode").matches("") == true)
                    tonButton.performClick();
                else
                    clearTonSelection();
            } else if (v.getId() == makerCancelButton.getId())
            {
                if (searchParams.getString("MakerCode").matches("") == true)
                    makerNameButton.performClick();
                else
                    clearMakerSelection();
            } else if (v.getId() == carCancelButton.getId())
            {
                // Checks ClassCode, which request 4 sets together with CarCode.
                if (searchParams.getString("ClassCode").matches("") == true)
                    carNameButton.performClick();
                else
                    clearCarSelection();
            } else if (v.getId() == modelCancelButton.getId())
            {
                if (searchParams.getString("ModelCode").matches("") == true)
                    modelNameButton.performClick();
                else
                    clearModelSelection();
            }
        }
    };

	/**
	 * Receives taps from every pager page and turns a new top-category pick into a fresh search
	 * state.
	 */
	public MakerFragment.OnMakerSelectListener pageSelectListener = new MakerFragment.OnMakerSelectListener()
    {
		@Override
		public void onMakerSelected(GridView gridView, String code, String name, AdapterView<?> parent, View view, int position, long id)
		{
			// A page selection counts only when the name is non-empty and differs from the current
			// CatTopName. The name is compared by plain equality.
			if (name.matches("") == false && name.equals(searchParams.getString("CatTopName")) == false)
			{
				// resetFilters also clears CatCode and CatName before the new top category is
				// stored.
				resetFilters();

				searchParams.putString("CatTopCode", code);
				searchParams.putString("CatTopName", name);
				String line = "";

				// The title shows CatTopName, followed by "＞" and CatName when a category code is
				// set.
				if ( searchParams.getString("CatTopCode").matches("") == false )
				{
                    StringBuilder builder = ViewUtils.newStringBuilder("");
                    line = ViewUtils.appendBundleValue(searchParams, "CatTopName", builder);

                    if (searchParams.getString("CatCode").matches("") == false)
                    {
                        StringBuilder nextBuilder = ViewUtils.buildTwoStrings(line, "＞");
                        line = ViewUtils.appendBundleValue(searchParams, "CatName", nextBuilder);
                    }
				}

				carNameText.setText(line);

				// If the about panel is open, a new pick slides it out, and slideUpAnimation's end
				// handler then brings the search frame back.
				if ( aboutLayout.getVisibility() == View.VISIBLE )
                    aboutLayout.startAnimation(slideUpAnimation);
			}
		}
	};

	/**
	 * An empty code, an empty name and the next icon together mark a level as unpicked, which its
	 * cancel button reads to choose between opening and clearing.
	 */
	public void clearCatSelection()
	{
		searchParams.putString("CatCode", "");
		searchParams.putString("CatName", "");
		catNameButton.setText("");
		catCancelButton.setImageResource(R.drawable.ic_detail_next);
	}

	public void clearTonSelection()
	{
		searchParams.putString("TonCode", "");
		searchParams.putString("TonName", "");
		tonButton.setText("");
		tonCancelButton.setImageResource(R.drawable.ic_detail_next);
	}

	/**
	 * Clearing the maker cascades to car and then model, because those lists are queried by
	 * MakerCode.
	 */
	public void clearMakerSelection()
	{
		searchParams.putString("MakerCode", "");
		searchParams.putString("MakerName", "");
		makerNameButton.setText("");
		makerCancelButton.setImageResource(R.drawable.ic_detail_next);
		clearCarSelection();
	}

	/**
	 * Clears the class and car keys together, since request 4 sets them together, then clears the
	 * model level below them.
	 */
	public void clearCarSelection()
	{
		searchParams.putString("ClassCode", "");
		searchParams.putString("ClassName", "");
		searchParams.putString("CarCode", "");
		searchParams.putString("CarName", "");
		carNameButton.setText("");
		carCancelButton.setImageResource(R.drawable.ic_detail_next);
		clearModelSelection();
	}

	public void clearModelSelection()
	{
		searchParams.putString("ModelCode", "");
		searchParams.putString("ModelName", "");
		searchParams.putString("GradeCode", "");
		searchParams.putString("GradeName", "");
		modelNameButton.setText("");
		modelCancelButton.setImageResource(R.drawable.ic_detail_next);
	}

	/**
	 * Uses the arguments bundle itself as searchParams, so a fragment created without arguments
	 * fails here. Country is fixed, and every selection key starts as an empty string so later
	 * matches("") checks never see null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		searchParams = getArguments();
		searchParams.putString("Country", "화물");
		searchParams.putString("MakerCode", "");
		searchParams.putString("MakerName", "");
		searchParams.putString("ClassCode", "");
		searchParams.putString("ClassName", "");
		searchParams.putString("CarCode", "");
		searchParams.putString("CarName", "");
		searchParams.putString("ModelCode", "");
		searchParams.putString("ModelName", "");
		searchParams.putString("GradeCode", "");
		searchParams.putString("GradeName", "");
		searchParams.putString("CatTopCode", "");
		searchParams.putString("CatTopName", "");
		searchParams.putString("CatCode", "");
		searchParams.putString("CatName", "");
	}

	/**
	 * Request codes 1, 3, 4 and 5 match the four pickers, and any other code is ignored. Each
	 * branch returns on a cancelled or empty result. Otherwise it clears its level first, so picks
	 * that depended on the old choice are dropped, and then stores Title as the name and Value as
	 * the code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 1 )
		{
			if ( resultCode != Activity.RESULT_OK || data == null )
            {
				return;
			}

			clearCatSelection();

			Bundle params = data.getExtras();
			searchParams.putString("CatName", params.getString("Title"));
			searchParams.putString("CatCode", params.getString("Value"));
			catNameButton.setText(searchParams.getString("CatName"));
			catCancelButton.setImageResource(R.drawable.ic_detail_refresh);
		}
		else if ( requestCode == 3 )
		{
			if ( resultCode != Activity.RESULT_OK || data == null )
            {
				return;
			}

			clearMakerSelection();

			Bundle params = data.getExtras();
			searchParams.putString("MakerName", params.getString("Title"));
			searchParams.putString("MakerCode", params.getString("Value"));
			makerNameButton.setText(searchParams.getString("MakerName"));
			makerCancelButton.setImageResource(R.drawable.ic_detail_refresh);
		}
		else if ( requestCode == 4 )
		{
			if ( resultCode != Activity.RESULT_OK || data == null )
            {
                return;
            }

			clearCarSelection();

			// Section lists return the item in Title and Value and its section in GroupName and
			// GroupCode; here the section is the class and the item is the car.
			Bundle params = data.getExtras();
			searchParams.putString("CarName", params.getString("Title"));
			searchParams.putString("CarCode", params.getString("Value"));
			searchParams.putString("ClassName", params.getString("GroupName"));
			searchParams.putString("ClassCode", params.getString("GroupCode"));
            // The label reads "ClassName＞CarName", or just ClassName when no car code came back.
            String line = searchParams.getString("ClassName");

            if (searchParams.getString("CarCode").matches("") == false)
            {
                StringBuilder builder = ViewUtils.buildTwoStrings(line, "＞");
                line = ViewUtils.appendBundleValue(searchParams, "CarName", builder);
            }

			carNameButton.setText(line);
			carCancelButton.setImageResource(R.drawable.ic_detail_refresh);
		}
		else if ( requestCode == 5 )
		{
			if (resultCode != Activity.RESULT_OK || data == null)
				return;

			clearModelSelection();

			// Here the section is the model and the item is the grade, so the label reads
			// "ModelName＞GradeName" when a grade code is present.
			Bundle params = data.getExtras();
			searchParams.putString("GradeName", params.getString("Title"));
			searchParams.putString("GradeCode", params.getString("Value"));
			searchParams.putString("ModelName", params.getString("GroupName"));
			searchParams.putString("ModelCode", params.getString("GroupCode"));
			String line = searchParams.getString("ModelName");

            if (searchParams.getString("GradeCode").matches("") == false)
            {
                StringBuilder builder = ViewUtils.buildTwoStrings(line, "＞");
                line = ViewUtils.appendBundleValue(searchParams, "GradeName", builder);
            }

			modelNameButton.setText(line);
			modelCancelButton.setImageResource(R.drawable.ic_detail_refresh);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

}
