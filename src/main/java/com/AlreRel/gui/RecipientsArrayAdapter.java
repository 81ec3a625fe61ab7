/*
 * Shows a list of contacts as rows with an icon, a name and a phone number. getView inflates a row
 * only when no recycled view is given, keeps its three child widgets in a ViewHolder set as the
 * view's tag, then fills them from the ListItem at that position.
 */
package com.AlreRel.gui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.PriroRa.R;

import java.util.List;

public class RecipientsArrayAdapter extends ArrayAdapter
{
    private final Activity 		iContext;
	/**
	 * Holds the list passed to the constructor; its elements must be ListItem, or the cast in
	 * getView fails.
	 */
	private final List<ListItem>	iList; 
	private View				iRowView;
	
	public RecipientsArrayAdapter (Activity aContext, List aListData) 
	{
		super(aContext, R.layout.recipients_activity, aListData);
		this.iContext = aContext;
        this.iList = aListData;
    }
	
	static class ViewHolder 
	{
		public ImageView iIcon;
	    public TextView iContactName;
	    public TextView iPhoneNumber;
	}
	
	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		iRowView = aConvertView;

        // Reuse views
        if (iRowView == null) 
        {
            LayoutInflater inflater = iContext.getLayoutInflater();
            
            iRowView = inflater.inflate(R.layout.contact_list_item, null, true);
            // Configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iIcon = (ImageView) iRowView.findViewById(R.id.contactIcon);
            viewHolder.iContactName = (TextView) iRowView.findViewById(R.id.contactName);
            viewHolder.iPhoneNumber = (TextView) iRowView.findViewById(R.id.phoneNumber);
            // Later calls that receive this recycled row read the holder back from the tag instead
            // of calling findViewById again.
            iRowView.setTag(viewHolder);
        }

        // Fill Data
        ViewHolder holder = (ViewHolder) iRowView.getTag();
        ListItem item = iList.get(aPosition);
        holder.iContactName.setText(item.getContactName());
        holder.iPhoneNumber.setText(item.getPhoneNumber());
        holder.iIcon.setImageBitmap(item.getIcon());
        
        return iRowView;
	}
}
