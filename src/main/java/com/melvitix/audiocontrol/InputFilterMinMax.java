/*
 * Restricts an Android text field to integers within a range by checking each edit against the
 * text it would produce. filter() rebuilds the would-be text and returns null to accept the edit
 * or "" to reject it, using isInRange() for the bounds.
 */
package com.melvitix.audiocontrol;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax  implements InputFilter {
	/*******************************************************************/
	/*start : 输入限制，可以制定最大最小*/
	/*******************************************************************/
	static String TAG="AW_HA";
    
    private int min, max;
    
    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }
    
 
    /**
     * With bounds 0 to 100 and "5" in the field, typing "0" gives "50" and is kept, while "500" or
     * "5a" is rejected. Empty text is accepted. A lone "-" or "." is let through so a value can be
     * started, and decimals fail parseInt and are rejected.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Remove the string out of destination that is to be replaced
            String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // Add the new string in
            newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
            if(newVal.trim().length()==0){
            	return null;
            }if(newVal.equals("-") || newVal.equals(".")){
            	if(end==0){
            		return "";
            	}
            	return newVal;
            }
            int input = Integer.parseInt(newVal);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Bounds may come in either order, so (10, -5) accepts -5 to 10 with both ends included. Equal
     * bounds accept only that value.
     */
    private boolean isInRange(int min, int max, int var) {
        if (max > min) {
            if (var >= min && var <= max){
            	return true;
            }else{
	    		return false;
            }
        } else {
            if (var >= max && var <= min){
            	return true;
            }else{
	    		return false;
            }
        }
    }
	/*******************************************************************/
    /*end : 输入限制，可以制定最大最小*/
	/*******************************************************************/

}
