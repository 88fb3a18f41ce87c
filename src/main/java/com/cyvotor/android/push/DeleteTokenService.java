/*
 * On the IntentService worker thread, reads the saved push token, deletes the Firebase instance
 * ID, clears the saved token and then asks for a new one. Any exception is printed and otherwise
 * ignored.
 */
package com.cyvotor.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.cyvotor.android.helper.MyPreferences;
import com.google.firebase.iid.FirebaseInstanceId;

public class DeleteTokenService extends IntentService
{
	public static final String TAG = DeleteTokenService.class.getSimpleName();

	public DeleteTokenService()
	{
		super(TAG);
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		try
		{
			String token = MyPreferences.Companion.getPushToken();
			Log.d(TAG, "Token before deletion: " + token);
			FirebaseInstanceId.getInstance().deleteInstanceId();
			MyPreferences.Companion.savePushToken("");
			Log.d(TAG, "Getting new token");
			FirebaseInstanceId.getInstance().getToken();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
