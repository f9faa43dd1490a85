/*
 * Binds a list of MessageItem rows to three row layouts (sent, received, title) chosen from each
 * item's direction string, reusing inflated rows through a ViewHolder kept in the view tag. Every
 * row shows the one static cachedPhoto set by setPhoto, or a default round icon while none is set.
 * Tapping a photo toggles the listener's popup. Each row's delete checkbox writes "1" or "0" back
 * into its item's deleteChecked.
 */
package app.mitavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;
import com.syvanor.mcarman.common.RoundedImageView;

import java.util.ArrayList;

import app.ui.UiUtils;

public class MessageAdapter extends BaseAdapter {

	/**
	 * Created from the Context in the constructor and used by getView to inflate each new row.
	 */
	public LayoutInflater inflater;
    /**
     * Backing list for getCount, getItem and getView; it is filled from outside the adapter
     * through this public field.
     */
    public ArrayList<MessageItem> items = null;
    /**
     * May stay null; a photo tap then does nothing.
     */
    public MessageActionListener listener;
    /**
     * Static, so one rounded photo is shared by every MessageAdapter instance and kept across
     * adapters until setPhoto replaces it.
     */
    public static Bitmap cachedPhoto;

    public MessageAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<MessageItem>();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return items.get (position);
    }


    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids change when items are removed or reordered.
        return position;
    }

    public void clear(){
    	items.clear();
    	// Notifies the list so it redraws empty instead of keeping rows whose positions no longer
    	// exist.
    	notifyDataSetChanged();
    }
    
    public MessageItem getMessageAt (int index) {
    	return items.get(index);
    }
    
	@Override
	public int getViewTypeCount()
	{
		// Must match the three values (0, 1, 2) that getItemViewType returns, so the list recycles
		// rows only into the layout type they were inflated for.
		return 3;
	}

	@Override
	public int getItemViewType(int position)
	{
		// matches() is a regex test on the whole string, so only a direction of exactly "Send" or
		// "Receive" picks a row layout and anything else uses the title row. A null direction
		// throws here.
		if ((items.get(position)).direction.matches("Send"))
			return 0;
		else if ((items.get(position)).direction.matches("Receive"))
			return 1;
		else
			return 2;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder      holder;
        
        int type = getItemViewType (position);
       
        // A recycled convertView always comes from the same view type, so its tagged ViewHolder
        // already points at the children of the matching layout.
        if (convertView == null) {
        	holder = new ViewHolder();
        	if (type == 0)
        		view = inflater.inflate(R.layout.sm_messagesendrow, parent, false);
        	else if (type == 1)
        		view = inflater.inflate(R.layout.sm_messagerecvrow, parent, false);
        	else
        		view = inflater.inflate(R.layout.sm_messagetitlerow, parent, false);
            // The same view ids are looked up in all three layouts, so each layout has to define
            // every one of them.
            holder.messageBack = (LinearLayout)view.findViewById(R.id.linearlayout_messageback);
            holder.messageBack.setBackgroundResource(R.drawable.transparent_selector);                
            holder.photoView = (RoundedImageView)view.findViewById(R.id.roundedimageview_messagephoto);
            holder.nameView = (TextView)view.findViewById(R.id.textview_messagename);
            holder.contentView = (TextView)view.findViewById(R.id.textview_messagecontent);
            holder.timeView = (TextView)view.findViewById(R.id.textview_messagetime);
            holder.deleteCheck = (CheckBox)view.findViewById(R.id.checkbox_messagedelete);
            holder.dayView = (TextView)view.findViewById(R.id.textview_messageday);
            view.setTag(holder);
        } else {
        	view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        MessageItem data = items.get (position);
        if (cachedPhoto == null) {
        	// Clears any bitmap left from an earlier bind of this recycled row, so the background
        	// icon shows through.
        	holder.photoView.setImageResource(0);
        	holder.photoView.setBackgroundResource(R.drawable.ic_user_round);
        } else
        	holder.photoView.setImageBitmap(cachedPhoto);
        
        holder.photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (listener != null) {
                		if(listener.isPopupVisible())
                			listener.hidePopup();
                		else
                			listener.showPopup ();
                }
			}
        });
        holder.nameView.setText(data.title);
        holder.contentView.setText(data.line1);
        holder.timeView.setText(data.time);
        holder.dayView.setText(data.day);
        // The position is stored on the checkbox so the shared listener below can tell which item
        // to update after the row is recycled for another position.
        holder.deleteCheck.setTag(position);
        // Replaced on every bind, so a recycled row's checkbox never writes into the item it
        // showed before.
        holder.deleteCheck.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int resId = buttonView.getId();
				if (resId == R.id.checkbox_messagedelete) {
					int position = (Integer)buttonView.getTag ();
					(items.get(position)).deleteChecked = (isChecked ? "1" : "0");
				}	
			}
        });      
        // deleteChecked is the delete flag: "" hides the box, "1" means checked, and any other
        // value means unchecked.
        if ((data.deleteChecked).matches(""))
        	holder.deleteCheck.setVisibility(View.GONE);
        else {
        	holder.deleteCheck.setVisibility(View.VISIBLE);
        	// The listener is already attached here, so this call writes the same "1" or "0" back
        	// into this row's deleteChecked.
        	holder.deleteCheck.setChecked((data.deleteChecked).matches("1"));
        }

        return view;
    }

    public class MessageItem {
        public String msgId;
    	public String title;
        public String line1;
        public String time;
        public String direction;
        public String day;
        public String deleteChecked;
    }
    
    public static class ViewHolder {
    	public LinearLayout messageBack;
        public RoundedImageView photoView;
        public TextView nameView;
        public TextView contentView;
        public TextView timeView;
        public CheckBox deleteCheck;
        public TextView dayView;
    }    

    /**
     * A null photo is ignored and the previous cachedPhoto stays. Otherwise the bitmap goes
     * through UiUtils.roundCorners with 100 before it is stored, and rows already on screen keep
     * their old image until they are bound again.
     */
    public void setPhoto(Bitmap photo) {
        if (photo != null)
        	cachedPhoto = UiUtils.roundCorners(photo,100);
    }
    
    /**
     * Implemented by the screen that owns the popup; getView asks isPopupVisible first and then
     * calls either hidePopup or showPopup.
     */
    public static interface MessageActionListener {
        boolean isPopupVisible();
        void hidePopup();
        void showPopup();
    }
    
}
