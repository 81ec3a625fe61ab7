package com.AlreRel.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * DbEngine class is responsible for DB management. Implements DB creation, 
 * updates, etc.
 */
public class DbEngine {
	
	/**
	 * Named _id so cursors over these tables can back a CursorAdapter, which needs that column.
	 */
	public static final String KEY_ROWID = BaseColumns._ID;
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_MSG_TEXT = "msg_text";
    public static final String KEY_SENDING_DATE = "date";
    public static final String KEY_REPEAT_MODE = "repeating";
    public static final String KEY_SENDING_STATUS = "sending_status";
    public static final String KEY_VALID_PERIOD = "valid";
    public static final String KEY_RECIPIENTS = "recipients";
	
    private static final String TAG = "DbEngine";
    private static final String DATABASE_NAME = "db_messages";
    private static final String MESSAGES_TABLE = "messages";
    private static final String RECIPIENTS_TABLE = "recipients";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The date column holds epoch milliseconds from Date.getTime(), and valid holds the valid
     * period in seconds.
     */
    private static final String DATABASE_CREATE =
    	/* Table for storing information about messages */
        "create table " + MESSAGES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " 
        		+ KEY_MSG_TEXT + " text not null, " 
        		+ KEY_SENDING_DATE + " integer, " 
        		+ KEY_REPEAT_MODE + " integer, "
        		+ KEY_VALID_PERIOD + " integer, " 
        		+ KEY_SENDING_STATUS + " integer);";
    
    /**
     * One row per recipient, linked by message_id to the messages _id. With no foreign key, the
     * code itself must remove these rows when a message is deleted.
     */
    private static final String RECIPIENTS_CREATE =
    	/* Table for storing information about recipients */
        "create table " + RECIPIENTS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " 
    			+ KEY_MESSAGE_ID + " integer, " 
    			+ KEY_RECIPIENTS + " text not null);";

    private final Context iContext;

    private DatabaseHelper iDbHelper;
    private SQLiteDatabase iDataBase;

    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
        DatabaseHelper(Context aContext) {
            super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
        } // DatabaseHelper

        @SuppressWarnings("static-access")
		@Override
        public void onCreate(SQLiteDatabase aDataBase) {
            aDataBase.execSQL(DATABASE_CREATE);
            aDataBase.execSQL(RECIPIENTS_CREATE);
        } // onCreate

