package com.AlreRel.gui;

import android.graphics.Bitmap;

/**
 * Holds one contact row: icon, name and number. Nothing is checked; null is stored as given.
 */
public class ListItem {

	/**
	 * Represents an image that corresponds to the contact in the item
	 */
	private Bitmap iIcon;
	
	/**
	 * Represents the name of the contact
	 */
	private String iContactName;
	
	/**
	 * Represents the phone number of the contact
	 */
	private String iPhoneNumber;
	
	/**
	 * Construct a list item with desired data
	 * @param aIcon image of contact
	 * @param aContactName contact name
	 * @param aPhoneNumber contact phone number
	 */
	public ListItem(final Bitmap aIcon, final String aContactName, final String aPhoneNumber) {
		iIcon = aIcon;
		iContactName = aContactName;
		iPhoneNumber = aPhoneNumber;
	}
	
	/**
	 * Sets image
	 * @param aIcon images
	 */
	public void setIcon(final Bitmap aIcon) {
		iIcon = aIcon;
	}
	
	/**
	 * Sets contact name
	 * @param aContactName contact name
	 */
	public void setContactName(final String aContactName) {
		iContactName = aContactName;  
	}
	
	/**
	 * Sets contact phone number
	 * @param aPhoneNumber contact phone number
	 */
	public void setPhoneNumber(final String aPhoneNumber) {
		iPhoneNumber = aPhoneNumber;
    }
	
	/**
	 * Returns image
	 * @return image
	 */
	public Bitmap getIcon() {
		return iIcon;
    }
	
	/** 
	 * Returns contact name
	 */
	public String getContactName() {
		return iContactName;
    }
	
	/**
	 * Returns contact phone number
	 * @return contact phone number
	 */
	public String getPhoneNumber() {
        return iPhoneNumber;        
    }	
}
