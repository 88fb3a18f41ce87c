package com.cyvotor.android.notifications.restclient;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cyvotor.android.notifications.RestException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

class DoPostMultipart {

    void doPostMultipart(RestClient client) throws UnsupportedEncodingException,
            RestException {

        HttpPost httpPost = new HttpPost(client.url);

        MultipartEntity entity = new MultipartEntity();

        // No Content-Type is set here, because MultipartEntity supplies its own with the boundary
        // the parts are split on.
        for (NameValuePair h : client.headers) {
            System.out.println("header:" + h.getName());
            httpPost.addHeader(h.getName(), h.getValue());
        }

        if (!client.params.isEmpty()) {
            FileBody fileBody = null;

            // "file1" and "file" carry a local path to upload, all others are text parts
            for (NameValuePair p : client.params) {
                // Matching is exact and case-sensitive, and every matching pair becomes its own
                // file part.
                if (TextUtils.equals(p.getName(), "file1") || TextUtils.equals(p.getName(), "file")) {
                    File f = new File(p.getValue());
                    fileBody = new FileBody(f, getMimeType(f.getAbsolutePath()));
                    entity.addPart(p.getName(), fileBody);
                } else {
                    Charset charset = Charset.forName(HTTP.UTF_8);

                    entity.addPart(p.getName(), new StringBody(p.getValue(), charset));
                }
            }
        }
        httpPost.setEntity(entity);
        client.executeRequest(httpPost);
    }


    /**
     * For example, "/sdcard/a.jpg" passes ".jpg", giving "jpg" and then "image/jpeg". Only the
     * suffix from the last '.' is passed, so characters earlier in the path cannot stop the
     * extension lookup. A path with no '.' gives "application/octet-stream".
     */
    public static String getMimeType(String url) {
        if (url.lastIndexOf(".") < 0) {
            return "application/octet-stream";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }


}
