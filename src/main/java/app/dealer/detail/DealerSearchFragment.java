/*
 * Builds the dealer search screen: a search box with clear and search buttons, an optional
 * swipeable banner flipper, and a DealerGridFragment placed in the container below. Typing toggles
 * the clear button; the search button resets the grid fragment's adapter and paging state and
 * makes it reload page 1 with the new word. Horizontal swipes on the banner post a
 * BannerFlipRunnable, and tapping either banner opens a web screen with the menu arguments.
 */
package app.dealer.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.WebCommon;

import app.json.ViewUtils;
import app.ui.PrefsStore;
import app.ui.UiUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class DealerSearchFragment extends Fragment {
    //---------------- Variables-----------------
    public Bundle arguments = new Bundle();

    //---------------------Layout's definitions------------------
    public EditText searchInput;
    public ImageButton clearButton, searchButton;
    //--------------- Banner Related---------------------
    public static Handler handler = new Handler();
    public ViewFlipper bannerFlipper;
    public ImageView banner1, banner2;

    //------------------------Etc------------------------------
    public PrefsStore prefs = null;
    public AppCompatActivity activity;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default bundle; onCreateView writes SearchWord into it, so the fragment
        // must be given arguments.
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ds_dealersearchmainfragment, container, false);
        activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        prefs = new PrefsStore(activity.getApplicationContext());

        searchInput = (EditText) root.findViewById(R.id.edittext_DealerSearchMainFragment_Name);
        searchInput.addTextChangedListener(searchWatcher);
        clearButton = (ImageButton) root.findViewById(R.id.imagebutton_DealerSearchMainFragment_Clear);
        searchButton = (ImageButton) root.findViewById(R.id.imagebutton_DealerSearchMainFragment_Search);
        ViewUtils.setImageButtonBackgroundFromBundle(arguments, "MenuColor", searchButton);
        clearButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);

        //-----------Header banner(s)-----------
        bannerFlipper = (ViewFlipper) root.findViewById(R.id.viewflipper_Banner);

        bannerFlipper.setOnTouchListener(new View.OnTouchListener() {

            // The down position is kept between events so ACTION_UP can compute the swipe
            // distance.
            private float downX = 0, upX, deltaX;
            private float downY = 0, upY, deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upX = event.getX();
                        upY = event.getY();
                        // Example: down at (100, 50) and up at (40, 60) gives deltaX -60 and
                        // deltaY 10, a left swipe.
                        deltaX = upX - downX;
                        deltaY = upY - downY;

                        // swipe horizontal?
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            // right or left?
                            String direction = ((deltaX > 0) ? "right" : "left");
                            // Loaded fresh per swipe and played only when the flipper cannot move
                            // in the swiped direction.
                            Animation inAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_nonext);
                            Animation outAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_noprevious);
                            // Posted rather than run directly, so the flip happens after this
                            // touch event finishes.
                            handler.post(new BannerFlipRunnable(DealerSearchFragment.this, direction, inAnimation, outAnimation));
                        }
                        // vertical swipes are ignored
                        break;
                    }
                }
                // Returning true for every event, including ACTION_DOWN, keeps the rest of the
                // gesture coming to this listener.
                return true;
            }
        });
        banner1 = (ImageView)root.findViewById(R.id.imageview_Flip1);
        banner2 = (ImageView)root.findViewById(R.id.imageview_Flip2);
        banner1.setOnClickListener(clickListener);
        banner2.setOnClickListener(clickListener);

        // Only the three listed app kinds show the banner, which then auto-flips every 5000 ms (5
        // s); any other kind hides the flipper.
        if (prefs.getAppKind().matches("00001000") || prefs.getAppKind().matches("00002000") || prefs.getAppKind().matches("00004000")) {
            bannerFlipper.setVisibility(View.VISIBLE);
            bannerFlipper.setInAnimation(activity.getApplicationContext(), R.anim.banner_enter);
            bannerFlipper.setOutAnimation(activity.getApplicationContext(), R.anim.banner_exit);
            bannerFlipper.setFlipInterval(5000);
            bannerFlipper.startFlipping();
        } else {
            bannerFlipper.setVisibility(View.GONE);
        }

        // The grid's first request uses an empty search word.
        arguments.putString("SearchWord", "");
        Fragment fragment = new DealerGridFragment();
        fragment.setArguments(arguments);
        FragmentManager fm = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        // Placed in R.id.webcontainer, where the search button later looks it up.
        transaction.replace(R.id.webcontainer, fragment);
        transaction.commit();
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public TextWatcher searchWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Hidden while the box is empty; tapping the clear button empties it, which runs this
            // and hides the button again.
            clearButton.setVisibility(ViewUtils.editTextMatches(searchInput, "") ? View.GONE : View.VISIBLE);
        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == clearButton.getId()) {
                searchInput.setText("");
            } else if (view.getId() == searchButton.getId()) {
                // Requires the container to hold a DealerGridFragment with its view created, since
                // its adapter is used directly.
                DealerGridFragment gridFragment = (DealerGridFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webcontainer);
                String searchWord = searchInput.getText().toString();
                gridFragment.searchParams.putString("SearchWord", searchWord);
                gridFragment.adapter.lastVisibleItem = 0;
                gridFragment.adapter.totalItems = 0;
                // isLoading stays true through the reset so the scroll listener requests no page
                // meanwhile; the grid's handler clears it when the reply arrives.
                gridFragment.adapter.isLoading = true;
                // Clearing the shared list and notifying leaves only the footer row while page 1
                // loads.
                gridFragment.adapter.items.clear();
                gridFragment.adapter.notifyDataSetChanged();
                gridFragment.currentPage = 1;
                gridFragment.loadDealers();
            } else if (view.getId() == banner1.getId() || view.getId() == banner2.getId()) {
                openRegisterGuide(DealerSearchFragment.this);
            }
        }
    };

    /**
     * Copies the menu arguments and sets one fixed guide title as both MenuTitle and Title before
     * starting WebCommon.
     */
    public static void openRegisterGuide(DealerSearchFragment fragment) {
        Bundle bundle = new Bundle();
        UiUtils.copyMenuArgs(bundle, fragment.arguments);
        bundle.putString("MenuTitle", "가입안내");
        bundle.putString("Title", "가입안내");
        Intent intent = new Intent(fragment.activity, WebCommon.class);
        intent.putExtras(bundle);
        fragment.startActivity(intent);
    }
}
