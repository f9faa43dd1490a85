/*
 * Shows a slide-up contact card for one member above an embedded web page, and routes the card's
 * buttons to messaging and dialing. storePopupInfo copies a member's fields into the arguments
 * Bundle. Starting slideOutEndAnimation on the card slides it out, and that animation's end
 * listener makes the card visible and starts slideInAnimation. The slide-in's start listener fills
 * the text views from arguments and loads the photo. The SMS and note buttons open MessageList
 * through openMessage, the phone button opens the dialer, and the close button slides the card
 * away, while the WebCommonFragment in webcontainer is reloaded on each resume.
 */
package app.board.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MessageList;

import app.json.ViewUtils;
import app.ui.UiUtils;
import app.ui.WebCommonFragment;

import java.lang.ref.WeakReference;

public class PopupFragment extends Fragment
{
    public androidx.appcompat.app.AppCompatActivity activity;
    /**
     * Starts as an empty Bundle, but onCreate replaces it with the fragment's own arguments.
     */
    public Bundle arguments = new Bundle();
    
    public LinearLayout popupLayout;
    public ImageView photoView;
    public TextView memberKindView;
    public TextView regiNameView;
    public TextView mobileNoView;
    public TextView areaView;
    public TextView shopNameView;
    public TextView emailView;
    public Button smsButton;
    public Button telButton;
    public Button tagButton;
    public ImageButton closeButton;
    
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public Animation slideOutEndAnimation;
    /**
     * Holds the photo download in flight, so the next slide-in can cancel it before starting
     * another.
     */
    private ImageLoadTask imageLoadTask;