        @SuppressWarnings("static-access")
		@Override
        public void onUpgrade(SQLiteDatabase aDataBase, int aOldVersion, int aNewVersion) {
            Log.w(TAG, "Upgrading database from version " + aOldVersion + " to "
                    + aNewVersion + ", which will destroy all old data");
            aDataBase.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE);
            aDataBase.execSQL("DROP TABLE IF EXISTS " + RECIPIENTS_TABLE);
            onCreate(aDataBase);
        } // onUpgrade

    } // class DatabaseHelper

    /**
     * DbEngine constructor. Creates database helper
     * @param aContext - Application context
     */
    public DbEngine(Context aContext) {
        iContext = aContext;
        iDbHelper = new DatabaseHelper(iContext);
    }

    /**
     * DbEngine initialization and opening of database for access
     * @return DbEngine object with opened DB
     * @throws SQLException if database could n't be opened
     */
    public DbEngine open() throws SQLException {
        // Must run before any other method, since they all use iDataBase directly. The first call
        // creates the database and runs onCreate.
        iDataBase = iDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes database
     * For close — calls the close method on any opened database object.
     */
    public void close() {
    	iDbHelper.close();
    }

    /**
     * Inserts message to DB
     * @param aMsg contains constructed message with all settings
     * @return long value (rowId) of created message
     */
    public long insertMessage(Message aMsg) {
    	long msgId = 0L;
    	
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MSG_TEXT, aMsg.getMsgText());
        initialValues.put(KEY_SENDING_DATE, aMsg.getSendingDate().getTime());
        initialValues.put(KEY_REPEAT_MODE, aMsg.getRepeatMode());
        initialValues.put(KEY_VALID_PERIOD, aMsg.getValidPeriod());
        initialValues.put(KEY_SENDING_STATUS, aMsg.getSendingStatus());

        // The returned row id becomes the message_id of every recipient row. insert returns -1 on
        // failure.
        msgId = iDataBase.insert(MESSAGES_TABLE, null, initialValues);
        insertRecipients(msgId, aMsg);
        
        return msgId;
    } // insertMessage
    
    /**
     * Deletes message from DB
     * @param aRowId message row id
     * @return true if deletion was successful and false if not
     */
    public boolean deleteMessage(long aRowId) {
    	// The result is true only when the message row and at least one recipient row were
    	// removed. A message stored without recipients is deleted but reports false.
    	boolean result = iDataBase.delete(MESSAGES_TABLE, KEY_ROWID + 
    			"=" + aRowId, null) > 0; 
    	if (result) {
    		result = deleteRecipients(aRowId);
    	}
        return result;
    } // deleteMessage

    /**
     * Gets all messages from DB as a Cursor
     * @return cursor of selected messages
     */
    public Cursor getAllMessages() {
    	return iDataBase.query(MESSAGES_TABLE, new String[] {KEY_ROWID, 
    			KEY_MSG_TEXT, KEY_SENDING_DATE, KEY_REPEAT_MODE, 
    			KEY_VALID_PERIOD, KEY_SENDING_STATUS}, null, null, null, null, null);
    } // getAllMessages

    /**
     * Gets all messages from DB as a list
     * @return list of messages or null if there are no messages
     */
    public ArrayList<Message> getAllMessagesList() {
    	// Stays null rather than empty when the table has no rows, so callers must check for null.
    	ArrayList<Message> msgList = null;

    	Cursor allMessages = getAllMessages();
    	if (allMessages.getCount() != 0) {
    		msgList = new ArrayList<Message>();
    		for (boolean result = allMessages.moveToFirst(); result; result = allMessages.moveToNext()) {
    			int cIndex = allMessages.getColumnIndex(KEY_ROWID);
    			long id = allMessages.getLong(cIndex);
    			// Each row is loaded again by id so its recipients come along, which costs two
    			// more queries per message.
    			Message msg = getMessage(id);
    			msgList.add(msg);
    		}
    	}
    	allMessages.close();

    	return msgList;
    }

    public Cursor getMsgBySendingStatus(int aSendingStatus) {
    	// Ordered by sending date ascending, so the last row is the newest.
    	return iDataBase.query(MESSAGES_TABLE, 
    			new String[] {KEY_ROWID, KEY_MSG_TEXT}, KEY_SENDING_STATUS+ "=" + aSendingStatus, 
    			null, null, null, KEY_SENDING_DATE, null);
    } // getMsgBySendingStatus

    /**
     * Keeps the newest aOffset messages with the given status and deletes older ones, and 999
     * keeps all. For example, offset 5 with 8 matching rows deletes the 3 oldest, and offset 0
     * deletes every one.
     */
    public void deleteBySendingStatus(int aSendingStatus, int aOffset) {
    	int historySize = aOffset;
    	// 999 means unlimited history
    	if (historySize == Settings.STORE_ALL) {
    		return;
    	}
    	int countOfSentMsg = 0;
    	Cursor finishedMessages = getMsgBySendingStatus(aSendingStatus);

    	//Go to the very end of the cursor.
    	if(finishedMessages.moveToLast()) {
    		// Walking from newest to oldest makes the first aOffset rows counted the ones kept.
    		do {
    			countOfSentMsg++;
    			if (countOfSentMsg > historySize) {
    				int idIndex = finishedMessages.getColumnIndex(DbEngine.KEY_ROWID);
    				if(idIndex != -1) {
    					//Delete the row
    					int id = finishedMessages.getInt(idIndex);
        				deleteMessage(id);
    				}
    			}
    		} while (finishedMessages.moveToPrevious()); //move one command back
    	}
    	finishedMessages.close();

    }
    
    /**
     * Select the message that matches the given id.
     * @param aRowId ID of message to retrieve 
     * @return message with the given id or null if it was not found
     * @throws SQLException if message could not be retrieved
     */
    public Message getMessage(long aRowId) throws SQLException {
    	// Gives null when no row has this id.
    	Cursor messageCursor = iDataBase.query(true, MESSAGES_TABLE, new String[] {KEY_ROWID,
    			KEY_MSG_TEXT, KEY_SENDING_DATE, KEY_REPEAT_MODE, 
    			KEY_VALID_PERIOD, KEY_SENDING_STATUS}, KEY_ROWID + "=" + aRowId, null,
    			null, null, null, null);
    	Message msg = null;
    	if (messageCursor.getCount() == 0) {
    		msg = null;
    	} else {
    		messageCursor.moveToFirst();
			String msgText = null;
			long id = 0L;
			int cIndex = 0;
			int repeatMode = 0;
			Date sendingDate = null;
			int validPeriod = 0;
			int sendingStatus = 0;
			ArrayList<String> recipients;
    		
			cIndex = messageCursor.getColumnIndex(KEY_ROWID);
			id = messageCursor.getLong(cIndex);
			recipients = getRecipients(aRowId);
			cIndex = messageCursor.getColumnIndex(KEY_MSG_TEXT);
			msgText = messageCursor.getString(cIndex);
			cIndex = messageCursor.getColumnIndex(KEY_REPEAT_MODE);
			repeatMode = messageCursor.getInt(cIndex);
			cIndex = messageCursor.getColumnIndex(KEY_VALID_PERIOD);
			validPeriod = messageCursor.getInt(cIndex);
			cIndex = messageCursor.getColumnIndex(KEY_SENDING_DATE);
			long datePresentation = messageCursor.getLong(cIndex);
			// The date is rebuilt from the stored milliseconds.
			sendingDate = new Date();
			sendingDate.setTime(datePresentation);
			cIndex = messageCursor.getColumnIndex(KEY_SENDING_STATUS);
			sendingStatus = messageCursor.getInt(cIndex);
			
			msg = new Message(id, recipients, msgText, repeatMode, validPeriod, sendingDate, sendingStatus);
    	} // else
    	messageCursor.close();
        return msg;
    } // getMessage

    /**
     * Update sending_status DB field for a message
     * @param msgId - message row id
     * @param aStatus - new sending status
     * @return true if the status was updated, false otherwise
     */
    public boolean setSendingStatus (long msgId, int aStatus) {
    	
    	ContentValues statusValue = new ContentValues();
    	statusValue.put(KEY_SENDING_STATUS, aStatus);

        // True when a row with this id existed.
        return iDataBase.update(MESSAGES_TABLE, statusValue, KEY_ROWID + "=" + msgId, null) > 0;
    	
    }
    
    /**
     * Update the message using the details provided. The message to be updated is
     * specified using its id, and it is altered to use the values passed in
     * @param aMsg all message entries
     * @return true if the message was successfully updated, false otherwise
     */
    public boolean updateMessage(Message aMsg) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_MSG_TEXT, aMsg.getMsgText());
        newValues.put(KEY_SENDING_DATE, aMsg.getSendingDate().getTime());
        newValues.put(KEY_REPEAT_MODE, aMsg.getRepeatMode());
        newValues.put(KEY_VALID_PERIOD, aMsg.getValidPeriod());
        newValues.put(KEY_SENDING_STATUS, aMsg.getSendingStatus());

        // Only the messages table changes. Recipients are replaced separately through
        // updateRecipients.
        return iDataBase.update(MESSAGES_TABLE, newValues, KEY_ROWID + "=" + aMsg.getId(), null) > 0;
    } // updateMessage

    /**
     * Inserts recipients for a message 
     * @param aRowId - id of message whose content was changed
     * @param aMsg - message whose content was changed
     * @return operation status 
     */
    public boolean insertRecipients(long aRowId, Message aMsg) {
    	// Only the last insert decides the result, and an empty recipient list gives true.
    	boolean result = true;
    	for (int i=0; i<aMsg.getRecipients().size(); i++) {
    		ContentValues initialValues = new ContentValues();
    		initialValues.put(KEY_MESSAGE_ID, aRowId);
    		initialValues.put(KEY_RECIPIENTS, aMsg.getRecipients().get(i));
    		result = iDataBase.insert(RECIPIENTS_TABLE, null, initialValues) > 0;
    	} 
    	return result;
    }
    
    /**
     * Updates recipients for a message
     * @param aMsg - message whose content was changed
     * @return operation status 
     */
    public boolean updateRecipients(Message aMsg) {
    	// Replaces all recipient rows. The result is false when the message had no recipient rows
    	// before, even if the new ones were inserted.
    	boolean result = deleteRecipients(aMsg.getId());
    	result &= insertRecipients(aMsg.getId(), aMsg);
    	return result;
    }
    
    /**
     * Retrieves recipients for a message
     * @param aRowId - message ID
     * @return list of recipients of the message
     * @throws SQLException
     */
    public ArrayList<String> getRecipients(long aRowId) throws SQLException {
        Cursor recipientsCursor = iDataBase.query(false, RECIPIENTS_TABLE, new String[] {KEY_MESSAGE_ID,
        		KEY_RECIPIENTS}, KEY_MESSAGE_ID + "=" + aRowId, null,
                null, null, null, null);
        ArrayList<String> recipients = new ArrayList<String>();
        int cIndex;
        // A message without recipient rows gives an empty list.
        while(recipientsCursor.moveToNext()) {
        	cIndex = recipientsCursor.getColumnIndex(KEY_RECIPIENTS);
        	recipients.add(recipientsCursor.getString(cIndex));
        }
        recipientsCursor.close();
        return recipients;
    } // getRecipients
    
    /**
     * Deletes recipients for message
     * @param aRowId - message ID
     * @return true if deletion was successful and false if not
     */
    public boolean deleteRecipients(long aRowId) {
    	return iDataBase.delete(RECIPIENTS_TABLE, 
    			KEY_MESSAGE_ID + "=" + aRowId, null) > 0;
    }
    
    /**
     * Stores a new message with the same fields and recipients and returns its row id. aMsgId must
     * exist, since getMessage returns null otherwise.
     */
    public long makeMsgCopy (long aMsgId) {
    	Message newMessage = getMessage(aMsgId);
    	return insertMessage(newMessage);
    } // makeMsgCopy



} // class DbEngine
