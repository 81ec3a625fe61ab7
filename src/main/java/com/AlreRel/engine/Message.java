package com.AlreRel.engine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents one scheduled SMS message
 */
public class Message {

	// Sending messages states 
	/** Message waiting to send*/
	public static final int STATE_SCHEDULED			= 0;
	/** Message has been already sent*/
	public static final int STATE_FINISHED			= 1;
	/** Valid period expired - message was awaiting in sender too long*/
	public static final int STATE_VALID_PERIOD_FAILED	= 2;
	/** Profile for sending is disabled, so sending will not happen */
	public static final int STATE_DISABLED			= 3;
	/** SMS message is in progress */
	public static final int STATE_SENDING_IN_PROGRESS	= 4;
	/** System error appeared */
	public static final int STATE_SENDING_FAILED		= 5;
	
	// Repeat
	/** Repeat never*/
	public static final int REPEAT_NEVER 		= 0;
	/** Repeat every day*/
	public static final int REPEAT_EVERY_DAY 	= 1;
	/** Repeat every week*/
	public static final int REPEAT_EVERY_WEEK 	= 2;
	/** Repeat every two weeks*/
	public static final int REPEAT_EVERY_TWO_WEEKS = 3;
	/** Repeat every month*/
	public static final int REPEAT_EVERY_MONTH 	= 4;
	/** Repeat every year*/
	public static final int REPEAT_EVERY_YEAR	= 5;
	
	// Validations
	public static final int OWN_VALID_PERIOD 	= 4;
	
	/** 1 hour "constant" for valid period */
	public static final int VALID_1_HOUR	 	= 0;
	/** 2 hours "constant" for valid period */
	public static final int VALID_2_HOURS		= 1;
	/** 6 hours "constant" for valid period */
	public static final int VALID_6_HOURS		= 2;
	/** 12 hours "constant" for valid period */
	public static final int VALID_12_HOURS		= 3;
	
	/** 1 hour value for valid period*/
	public static final int VALID_1_HOUR_VALUE	= 1;
	/** 2 hours value for valid period*/
	public static final int VALID_2_HOURS_VALUE	= 2;
	/** 6 hours value for valid period*/
	public static final int VALID_6_HOURS_VALUE	= 6;
	/** 12 hours value for valid period*/
	public static final int VALID_12_HOURS_VALUE	= 12;
	/** Always valid constant value for valid period*/
	public static final int VALID_ALWAYS_VALUE	= 0;
	
	
	// Bundle keys
	/** Calendar key used in Bundle*/
	public static String CALENDAR_KEY			= "CALENDAR";
	/** Recipients key used in Bundle*/
	public static String RECIPIENTS_KEY 		= "RECIPIENTS";
	/** Msg text key used in Bundle*/
	public static String MSG_TEXT_KEY 			= "MSG_TEXT";
	/** Repeat mode key used in Bundle*/
	public static String REPEAT_MODE_KEY 		= "REPEAT_MODE";
	/** Valid period key used in Bundle*/
	public static String VALID_PERIOD_KEY 		= "VALID_PERIOD";
	/** Message ID key used in Bundle*/
	public static String MESSAGE_ID_KEY 		= "MESSAGE_ID";
	/** Sending status key used in Bundle*/
	public static String SENDING_STATUS_KEY		= "SENDING_STATUS";
	
	
	/** List of message recipients*/
	private ArrayList<String> iRecipients;

	/** Message body*/
	private String iMsgText = "";
	
	/** Repeat mode */
	private int iRepeatMode = REPEAT_NEVER;
	
	/** Valid period */
	private int iValidPeriod = VALID_ALWAYS_VALUE;

	/** Date of sending this message*/
	private Date iSendingDate = Calendar.getInstance().getTime();
	
	/** Internal msg ID */
	private long iId;
	
	/** Message sending status */
	private int iSendingStatus = STATE_SCHEDULED;
	
	/**
	 * Constructor.
	 */
	public Message() {
		// Recipients start as an empty list so equals and sending can iterate without a null
		// check; text starts empty and the date at construction time.
		iRecipients = new ArrayList<String>();
	}

