/*
 * Streams a file as an OkHttp request body in 2048-byte chunks while posting UploadFileEvent
 * progress percentages on the event bus. The constructor clears the app-wide cancel flag in FCApp,
 * posts a 0% event and registers on the bus; onCancelUploadEvent then sets that flag, and writeTo
 * checks it before each chunk and unregisters when it stops. setMediaType supplies the string that
 * contentType parses. Within one writeTo the percentage only rises.
 */
package com.cyvotor.android.helper;

import com.cyvotor.android.FCApp;
import com.cyvotor.android.events.CancelUploadEvent;
import com.cyvotor.android.events.UploadFileEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private static final String TAG = "ProgressRequestBody";

    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private File mFile;
    private String mPath;
    private String mediaType;
    /**
     * Set once in the constructor; image uploads pause after every chunk.
     */
    private boolean isImage = false;
    private int indexOfFile;
    private int totalFiles;
    /**
     * Highest percentage reached so far, reset to 0 when writeTo ends.
     */
    private int overallProgress = 0;
    private long DELAY_BETWEEN_EVENTS = 100L;
    /**
     * Zero means no throttled event has been sent yet.
     */
    private long timeFromLastEvent = 0;

    ExecutorService executorService = Executors.newSingleThreadExecutor();

    public ProgressRequestBody(File file, int _indexOfFile, int _totalFiles) {
        // The flag is shared by every upload, so an earlier cancel would otherwise stop this one
        // at its first chunk.
        FCApp.Companion.setCancelGlobalUpload(false);
        mFile = file;
        indexOfFile = _indexOfFile;
        totalFiles = _totalFiles;
        BusProvider.Companion.post(new UploadFileEvent(_totalFiles, _indexOfFile, 0));
        // Lets onCancelUploadEvent receive cancels until writeTo's finally block unregisters.
        BusProvider.Companion.register(this);
        isImage = AttachmentsHelper.Companion.isImage(file);
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;

        try {
            int read;
            // Stop as soon as the upload is cancelled, before reading the next chunk
            while (!FCApp.Companion.getCancelGlobalUpload() && (read = in.read(buffer)) != -1) {
                // Taken after the current chunk is counted: a 10240-byte file reaches
                // 20, 40, 60, 80, 100. An empty file reads -1 at once, so fileLength is
                // never zero here.
                int newOverallProgress = (int) (100 * (uploaded + read) / fileLength);
                // Keeps the posted percentage from ever going down.
                if (overallProgress < newOverallProgress) {
                    overallProgress =  newOverallProgress;
                }

                // 100% bypasses the throttle so the final state is always posted; other values go
                // out at most once per 100 ms.
                if (overallProgress == 100 || canSendEvent()) {
                    BusProvider.Companion.post(new UploadFileEvent(totalFiles, indexOfFile, overallProgress));
                }

                Logger.Companion.i(TAG, "file: " + indexOfFile + " progress:" + overallProgress);

                uploaded += read;

                try{
                    sink.write(buffer, 0, read);
                } catch (Exception e){
                    e.printStackTrace();
                    // Rethrown so OkHttp sees the failure and the loop ends.
                    throw e;
                }
                if (isImage){
                    try {
                        // Adds 100 ms per 2048-byte chunk: a 1 MiB image is 512 chunks, about 51
                        // seconds extra.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // The interrupt is only logged and the upload continues.
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            Logger.Companion.i(TAG, "file: " + indexOfFile + " closing");
            // Lets a repeated writeTo on this body start counting from 0 again.
            overallProgress = 0;
            in.close();
            // Unregisters whether the upload finished or was cancelled.
            BusProvider.Companion.unregister(this);
        }
    }

    private Boolean canSendEvent() {
        // The first call always passes; after that, only when more than 100 ms have passed since
        // the last event sent.
        if (timeFromLastEvent == 0 || ((System.currentTimeMillis() - timeFromLastEvent) > DELAY_BETWEEN_EVENTS)) {
            timeFromLastEvent = System.currentTimeMillis();
            return true;
        }
        return false;

    }

    @Subscribe
    public void onCancelUploadEvent(CancelUploadEvent event) {
        Logger.Companion.i(TAG, "onCancelUploadEvent");
        // writeTo of any registered body sees this before reading its next chunk.
        FCApp.Companion.setCancelGlobalUpload(event.isCancelled());
    }
}
