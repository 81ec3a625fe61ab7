package com.AlreRel.gui;

import android.text.InputFilter;
import android.text.Spanned;

/** 
 * This class represents a input filter to be applied onto
 * an EditText screen component. According to the set min and max values this class
 * will limit user input value. The bounds may be given in either order;
 * optionally the length of the entered value can be limited too.
 */
public class InputFilterMinMax implements InputFilter {
	
	/**
	 * Holds min value
	 */
	private int iMin;
	
	/**
	 * Holds max value
	 */
	private int iMax;	
	
	/**
	 * Holds max possible length of entered value
	 */
	private int iMaxLength;

	/**
	 * Sets desired min and max values
	 * @param aMin min value
	 * @param aMax max value
	 */
    public InputFilterMinMax(final int aMin, final int aMax) {
        iMin = aMin;
        iMax = aMax;
        // -1 means no length limit.
        iMaxLength = -1;
    }

    /**
     * 
     * @param aMin min value
     * @param aMax max value
     */
    public InputFilterMinMax(final String aMin, final String aMax) {
        iMin = Integer.parseInt(aMin);
        iMax = Integer.parseInt(aMax);
        iMaxLength = -1;
    }
    
    /**
     * 
     * @param aMin min value
     * @param aMax max value
     * @param aMaxLen max value length
     */
    public InputFilterMinMax(final String aMin, final String aMax, final String aMaxLen) {
        iMin = Integer.parseInt(aMin);
        iMax = Integer.parseInt(aMax);
        iMaxLength = Integer.parseInt(aMaxLen);
    }

    /**
     * determines whether the aNumToCheck belongs to the interval of aMin and aMax values 	
     * @param aMin minimum value to check
     * @param aMax maximum value to check
     * @param aNumToCheck the value to check
     * @return true in case if the aNumToCheck is in interval [aMin, aMax]
     */
    private boolean isInRange(final int aMin, final int aMax, final int aNumToCheck) {
        boolean result = true;
        
        // Equal bounds take the else branch and accept only that value. Reversed bounds work too:
        // (10, 1) accepts 1..10.
        if (aMax > aMin) {
            if (aNumToCheck < aMin || aNumToCheck > aMax) {
                result = false;
            }
        } else {
            if (aNumToCheck < aMax || aNumToCheck > aMin) {
                result = false;
            }
        }
        return result;
    }

	@Override
	public CharSequence filter(final CharSequence aSource, final int aStart, final int aEnd, final Spanned aDest,
			final int aDstart, final int aDend) {
		
		CharSequence result = "";
		try {
            // the entered text itself must be a number
            int input = Integer.parseInt(aSource.toString());
            // The candidate is the existing text with the new text put in place of the replaced
            // range aDstart..aDend, at the cursor when nothing is selected.
            String inputStr =  aDest.toString().substring(0, aDstart) + aSource.toString()
                    + aDest.toString().substring(aDend);
            
            // if max value length is set up and its length is exceeded do not allow to enter
            // any new symbols
            if (iMaxLength != -1 && inputStr.length() > iMaxLength) {
            	return result;
            }
            
            // Values beyond int range throw and are rejected like any other non-number.
            input = Integer.parseInt(inputStr);           
            if (isInRange(iMin, iMax, input)) {
            	result = aSource.toString();
            }
        } catch (NumberFormatException nfe) { 			
        }		
		// "" drops the typed text; the unchanged source accepts it. Example range 1..31: "3" plus
		// "5" gives 35 and is dropped.
		return result;
	}
       
}
