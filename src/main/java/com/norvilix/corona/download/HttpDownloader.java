/*
 * Declares the HTTP download contract. downloadString blocks and either returns the body or throws
 * IOException. downloadFileAsync and downloadStringAsync return at once and report through the
 * listeners, so a listener must be set before the call whose result it should receive. Each
 * completion event carries either a result (file or text) or the exception; file results also
 * carry a status code.
 */
package com.norvilix.corona.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Downloads files and strings over HTTP; results come back through the listeners.
 */
public interface HttpDownloader {

    /**
     * fileName is a bare name rather than a path, as in the tests' "c" for c.zip. nameValuePairs
     * may be null, and the tests pass null.
     */
    void downloadFileAsync( String address, String fileName, ArrayList<NameValuePair> nameValuePairs );

    String downloadString( String address, ArrayList<NameValuePair> nameValuePairs ) throws IOException;

    void downloadStringAsync( String address, ArrayList<NameValuePair> nameValuePairs );

    void setOnDownloadFileCompletedListener( OnDownloadFileCompletedListener listener );

    void setOnDownloadProgressChangedListener( OnDownloadProgressChangedListener listener );

    void setOnDownloadStringCompletedListener( OnDownloadStringCompletedListener listener );

    interface OnDownloadFileCompletedListener {
        void onDownloadFileCompleted( DownloadFileCompleted event );
    }

    /**
     * Reported while a file download runs. Both counts are long, so bodies larger than an int can
     * hold still report correctly.
     */
    interface OnDownloadProgressChangedListener {
        void onDownloadProgressChanged( long bytesReceived, long totalBytesToReceive );
    }

    interface OnDownloadStringCompletedListener {
        void onDownloadStringCompleted( DownloadStringCompleted event );
    }

    /** statusCode 0 is success; 99, 98 and 50 are the failures HttpDownloaderImpl reports. */
    class DownloadFileCompleted {
        public int statusCode;
        public Exception exception;
        public File file;
    }

    class DownloadStringCompleted {
        public String text;
        public Exception exception;
    }
}
