/*
 * Package-private Integer status codes; DownloadDatabase writes the first three to the status
 * column, and 1 matches that column's default.
 */
package com.norvilix.corona.download;

public class DownloadStatus {

    static final Integer BEFORE_DOWNLOAD = 1;
    static final Integer DOWNLOADING = 2;
    static final Integer DOWNLOAD_SUCCESS = 3;
    
    
    static final Integer NETWORK_ERROR = 4;
    static final Integer STORAGE_FULL = 5;
    static final Integer NO_DOWNLOAD_URL = 6;
    
}
