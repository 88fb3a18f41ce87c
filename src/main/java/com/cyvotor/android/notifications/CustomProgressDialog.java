/*
 * A title-less progress dialog that the user cannot cancel, showing a message passed in by the
 * caller in the custom_progress_dialog layout. The constructor sets up keys, the window feature
 * and the content before anything can show it. dismiss swallows IllegalArgumentException, so
 * dismissing after the window is gone only logs.
 */
package com.cyvotor.android.notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.cyvotor.android.helper.Logger;
import com.cyvotor.android.library.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, String strMessage) {

        super(context);
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of Search or Menu (repeat count 0) is consumed; repeats and
                // every other key fall through to default handling.
                if ((keyCode ==  KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Android requires requestWindowFeature before setContentView, or it throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);

        TextView loadingMsg = (TextView) findViewById(R.id.loadingMsg);
        loadingMsg.setText(strMessage);

        // Back presses and outside touches cannot close it; only dismiss does.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            System.out.println("IllegalArgumentException exception");
            Logger.Companion.i("Temp", "IllegalArgumentException exception");
        }
    }
}
