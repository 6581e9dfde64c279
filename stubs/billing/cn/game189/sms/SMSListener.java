/*
 * Stand-in for the listener of the game189 SMS billing service, which can't be had here: only the
 * callbacks that MActivity implements.
 */
package cn.game189.sms;

public interface SMSListener {
	void smsOK(String feeName);

	void smsFail(String feeName, int errCode);

	void smsCancel(String feeName, int errCode);
}
