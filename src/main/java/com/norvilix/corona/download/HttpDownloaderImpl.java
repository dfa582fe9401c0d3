/*
 * Downloads files and text over HTTP on AsyncTasks and reports to optional listeners on the UI
 * thread. A file download first sends a GET, or a POST when form pairs are given, only to read the
 * length, then reopens the URL with a Range header and appends to a .zip under cacheDir/.norvilix,
 * resuming any partial file. Progress is published per 32 KiB chunk, and the outcome becomes
 * status code 0, 50 or 99. statusCode, isCancel and input are outer fields shared with the running
 * task, so a second concurrent file download on one instance would overwrite them.
 */
package com.norvilix.corona.download;

import android.os.AsyncTask;

import com.norvilix.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloaderImpl implements HttpDownloader {
    
    /**
     * Each downloaded file gets its own subdirectory below this base.
     */
    private String rootPath;
    
    private HttpDownloader.OnDownloadFileCompletedListener mOnDownloadFileCompletedListener;
    private HttpDownloader.OnDownloadProgressChangedListener mOnDownloadProgressChangedListener;
    private HttpDownloader.OnDownloadStringCompletedListener mOnDownloadStringCompletedListener;

    /**
     * The latest file task, which the cancel methods stop; null until downloadFileAsync runs.
     */
    DownloadFileAsyncTask task;

    public HttpDownloaderImpl(String CacheDir) {
        // All downloads go under the .norvilix directory inside the given cache directory.
        rootPath = CacheDir + File.separator + ".norvilix";
    }


    @Override
    public void downloadFileAsync( String address, String fileName, ArrayList<NameValuePair> nameValuePairs ) {
        // A directory named fileName is created and the file is written inside it, with Download
        // adding ".zip"; for example "a" becomes root/.norvilix/a/a.zip.
        File downDir = new File(rootPath + File.separator + fileName);

        if ( !downDir.exists() ){
            downDir.mkdirs();
        }

        task = new DownloadFileAsyncTask(nameValuePairs);
        task.execute( address,  downDir.toString()+File.separator+fileName  );
        // Keeps only the last path segment, e.g. "video/ep1" gives "ep1"; it is set after the task
        // has already started.
        this.fileName=fileName.substring(fileName.lastIndexOf("/")+1,fileName.length() );
        Log.debug("Download", "FILE NAME : "+this.fileName);
    }
    
    /**
     * Needs an earlier downloadFileAsync, since task is null before it. cancel(true) interrupts
     * the worker, and isCancel stops the read loop before it writes the next chunk.
     */
    public void downloadFileCancel() throws IOException {
        task.cancel(true);
        isCancel = true;
    }
    
    public void downloadFileFail() throws IOException {
        task.cancel(true);
        isCancel = true;
    }
    
    /**
     * Blocks the calling thread. Null pairs send a GET, otherwise a form-encoded POST;
     * BasicResponseHandler returns the body and throws HttpResponseException, an IOException, for
     * status 300 or above.
     */
    @Override
    public String downloadString( String address, ArrayList<NameValuePair> nameValuePairs ) throws IOException {
        HttpClient client =  new DefaultHttpClient();
        
        HttpUriRequest request;
        if ( nameValuePairs == null ) {
            request = new HttpGet( address );
        } else {
            HttpPost post = new HttpPost( address );
            post.setEntity( new UrlEncodedFormEntity(nameValuePairs) );
            request = post;
        }
        
        ResponseHandler<String> handler = new BasicResponseHandler();
        
        return client.execute( request, handler );
    }

    @Override
    public void downloadStringAsync( String address, ArrayList<NameValuePair> nameValuePairs ) {
        new DownloadStringAsyncTask( nameValuePairs ).execute( address );
    }

    @Override
    public void setOnDownloadFileCompletedListener( HttpDownloader.OnDownloadFileCompletedListener listener ) {
        mOnDownloadFileCompletedListener = listener;
    }

    /**
     * Called from onPostExecute, so on the UI thread; with no listener set, the event is dropped.
     */
    void invokeOnDownloadFileCompletedListener( HttpDownloader.DownloadFileCompleted event ) {
        if ( mOnDownloadFileCompletedListener != null ) {
            mOnDownloadFileCompletedListener.onDownloadFileCompleted( event );
        }
    }

    @Override
    public void setOnDownloadProgressChangedListener( HttpDownloader.OnDownloadProgressChangedListener listener ) {
        mOnDownloadProgressChangedListener = listener;
    }

    /**
     * Called through onProgressUpdate on the UI thread with the bytes on disk so far, resumed
     * bytes included, and the total.
     */
    void invokeOnDownloadProgressChangedListener( long bytesReceived, long totalBytesToReceive ) {
        if ( mOnDownloadProgressChangedListener != null ) {
            mOnDownloadProgressChangedListener.onDownloadProgressChanged( bytesReceived, totalBytesToReceive );
        }
    }
    

    @Override
    public void setOnDownloadStringCompletedListener( HttpDownloader.OnDownloadStringCompletedListener listener ) {
        mOnDownloadStringCompletedListener = listener;
    }

    void invokeOnDownloadStringCompletedListener( HttpDownloader.DownloadStringCompleted event ) {
        if ( mOnDownloadStringCompletedListener != null ) {
            mOnDownloadStringCompletedListener.onDownloadStringCompleted( event );
        }
    }

  //--------------------------------------------------------------------------------------
    // 입력 스트림 전체를 byte 배열로 읽음
    
    public byte[] getBytesFromInputStream(InputStream is, long length, long seq) throws IOException {

        // The whole stream goes into one array, so a length above Integer.MAX_VALUE cannot be held
        // and is rejected; seq only labels the messages.
        if (length > Integer.MAX_VALUE) {
            //To long
            throw new IOException("file is too large. [seq="+ seq +"]");
        }
        
        byte[] bytes = new byte[(int) length];
    
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop continues until the buffer is full
        // or read returns -1 at end of stream.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        // E.g. length 100 with only 60 bytes available leaves offset at 60 and throws here; the
        // stream is closed only on success.
        if (offset < bytes.length) {
            throw new IOException("could not completely read file. [seq="+ seq +"]");
        }
        is.close();
        
        return bytes;
    }
    
    private String fileName="";
    private final String TAG = "HttpDownloader";
    
    String tag ="unagel";
    
    /**
     * Outcome of the current file download: 0 success, 50 a read timeout inside a fixed byte
     * window, 99 any other failure. doInBackground resets it and copies it into the event.
     */
    int statusCode = 0;
    
    /**
     * volatile because the cancel methods set it on the UI thread while the worker thread polls it
     * in the read loop.
     */
    volatile boolean isCancel = false;
    
    /**
     * Stream of the range request, kept here so Download can close it after the loop.
     */
    InputStream input = null;
    InputStream is = null;
    
    private class DownloadFileAsyncTask extends AsyncTask<String, Long, HttpDownloader.DownloadFileCompleted> {

        /** A null list sends a GET; otherwise the pairs are POSTed. */
        private ArrayList<NameValuePair> nameValuePairs;
        DownloadFileAsyncTask(ArrayList<NameValuePair> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
        }
        
        
        /**
         * path has no extension and ".zip" is appended to it. totalBytes is the length from the
         * probe request. A file longer than totalBytes is recreated empty, and a shorter one is
         * kept and appended to.
         */
        public void Download(String path, String myURL, long totalBytes) throws IOException {
        
            long lenghtOfFile=0;
            File file = new File(path+".zip");
            Log.debug(TAG , "FILE PATH ===> "+file);
            if (!file.exists()){
                file.createNewFile();
            } else if ( file.length() > totalBytes ) {
                file.delete();
                Log.debug(TAG, "EXISTING FILE LENGTH IS BIGGER THAN TOTAL so file is deleted ==> length : "+file.length()+" , total "+totalBytes);
                file.createNewFile();
            }

            RandomAccessFile output = new WeakReference<RandomAccessFile>(new RandomAccessFile(file.getAbsolutePath(), "rw")).get();

            long fileSize = output.length();
            // Writes start after the bytes already on disk; e.g. with 4000 of 10000 bytes present,
            // the request carries "Range: bytes=4000-10000".
            output.seek(fileSize); // Resume file
        
            URLConnection conn = null;
           
                URL url;
                try {
                    String total = Long.toString(totalBytes);
                    url = new URL(myURL);
                    conn = url.openConnection();
                    conn.setRequestProperty("Range", "bytes=" + Long.toString(fileSize) + "-" + total);
                    // A connect attempt fails after 6 s, and a stall between reads raises
                    // SocketTimeoutException after 3 s, which the read loop handles.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(3000);
                    conn.connect();
                    // A server that ignores Range answers 200 with the whole body, which then
                    // replaces the partial file instead of being appended to it.
                    if (fileSize > 0 && conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                        output.setLength(0);
                        fileSize = 0;
                    }
                    // Length of the ranged reply, or -1 if unknown; e.g. 6000 remaining plus 4000
                    // on disk gives 10000. With -1 the sum falls below fileSize and no data is
                    // read.
                    long remains = conn.getContentLength();
                    lenghtOfFile = remains + fileSize;
                
                } catch (Exception e) {
                     statusCode=99;
                }
            
            // A file already at full length is reported complete without reading from the
            // connection.
            if (fileSize == totalBytes) {
                publishProgress(totalBytes, totalBytes);
                output.close();
            } else if (fileSize < totalBytes) {
            
                try {
                
                    input = conn.getInputStream();
                    byte data[] = new byte[1024 * 32];

                    // Counting from fileSize makes progress cover the whole file, not just this
                    // session.
                    long countAll = fileSize;

                    if (fileSize < lenghtOfFile) {
                        try {
                            int count;
                            while ((count = input.read(data)) != -1) {  // save file
                            
                                // The chunk just read is dropped on cancel, so the file holds only
                                // written chunks and a later call resumes from its length.
                                if (isCancel) {
                                    break;
                                }
                            
                                output.write(data, 0, count);
                                countAll += count;
                            
                                publishProgress(countAll, totalBytes);
                            }
                        
                        } catch (SocketTimeoutException e) {
                            Log.error(TAG, "SocketTimeoutException Occured while Downloading", e);
                            // A read timeout while the byte count lies inside this fixed window
                            // reports 50; a timeout anywhere else reports 99.
                            if (40894464L <= countAll && countAll <= 45088768L) {
                                statusCode = 50;
                            } else {
                                statusCode = 99;
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Exception Occured while Downloading", e);
                    statusCode = 99;
                }
                // output is closed first, so a null input from a failed connection cannot leave
                // the file open; the NullPointerException that follows is swallowed.
                try {
                
                    output.close();
                    input.close();
                } catch (Exception ignored) {
                    // totally ignored
                }
            }
        }


        @Override
        protected HttpDownloader.DownloadFileCompleted doInBackground( String ... params ) {

            DownloadFileCompleted event = new DownloadFileCompleted();
            // Clears the cancel flag and status left over from an earlier download on this instance.
            isCancel = false;
            statusCode = 0;
            try {
                
                HttpResponse response;
                HttpClient client =  new DefaultHttpClient();

                // Turns off the Expect: 100-continue handshake so a POST sends its body at once.
                client.getParams().setParameter("http.protocol.expect-continue", false);
                client.getParams().setParameter("http.connection.timeout", 2000);
                client.getParams().setParameter("http.socket.timeout", 2000);


                if( nameValuePairs == null ) {
                    HttpGet request = new HttpGet(params[0]);
                    response = client.execute(request);
                } else {
                    HttpPost request = new HttpPost(params[0]);
                    request.setEntity( new UrlEncodedFormEntity(nameValuePairs) );
                    response = client.execute(request);
                }
                
                HttpEntity entity = response.getEntity();
                // An unknown length (-1) or an empty body is treated as a failure.
                long lenghtOfFile = entity.getContentLength();
                // Only the length is needed; the body is left unread and the connection closed.
                client.getConnectionManager().shutdown();
                if ( lenghtOfFile > 0 ) {
                    Download(params[1],params[0],lenghtOfFile);
                } else {
                    statusCode=99;
                }
                
            } catch (IOException e) {
                // The exception is kept on the event for the listener, next to code 99.
                event.exception = e;

                e.printStackTrace();
                statusCode=99;

            }
                
            // Only 99, 98 and 50 are passed on; any other value becomes 0.
            if(statusCode==99) {
                event.statusCode = 99;
            } else if (statusCode == 98) {
                event.statusCode = 98;
            } else if (statusCode == 50) {
                event.statusCode = 50;
            } else {
                event.statusCode = 0;
            }

            return event;
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // values are (bytes so far, total bytes), as given to publishProgress.
            invokeOnDownloadProgressChangedListener( values[0], values[1] );
        };

        @Override
        protected void onPostExecute(HttpDownloader.DownloadFileCompleted result) {
            // A cancelled task clears isCancel and does not call the listener.
            if( isCancelled() ){
                isCancel = false;
            } else {
                // doInBackground does not assign event.file. When it is null, downloadFileCancel
                // marks the finished task cancelled and sets isCancel before the listener runs,
                // and the next doInBackground clears the flag.
                if(result.file==null){
                    try {
                        downloadFileCancel();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    invokeOnDownloadFileCompletedListener(result);
                } else {
                    invokeOnDownloadFileCompletedListener(result);
                }
            }
        }
    }
    
    /**
     * Runs downloadString off the UI thread. On failure, text is not assigned and exception holds
     * the IOException; the listener gets the event either way on the UI thread.
     */
    private class DownloadStringAsyncTask extends AsyncTask<String, Void, HttpDownloader.DownloadStringCompleted> {
        
        private ArrayList<NameValuePair> nameValuePairs;
        
        DownloadStringAsyncTask( ArrayList<NameValuePair> nameValuePairs ) {
            this.nameValuePairs = nameValuePairs;
        }

        @Override
        protected HttpDownloader.DownloadStringCompleted doInBackground( String ... params ) {
            Log.error( "DownloadStringCompleted", "DownloadStringCompleted");
            HttpDownloader.DownloadStringCompleted event = new HttpDownloader.DownloadStringCompleted();
            
            try {
                event.text = downloadString( params[0] , nameValuePairs );
            } catch( IOException e ) {
                event.exception = e;
            }
            
            
            return event;
        } 

        @Override
        protected void onPostExecute( HttpDownloader.DownloadStringCompleted result ) {
            Log.error( "DownloadStringCompleted", "onPostExecute");
            invokeOnDownloadStringCompletedListener( result );
        }
    }
    
    
}
