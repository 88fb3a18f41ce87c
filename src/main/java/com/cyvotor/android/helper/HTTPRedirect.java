/*
 * Each getRedirectLink call starts a new background thread whose run body is empty, then returns
 * at once without waiting for it.
 */
package com.cyvotor.android.helper;

import java.io.IOException;

public class HTTPRedirect {
    public static void getRedirectLink(final String fileUrl) throws IOException {
        Thread thread = new Thread() {
            @Override
            public void run() {
            }
        };
        thread.start();
    }
}
