package com.AlreRel.gui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.PriroRa.R;
import com.AlreRel.engine.DbEngine;
import com.AlreRel.engine.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class makes the custom version of adapter to make rows in list view customized
 */

public class CustomCursorAdapter extends SimpleCursorAdapter {

	/** defines datetime format */
	private SimpleDateFormat iDateTimeFormat = new SimpleDateFormat();
	
	/** keeps desired layout of item view */
	private int iLayout;
	/**
	 * Constructor, that just assigns the incoming layout to member variable
	 * @see android.widget.SimpleCursorAdapter#SimpleCursorAdapter(android.content.Context,
	 *      int, android.database.Cursor, java.lang.String[], int[])
	 */
	public CustomCursorAdapter(final Context aContext, final int aLayout, final Cursor aCursor, final String[] aFrom,
			final int[] aTo) {
		super(aContext, aLayout, aCursor, aFrom, aTo);
		// Kept because newView inflates the layout itself.
		iLayout = aLayout;
	}

	/**
	 * This method should bind all data to the existing views based on the cursor. The view is already inflated and ready to be
	 * used, the reference to the view is passed to this method.
	 * 
	 * @param aView
	 *            to bind data
	 * @param aContext
	 * @param aCursor
	 *            holds data to display
	 */
	@Override
	public void bindView(final View aView, final Context aContext, final Cursor aCursor) {

		// setting message text
		TextView msgTextControl = (TextView) aView.findViewById(R.id.msgText);
		// Columns are looked up by name; the cursor must provide msg_text, date and
		// sending_status.
		int index = aCursor.getColumnIndex(DbEngine.KEY_MSG_TEXT);
		String msgText = aCursor.getString(index);
		msgTextControl.setText(msgText);
		// One line keeps every row the same height however long the text is.
		msgTextControl.setLines(1);

		// formatting and setting date
		TextView sendingDateControl = (TextView) aView.findViewById(R.id.dateToSend);
		index = aCursor.getColumnIndex(DbEngine.KEY_SENDING_DATE);
		// The date column holds milliseconds since the epoch.
		long timeInMillis = aCursor.getLong(index);
		Date date = new Date(timeInMillis);

		// Date and time formats follow the device locale and 12/24-hour setting; the cast requires
		// the platform to return SimpleDateFormat.
		iDateTimeFormat = (SimpleDateFormat) DateFormat.getDateFormat(aContext);
		String sendingDate = iDateTimeFormat.format(date);
		iDateTimeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(aContext);
		// Result is the date, three spaces, then the time.
		sendingDate = sendingDate + "   " + iDateTimeFormat.format(date);
		sendingDateControl.setText(sendingDate);

		// setting sending state icon
		ImageView typeControl = (ImageView) aView.findViewById(R.id.sendingStatusImg);
		index = aCursor.getColumnIndex(DbEngine.KEY_SENDING_STATUS);
		int type = aCursor.getInt(index);
		int sendingStatusResource = getTypeResource(type);
		typeControl.setImageResource(sendingStatusResource);

	}

	/**
	 * Called each time a new view is needed. Should only inflate the view (very similar to general ListView activities). The new
	 * view should be returned, bindView will be handling its content.
	 * @param aContext
	 * @param aCursor
	 * @param aParent
	 * @return inflated view
	 */
	@Override
	public View newView(final Context aContext, final Cursor aCursor, final ViewGroup aParent) {
		// Not attached to the parent; the list adds the row itself.
		View view = LayoutInflater.from(aContext).inflate(iLayout, aParent, false);
		return view;
	}

	/**
	 * defines icon identifier for each state Map state identifier to icon in res -> drawable folder
	 * 
	 * @param aSendingStatus
	 * @return drawable resource id, or 0 for an unknown status
	 */
	public static int getTypeResource(final int aSendingStatus) {
		// Unknown statuses yield 0, which is not a drawable id.
		int imgResource = 0;
		switch (aSendingStatus) {
		// Status codes must stay in step with MainScreen: 0 scheduled, 3 disabled, and the
		// read-only set.
		case Message.STATE_SCHEDULED:
			imgResource = R.drawable.scheduled_state;
			break;
		case Message.STATE_FINISHED:
			imgResource = R.drawable.finished_state;
			break;
		case Message.STATE_VALID_PERIOD_FAILED:
			imgResource = R.drawable.valid_period_failed;
			break;
		case Message.STATE_DISABLED:
			imgResource = R.drawable.disable_state;
			break;
		case Message.STATE_SENDING_IN_PROGRESS:
			imgResource = R.drawable.sending_in_progress;
			break;
		case Message.STATE_SENDING_FAILED:
			imgResource = R.drawable.sending_failed_state;
			break;
		default:
			break;
		}
		return imgResource;
	}

}