    /**
     * Downloads the bitmap for the first URL off the main thread and shows it, or shows the
     * default user-card icon when the download returns null.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The reference is weak so a pending download does not keep a discarded ImageView alive;
         * once the reference is cleared, the update is skipped.
         */
        public final WeakReference<ImageView> imageViewRef;
        public ImageLoadTask(ImageView imageView) { imageViewRef = new WeakReference<>(imageView); }
        @Override public Bitmap doInBackground(String... urls) { return app.image.ImageDownloader.downloadBitmap(urls[0]); }
        @Override public void onPostExecute(Bitmap result) {
            if (isCancelled()) result = null;
            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    if (result != null) imageView.setImageBitmap(result);
                    else ViewUtils.setImageFromResource(imageView, R.drawable.ic_usercard);
                }
            }
        }
    }
    
    /**
     * One listener serves all four buttons and tells them apart by view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() == closeButton.getId()) {
            	// Uses slideOutAnimation, which has no listener, so closing does not bring the
            	// card back the way slideOutEndAnimation would.
            	popupLayout.startAnimation(slideOutAnimation);
            	popupLayout.setVisibility(View.GONE);
            } else if (view.getId() == smsButton.getId()) {
            	openMessage(PopupFragment.this, "SMS");
            } else if (view.getId() == telButton.getId()) {
            	StringBuilder uriBuilder = ViewUtils.newStringBuilder("tel:");
            	uriBuilder.append(arguments.getString("PopupMobileNo"));
            	// ACTION_DIAL opens the dialer with the number filled in, and the user still has
            	// to place the call.
            	Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriBuilder.toString()));
            	startActivity(telIntent);
            } else if (view.getId() == tagButton.getId()) {
            	openMessage(PopupFragment.this, "NOTE");
            }
        }
    };

    /**
     * Static and given the popup explicitly; it builds the MessageList extras from popup.arguments
     * and starts that activity from the fragment.
     */
    public static void openMessage(PopupFragment popup, String msgType)
    {
        Bundle listArgs = new Bundle();
        UiUtils.copyMenuArgs(listArgs, popup.arguments);
        // matches takes a regex, but these literal patterns match only the exact strings "SMS" and
        // "NOTE". Any other msgType sets no MenuTitle here.
        if (msgType.matches("SMS")) {
            listArgs.putString("MenuTitle", "문자보내기");
        } else if (msgType.matches("NOTE")) {
            listArgs.putString("MenuTitle", "쪽지보내기");
        }
        // The value storePopupInfo saved as PopupMobileIdx is passed on as MessageIdx.
        listArgs.putString("MessageIdx", popup.arguments.getString("PopupMobileIdx"));
        listArgs.putString("MsgType", msgType);
        StringBuilder titleBuilder = new StringBuilder();
        ViewUtils.appendBundleString(popup.arguments, "PopupRegiName", titleBuilder, "(");
        // ListTitle is built from PopupRegiName and PopupShopName through the ViewUtils helpers,
        // with "(" and ")" as the separators.
        listArgs.putString("ListTitle", ViewUtils.appendBundleValueWithSuffix(popup.arguments, "PopupShopName", titleBuilder, ")"));
        // storePopupInfo writes PopupAppKindName, not PopupAppKind, so this value is whatever the
        // fragment's original arguments held under PopupAppKind, or null.
        listArgs.putString("PopupMemberKind", popup.arguments.getString("PopupAppKind"));
        listArgs.putString("PopupRegiName", popup.arguments.getString("PopupRegiName"));
        listArgs.putString("PopupMobileNo", popup.arguments.getString("PopupMobileNo"));
        listArgs.putString("PopupCity", popup.arguments.getString("PopupCity"));
        listArgs.putString("PopupArea", popup.arguments.getString("PopupArea"));
        listArgs.putString("PopupCalvovioName", popup.arguments.getString("PopupCalvovioName"));
        listArgs.putString("PopupShopName", popup.arguments.getString("PopupShopName"));
        listArgs.putString("PopupEMail", popup.arguments.getString("PopupEMail"));
        listArgs.putString("PopupImgURL", popup.arguments.getString("PopupImgURL"));
        Intent listIntent = new Intent(popup.getActivity(), MessageList.class);
        listIntent.putExtras(listArgs);
        popup.startActivity(listIntent);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Same layout as WebBoardFragment; here it also supplies the popup card and its buttons.
        View view = inflater.inflate(R.layout.wb_dealerboardfragment, container, false);
        
        activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.getApplicationContext().getSharedPreferences("MCarManPref", Context.MODE_PRIVATE).edit();
        
        popupLayout = (LinearLayout) view.findViewById(R.id.linearlayout_PopupFragment_Popup);
        photoView = (ImageView) view.findViewById(R.id.imageview_PopupFragment_Photo);
        memberKindView = (TextView) view.findViewById(R.id.textview_PopupFragment_MemberKind);
        regiNameView = (TextView) view.findViewById(R.id.textview_PopupFragment_RegiName);
        mobileNoView = (TextView) view.findViewById(R.id.textview_PopupFragment_MobileNo);
        areaView = (TextView) view.findViewById(R.id.textview_PopupFragment_Area);
        shopNameView = (TextView) view.findViewById(R.id.textview_PopupFragment_ShopName);
        emailView = (TextView) view.findViewById(R.id.textview_PopupFragment_EMail);
        smsButton = (Button) view.findViewById(R.id.button_PopupFragment_SMS);
        telButton = (Button) view.findViewById(R.id.button_PopupFragment_Tel);
        tagButton = (Button) view.findViewById(R.id.button_PopupFragment_Tag);
        closeButton = (ImageButton) view.findViewById(R.id.imagebutton_PopupFragment_Close);
        
        closeButton.setOnClickListener(clickListener);
        smsButton.setOnClickListener(clickListener);
        telButton.setOnClickListener(clickListener);
        tagButton.setOnClickListener(clickListener);

        // slideOutAnimation and slideOutEndAnimation are separate instances of the same slide-out
        // resource, so only the latter carries the listener that reopens the card.
        slideInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomin);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			// Filling the views as the slide-in starts means the card appears with the most recent
			// storePopupInfo data.
			public void onAnimationStart(Animation animation) {
                memberKindView.setText(arguments.getString("PopupAppKindName"));
                regiNameView.setText(arguments.getString("PopupRegiName"));
                mobileNoView.setText(arguments.getString("PopupMobileNo"));
                // PopupCalvovioName and PopupImgURL must be non-null (empty is allowed), because
                // matches is called on them directly. matches("") is true only for "".
                if (arguments.getString("PopupCalvovioName").matches("")) {
                    StringBuilder areaBuilder = new StringBuilder();
                    ViewUtils.appendBundleString(arguments, "PopupCity", areaBuilder, " / ");
                    // With no CalvovioName, the area shows City and Area separated by " / ".
                    areaView.setText(ViewUtils.appendBundleValue(arguments, "PopupArea", areaBuilder));
                } else {
                    areaView.setText(arguments.getString("PopupCalvovioName"));
                }
                shopNameView.setText(arguments.getString("PopupShopName"));
                emailView.setText(arguments.getString("PopupEMail"));
                // cancel(false) lets a running download finish, but AsyncTask then skips
                // onPostExecute, so an older photo cannot replace the new member's.
                if (imageLoadTask != null) {
                    imageLoadTask.cancel(false);
                    imageLoadTask = null;
                }
                if (!arguments.getString("PopupImgURL").matches("")) {
                	imageLoadTask = new ImageLoadTask(photoView);
                	imageLoadTask.execute(arguments.getString("PopupImgURL"));
                } else {
                    // An empty URL shows the default card icon and starts no download.
                    photoView.setImageResource(R.drawable.ic_usercard);
                }
			}
        });
        
        slideOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
        slideOutEndAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_bottomout);
        slideOutEndAnimation.setAnimationListener(new Animation.AnimationListener() {
			// Runs once the old card has slid out. Showing the layout and sliding it back in makes
			// the slide-in start listener refresh the contents.
			public void onAnimationEnd(Animation animation)
			{
				popupLayout.setVisibility(View.VISIBLE);
				popupLayout.startAnimation(slideInAnimation);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
        });
        
        // The web page is given this fragment's arguments Bundle. commit is asynchronous, so the
        // replacement takes effect only after this method returns.
        Fragment commonFragment = new WebCommonFragment();
        commonFragment.setArguments(arguments);
        {
        	androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
        	androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.webcontainer, commonFragment);
            fragmentTransaction.commit();
        }
        return view;
    }
    
    /**
     * Copies the plain source keys under "Popup*" names. A missing key stores null, so source must
     * carry CalvovioName and ImgURL before the next slide-in.
     */
    public final void storePopupInfo(Bundle source) {
    	// PopupMobileIdx later becomes MessageIdx in openMessage.
    	arguments.putString("PopupMobileIdx", source.getString("MobileIdx"));
    	arguments.putString("PopupImgURL", source.getString("ImgURL"));
    	arguments.putString("PopupAppKindName", source.getString("AppKindName"));
    	arguments.putString("PopupRegiName", source.getString("RegiName"));
    	arguments.putString("PopupMobileNo", source.getString("MobileNo"));
    	arguments.putString("PopupCity", source.getString("City"));
    	arguments.putString("PopupArea", source.getString("Area"));
    	arguments.putString("PopupShopName", source.getString("ShopName"));
    	arguments.putString("PopupCalvovioName", source.getString("CalvovioName"));
    	arguments.putString("PopupEMail", source.getString("EMail"));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was created without arguments. The view
        // setup, openMessage and storePopupInfo all read or write this Bundle, so they need it to
        // be non-null.
        arguments = getArguments();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    
    @Override
    public void onResume()
    {
    	// Reloads the embedded page on every resume when webcontainer holds a WebCommonFragment.
    	// The lookup uses the activity's fragment manager, the same one the transaction in
    	// onCreateView used.
    	if (activity.getSupportFragmentManager().findFragmentById(R.id.webcontainer) instanceof WebCommonFragment) {
    		((WebCommonFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webcontainer)).reloadPage();
    	}
        super.onResume();
    }
    
}
