/*
 * Stand-in for the game189 SMS billing service, which can't be had here. It never charges: every
 * fee is reported as failed and checkFee answers unpaid.
 */
package cn.game189.sms;

import android.app.Activity;

public class SMS {
	/** Error code reported for every fee: no billing service is present. */
	public static final int ERR_NO_SERVICE = -1;

	public static boolean checkFee(String feeName, Activity activity, SMSListener listener,
			String feeCode, String tip, String okInfo, boolean isRepeat) {
		listener.smsFail(feeName, ERR_NO_SERVICE);
		return false;
	}
}
