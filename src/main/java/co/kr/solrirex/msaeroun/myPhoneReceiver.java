package co.kr.solrirex.msaeroun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class myPhoneReceiver extends BroadcastReceiver 
{
	@Override
//	started by android.intent.action.PHONE_STATE: hands the call state to myPhoneStateListener
	public void onReceive(Context context, Intent intent) 
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(new myPhoneStateListener(context, intent), PhoneStateListener.LISTEN_CALL_STATE);
	}
}