	/**
	 * Constructor
	 * @param aId aId
	 * @param aRecipients aRecipients
	 * @param aMsg aMsg
	 * @param aRepeat aRepeat
	 * @param aValidPeriod aValidPeriod
	 * @param aDate aDate
	 * @param aSendingStatus Status
	 */
	public Message(long aId,
				   ArrayList<String> aRecipients,
				   String aMsg, 
				   int aRepeat, 
				   int aValidPeriod, 
				   Date aDate,
				   int aSendingStatus) {
		iId 			= aId;
		// The caller's list is stored as is, not copied, so later changes to that list also change
		// this message's recipients.
		iRecipients 	= aRecipients;
		iMsgText 		= aMsg;
		iRepeatMode 	= aRepeat;
		iValidPeriod 	= aValidPeriod;
		iSendingDate	= aDate;
		iSendingStatus = aSendingStatus;
		
	}
	
	/**
	 * Set recipients
	 * @param aRecipients recipients
	 */
	public void setRecipients(ArrayList<String> aRecipients) {
		iRecipients = aRecipients;
	}
	
	/**
	 * Set message text
	 * @param aMsgText message text
	 */
	public void setMsgText(String aMsgText) {
		iMsgText = aMsgText;
	}

	/**
	 * Set message repeat period 
	 * @param aRepeatMode repeat
	 */
	public void setRepeatMode(int aRepeatMode) {
		iRepeatMode = aRepeatMode;
	}

	/**
	 * Set valid period for this message
	 * @param aValidPeriod period
	 */
	public void setValidPeriod(int aValidPeriod) {
		iValidPeriod = aValidPeriod;
	}

	/**
	 * Set message sending date
	 * @param aSendingDate sending date
	 */
	public void setSendingDate(Date aSendingDate) {
		iSendingDate = aSendingDate;
	}
	
	/**
	 * Set message ID
	 * @param aId id
	 */
	public void setId(long aId) {
		iId = aId;
	}
	
	/**
	 * Set message sending status 
	 * @param status status
	 */
	public void setSendingStatus(int status) {
		this.iSendingStatus = status;
	}
	
	/**
	 * Get message recipients
	 * @return recipients
	 */
	public ArrayList<String> getRecipients() {
		return iRecipients;
	}

	/**
	 * Get message text
	 * @return message text 
	 */
	public String getMsgText() {
		return iMsgText;
	}

	/**
	 * Get message repeat mode
	 * @return repeat mode - one of REPEAT_ constants
	 */
	public int getRepeatMode() {
		return iRepeatMode;
	}

	/**
	 * Get message valid period
	 * @return valid period in seconds
	 */
	public int getValidPeriod() {
		// Zero (VALID_ALWAYS_VALUE) means the message never expires; MessageEngine.isValid adds
		// any other value as seconds to the sending date.
		return iValidPeriod;
	}

	/**
	 * Get message sending date
	 * @return sending date
	 */
	public Date getSendingDate() {
		return iSendingDate;
	}
	
	/** 
	 * Get message id
	 * @return id
	 */
	public long getId() {
		return iId;
	}
	
	/**
	 * Get sending status
	 * @return status
	 */
	public int getSendingStatus() {
		return iSendingStatus;
	}

	/**
	 * Equality is by content only; two messages with different ids or sending states but the same
	 * recipients, text, repeat mode, valid period and date are equal.
	 */
	@Override
	public boolean equals(Object aObject) {
		boolean lReturn = true;
		// Same reference: lReturn stays true.
		if (this == aObject) {
            //compare reference to itself
        } else if (!(aObject instanceof Message)) {
            //compare instance type
        	lReturn = false;
        } else {
        	// compare attributes
        	Message lMessage = (Message)aObject;
                        
            // Id and sending status are deliberately left out of the comparison. This side's
            // recipients, text and date must be non-null, since equals is called on them.
            if (!iRecipients.equals(lMessage.iRecipients) || 
                !iMsgText.equals(lMessage.iMsgText) || 
                !(iRepeatMode == lMessage.iRepeatMode) ||
                !(iValidPeriod == lMessage.iValidPeriod) || 
                !iSendingDate.equals(lMessage.iSendingDate)) {
            	lReturn = false;
            }
        }
        
        return lReturn;
	}
}
