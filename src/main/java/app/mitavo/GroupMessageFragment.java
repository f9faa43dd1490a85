/*
 * Lets the user type one message and send it to a group as an SMS or a note, chosen by the MsgType
 * argument. The fragment's arguments bundle is the shared state: onCreate takes it, onCreateView
 * reads colours and the title from it, the send listener builds the request from it, and
 * SendMessageTask both reads and writes it. A click on send with non-empty text runs
 * SendMessageTask with the isp_MessageSave procedure. Its background step fetches the JSON reply,
 * and its result code then picks, on the UI thread, an error dialog, a stored message or a
 * confirmation dialog whose listener pops this fragment off the back stack.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.json.ViewUtils;
import app.net2.ApiClient;
import app.ui.AlertDialogView;
import app.ui.PrefsStore;
import app.ui.UiUtils;
import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.systemmore.MyKBGroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMessageFragment extends Fragment
{
	/**
	 * Replaced in onCreate by getArguments(), so the caller must supply MenuColor, MenuColorText,
	 * MenuTitle, ToTitle, MsgType and GroupMobileIdx before the fragment is shown.
	 */
	public Bundle arguments = new Bundle();
	public PrefsStore session = null;
	public TextView countView;
	public EditText messageInput;
	public Button sendButton;
	public AppCompatActivity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View Layout = inflater.inflate(R.layout.sm_mykbgroupmessagefragment, container, false);
		this.activity = (AppCompatActivity)this.getActivity();
		this.session = new PrefsStore(activity.getApplicationContext());
		
		countView = (TextView)Layout.findViewById(R.id.textview_MyKBGroupMessageFragment_Count);
		// MenuColor must be a string Color.parseColor accepts, such as #RRGGBB, or parseColor
		// throws.
		countView.setTextColor(Color.parseColor(arguments.getString("MenuColor")));
		
		messageInput = (EditText)Layout.findViewById(R.id.edittext_MyKBGroupMessageFragment_Message);
		
		sendButton = (Button)Layout.findViewById(R.id.button_MyKBGroupMessageFragment_Send);
		
		ViewUtils.setButtonBackgroundFromBundle(arguments, "MenuColorText", sendButton);
		sendButton.setOnClickListener(sendClickListener);
		
		countView.setText(arguments.getString("ToTitle"));
		return Layout;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onResume()
	{
		// matches is a full regex match, so only exactly SMS or NOTE set a title; any other
		// MsgType leaves the title as it is.
		if (arguments.getString("MsgType").matches("SMS"))
			((MyKBGroup)activity).setTitle("단체문자");
		else if (arguments.getString("MsgType").matches("NOTE"))
			((MyKBGroup)activity).setTitle("단체쪽지");
		
		super.onResume();
	}
	
	public class SendMessageTask extends AsyncTask<String, Void, Integer>
	{		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		public Integer doInBackground(String... args)
		{
			// Starts at -1 so that an exception anywhere in the try block, swallowed by the empty
			// catch, reports failure.
			Integer result = -1;
			
			try
			{
				final java.net.URI Url = ApiClient.buildMobileUri(activity, args[0], args[1]);
				JSONObject jsonRoot = ApiClient.fetchJsonObject(Url);
				
				// The trimmed errcode must be exactly 0: for example " 0 " passes while "00" does
				// not. Any other code shows errmsg as a toast and returns -1.
				if (!jsonRoot.getString("errcode").trim().matches("0"))
				{
					ViewUtils.showTrimmedJsonToast(jsonRoot, "errmsg", activity, Toast.LENGTH_LONG);
					return -1;
				}
				
				JSONArray content = ApiClient.extractRssArray(jsonRoot);
				
				// A reply with no rows returns 0, the same code as success, so onPostExecute
				// treats it as a sent message.
				if (content == null || content.length() == 0)
				{
					return 0;
				}
				
				JSONObject Node = content.getJSONObject(0);
				
				// Values from the first row and errmsg are written into the shared arguments
				// bundle, where onPostExecute and later screens read them.
				arguments.putString("FromHand", Node.getString("fromhand"));
				arguments.putString("ToHand", Node.getString("tohand"));
				arguments.putString("ErrMsg", jsonRoot.getString("errmsg"));
				
				// errcode was checked as "0" after trimming, so this is 0.
				result = Integer.valueOf(jsonRoot.getString("errcode").trim());
			}
			catch (Exception e) {}
			
			return result;
		}
		
		@Override
		public void onPostExecute(Integer result)
		{
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The returned n, not result, decides the generic-failure branch; result then
			// separates success (0) from other codes.
			Integer n = ViewUtils.hideKeyboardAndReturn(messageInput, imm, 0, result);

			if (n < 0)
			{
				UiUtils.showAlertDialogRes(R.string.DIALOG_MESSAGE_901, arguments.getString("MenuTitle"), activity, arguments.getString("MenuColor"));
			}
			else if (result == 0)
			{
				// On success an SMS keeps the typed text in arguments under Msg and shows nothing,
				// while a note shows a confirmation dialog.
				if (arguments.getString("MsgType").matches("SMS"))
				{
					ViewUtils.storeEditTextValue(messageInput, arguments, "Msg");
				}
				else
				{
					String s = GroupMessageFragment.this.getResources().getString(R.string.DIALOG_MESSAGE_494);
					// Assigning dialogListener ties closing or confirming this dialog to popping
					// the fragment off the back stack.
					new AlertDialogView(activity, s, arguments.getString("MenuTitle"), arguments.getString("MenuColor"), 0).listener = dialogListener;
				}
			}
			else
			{
				// Any other code shows the ErrMsg that doInBackground stored.
				UiUtils.showAlertDialog(arguments.getString("ErrMsg"), arguments.getString("MenuTitle"), activity, arguments.getString("MenuColor"));
			}

			super.onPostExecute(result);
		}
	}

	public View.OnClickListener sendClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == sendButton.getId())
			{
				// An empty message sends nothing.
				if (!ViewUtils.editTextMatches(messageInput, ""))
				{
					// The request is a positional list of fields joined by |:|. Consecutive
					// separators leave empty fields so each value keeps its slot, and adding or
					// removing one separator shifts every later field.
					StringBuilder ArgsBuilder = new StringBuilder();
					
					ViewUtils.appendBundleString(arguments, "MsgType", ArgsBuilder, "|:|");
					ViewUtils.appendInfoAndSuffix(session, ArgsBuilder, "|:||:|");
					
					ArgsBuilder.append(messageInput.getText().toString())
					.append("|:||:||:||:|");
					String args = ViewUtils.appendBundleValueWithSuffix(arguments, "GroupMobileIdx", ArgsBuilder, "|:|");
					
					// args[0] is the procedure name and args[1] the field string, as
					// doInBackground reads them.
					new SendMessageTask().execute("isp_MessageSave", args);
				}
			}
		}
	};
	
	/**
	 * Both callbacks pop the back stack only when the host is MyKBGroup, and onConfirm does so
	 * only for res 0.
	 */
	public AlertDialogView.AlertListener dialogListener = new AlertDialogView.AlertListener()
	{
		@Override
		public void onClose()
		{
			if (activity instanceof MyKBGroup)
		        ((MyKBGroup)activity).getSupportFragmentManager().popBackStack();
		}
		
		@Override
		public void onConfirm(int res)
		{
			if (res == 0)
			{
				if (activity instanceof MyKBGroup)
		            ((MyKBGroup)activity).getSupportFragmentManager().popBackStack();
			}
		}
	};
}
