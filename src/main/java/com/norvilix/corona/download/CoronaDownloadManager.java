/*
 * Queues and runs file downloads for a Lua runtime and exposes seven functions to Lua in a
 * "downloadManager" table. Lua calls add product ids to a map of DownloadObject entries and to a
 * FIFO queue. One object at a time is the current download: a worker thread resolves its URL,
 * either from a given URL or from a server lookup, checks free storage, and then starts the
 * object's own Runnable, which drives an HttpDownloaderImpl on a private Looper. A completion
 * callback chains to the next queued item, and getStatus reports per-object progress plus the
 * shared manager_status as JSON. A DownloadDatabase mirrors tasks, results and queue order so that
 * onStarted can rebuild the map and queue; the Lua functions depend on the cache directory and
 * database that onStarted sets up.
 */
package com.norvilix.corona.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;
import com.norvilix.common.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each construction stores itself in the static instance, so getInstance returns the most recently
 * constructed manager, or null before any exists.
 */
public class CoronaDownloadManager implements CoronaRuntimeListener {
	
	private static final String TAG = "DownloadManager";
	
	private static CoronaDownloadManager instance = null;
	private Context context;
    /**
     * Root for downloaded content and the database. It is the external cache directory when one is
     * available, otherwise the internal cache directory, and it is set in onStarted.
     */
    private String CacheDir;
    private DownloadDatabase mDownloadDatabase;
    /**
     * Android device id; it is sent as the uuid query parameter in insertQueue's server lookup.
     */
    private String uuid;
        
    /**
     * Manager-wide state, also written from worker threads. BEFORE_DOWNLOAD means idle, and
     * download, resume and the Lua resume function only start work in that state.
     */
    private Integer manager_status = DownloadStatus.BEFORE_DOWNLOAD;
    /**
     * The current download. poll removes it from downloadQueue, and it stays set after a final
     * failure so that a retry can restart it.
     */
    private DownloadObject downloadingObj = null;
    
	/**
	 * Every known product keyed by id, including finished and failed ones; getStatus reports
	 * exactly this map.
	 */
	private Hashtable<Integer, DownloadObject> downloadObjects = new Hashtable<Integer, DownloadObject>();
    /**
     * Objects waiting their turn in FIFO order, never including downloadingObj once it has been
     * polled.
     */
    private LinkedList<DownloadObject> downloadQueue = new LinkedList<DownloadObject>();
    
    public static CoronaDownloadManager getInstance() {
    	return instance;
    }
    
	public CoronaDownloadManager(){
		instance = this;
	}
	
	/**
	 * Rebuilds state from two cursors. The download table recreates objects with percent, version,
	 * success flag and, when not server-sourced, URL. The queue table then re-enqueues unfinished
	 * ones in cursor order, creating a bare object for ids missing from the first table.
	 */
	private void initDatafromDB() {
		Cursor cursor = mDownloadDatabase.getDownloadData();
		
		if(cursor.moveToFirst()){
			do{
				String productId = cursor.getString(cursor.getColumnIndex("_id"));
				Integer percent = cursor.getInt(cursor.getColumnIndex("_percent"));
				Integer status = cursor.getInt(cursor.getColumnIndex("_status"));
				String ver = cursor.getString(cursor.getColumnIndex("_version"));
				boolean isNeedServer = cursor.getInt(cursor.getColumnIndex("_isneedserver")) == 1;
				Log.info(TAG, "[initDatafromDB] productId => " + productId + " , percent => " + percent + " , status => " + status + " , isNeedServer=>" + isNeedServer);
				// Ids are stored as text; a non-numeric id makes parseInt throw and stops the
				// restore.
				Integer pid = Integer.parseInt(productId);
				DownloadObject downObj = new DownloadObject(pid);
				downObj.percent = percent.intValue();
				// An empty stored version counts as unknown, so downloadStart skips its version
				// comparison and deletion.
				downObj.ver = (ver == null || ver.length() <= 0) ? null : ver;
				downObj.isNeedServer = isNeedServer;
				if(!isNeedServer) {
					String url = cursor.getString(cursor.getColumnIndex("_url"));
					Log.info(TAG, "[initDatafromDB] productId => " + productId + " , url => " + url);
					// setUrl assigns url before cutting the path, so a URL with no '.' after its
					// last '/' throws and leaves url set but path null; the exception is only
					// printed.
					try {
						downObj.setUrl(url);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				// Only success is restored; every other stored status falls back to the
				// BEFORE_DOWNLOAD default.
				if(status == DownloadStatus.DOWNLOAD_SUCCESS){
					downObj.status = DownloadStatus.DOWNLOAD_SUCCESS;
				}
				downloadObjects.put(pid, downObj);
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		cursor = mDownloadDatabase.getQueueData();
		if(cursor.moveToFirst()){
			do{				
				String productId = cursor.getString(cursor.getColumnIndex("_id"));
				Integer pid = Integer.parseInt(productId);
				DownloadObject downObj = downloadObjects.get(pid);
				if(downObj == null) {
					downObj = new DownloadObject(pid);
					downloadObjects.put(pid, downObj);
				}
					
				// Finished products stay in the map for status reporting but are not queued again.
				if(downObj.status != DownloadStatus.DOWNLOAD_SUCCESS) {
					insertQueue(downObj);
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		// Rewrites the stored queue to match memory; downloadingObj is still null here, so orders
		// start at 1.
		refreshQueue();
	}
	
	/**
	 * register builds the global "downloadManager" table from the functions' getName values and
	 * leaves it on the stack, so pop(1) restores the stack.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		
		final LuaState L = runtime.getLuaState();
		final NamedJavaFunction[] luaFunctions = { 
                new DownloadFunction(),
                new StatusFunction(),
                new StopFunction(),
                new ResumeFunction(),
                new DeleteFunction(),
                new AckSuccessFunction(),
                new AckErrorFunction()
        };
		
		L.register( "downloadManager", luaFunctions );
	    L.pop(1);
	}

	/**
	 * Order matters: context and uuid, then the cache directory, the database that uses it, the
	 * restore that reads the database, and finally LuaStart, which may begin the first queued
	 * download.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
		context = CoronaEnvironment.getCoronaActivity();
        uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // getExternalCacheDir returns null when external storage is unavailable.
        if (context.getExternalCacheDir() != null) {
        	Log.warn(TAG, "ExternalCachedir is exsit => " + context.getExternalCacheDir().getPath());
            CacheDir = context.getExternalCacheDir().getPath();
        }
        else {
        	Log.warn(TAG, "ExternalCachedir is not exsit => " + context.getCacheDir().getPath());
            CacheDir = context.getCacheDir().getPath();
        }
        
        mDownloadDatabase = new DownloadDatabase(context, CacheDir);
        initDatafromDB();
        LuaStart();		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Close and release all of the plugin's resources.
		close();
	}
	
	/**
	 * Clears the stored queue and writes the current download at order 0 and waiting ones at 1..n.
	 * For example, current 7 with queue [3, 9] stores (7,0), (3,1), (9,2).
	 */
	private void refreshQueue() {
		mDownloadDatabase.initQueue();
		Iterator<DownloadObject> queueList = downloadQueue.iterator();
		int i = 1;
		
		if(downloadingObj != null) {
			mDownloadDatabase.insertQueue(downloadingObj.productId, 0);
			Log.info(TAG, "[refreshQueue] insertQueue.......  productId =>" + downloadingObj.productId + " , order=>" + 0);
		}
		
		while(queueList.hasNext()) {
			DownloadObject obj = queueList.next();
			mDownloadDatabase.insertQueue(obj.productId, i);
			Log.info(TAG, "[refreshQueue] insertQueue.......  productId =>" + obj.productId + " , order=>" + i);
			i++;
		}
	}
	
	/**
	 * Cancels the running download, then persists the queue while the database is still open,
	 * before closing it.
	 */
	private void close() {
		if(downloadingObj != null) {
			downloadingObj.setCancel();
		}

		if(mDownloadDatabase != null) {
			refreshQueue();
			mDownloadDatabase.closeDB();
		}
		
	}
	
	/**
	 * Promotes the queue head to current, or marks the manager idle when the queue is empty; the
	 * queue is persisted in both cases.
	 */
	private void startNextDownload() {
		downloadingObj = downloadQueue.poll();
		if(downloadingObj == null) {
			manager_status = DownloadStatus.BEFORE_DOWNLOAD;
			Log.debug(TAG, "[startNextDownload] no next");
		}
		else {
			Log.debug(TAG, "[startNextDownload] productID => " + downloadingObj.productId + "  START" );
			downloadStart(downloadingObj);
		}
		refreshQueue();
	}
	
	/**
	 * isPrepare marks the object as already starting, so DownloadFunction does not start it twice.
	 * URL and size are resolved on a worker thread and the download itself runs on a further
	 * thread. Failures here set only manager_status, except the missing-URL case.
	 */
	private void downloadStart(DownloadObject downloadObject) {
		downloadObject.isPrepare = true;
		downloadingObj = downloadObject;
		
		Log.info(TAG, "[downloadStart] productId => " + downloadObject.productId + " , percent => " + downloadObject.percent + " , status => " + downloadObject.status + " , isNeedServer=>" + downloadObject.isNeedServer + " , url=>" + downloadObject.url);
		if(!downloadObject.isNeedServer) {
			new Thread(new Runnable() {
			    public void run() {
			    	try{
			    		manager_status = DownloadStatus.DOWNLOADING;
				    	URL url = new URL(downloadObject.url);
				        URLConnection urlConnection = url.openConnection();
				        urlConnection.connect();
				        // getContentLength gives -1 when the length is unknown; 3 * -1 is
				        // negative, so the storage check then passes.
				        long file_size = urlConnection.getContentLength();
				        		
				    	if(checkRemainStorage(file_size)) {
				    		new Thread(downloadObject).start();
					    	Log.info(TAG, "[downloadStart] downloadStart GOGOGO!" + downloadObject.productId);
					    }
				    	else {
				    		manager_status = DownloadStatus.STORAGE_FULL;
				    	}
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		manager_status = DownloadStatus.NETWORK_ERROR;
			    	}
			    }
			}).start();
		}
		else {
			new Thread(new Runnable() {
			    public void run() {
			    	Log.info(TAG, "[downloadStart] downloadStart => " + downloadObject.productId);
			    	try{
				    	manager_status = DownloadStatus.DOWNLOADING;
				        
				        HttpClient client = new DefaultHttpClient();
				        // Server lookup by product id; this request carries no uuid, unlike the
				        // one in insertQueue.
				        String postURL = "http://api.content.example:7180/tomo-svc/rest/mbook/content/product/" + downloadObject.productId;
				        HttpPost post = new HttpPost(postURL);
				        HttpResponse responsePOST = client.execute(post);
				        HttpEntity resEntity = responsePOST.getEntity();
				        if (resEntity != null) {
				            JSONObject jsonobj = new JSONObject(EntityUtils.toString(resEntity));
				            // The reply must contain success, downUrl, contentVersion and
				            // fileSize; a missing key throws JSONException, which ends in
				            // NETWORK_ERROR.
				            if(jsonobj.getBoolean("success")){
				            	downloadObject.setUrl(jsonobj.getString("downUrl"));
				        		// When the server version differs from the stored one, the
				        		// previously stored zip at <CacheDir>/<content
				        		// dir>/<path>/<path>.zip is removed before the new version is
				        		// fetched.
				        		if(downloadObject.ver != null && !downloadObject.ver.equals(jsonobj.getString("contentVersion"))) {
									Log.debug(TAG, "File version is changed, delete and redownload at first");
				        			File file = new File(CacheDir + File.separator + ".norvilix" + File.separator + downloadObject.path + File.separator + downloadObject.path + ".zip");
				        			if(file.exists()) {
				        				file.delete();
				        			}
				        		}
				        		downloadObject.ver = jsonobj.getString("contentVersion");
				        		// Text such as "12.5 MB" becomes "12.5", and 12.5 * 1048576 =
				        		// 13107200 bytes. Non-numeric text throws and ends in
				        		// NETWORK_ERROR.
				        		long fileSize_byte = (long) (Double.parseDouble(jsonobj.getString("fileSize").replace("MB", "").replace(" ", ""))*1024*1024);
				        		if(checkRemainStorage(fileSize_byte)){
					            	new Thread(downloadObject).start();
							    	Log.info(TAG, "[downloadStart] downloadStart GOGOGO!" + downloadObject.productId);
							    }
				        		else {
						    		manager_status = DownloadStatus.STORAGE_FULL;
						    	}
				            }
				            else {
				            	Log.warn(TAG, "[downloadStart] GETURL PROCESS FAILED!" + downloadObject.productId);
				            	manager_status = DownloadStatus.NO_DOWNLOAD_URL;
				            	// This is the only path here that also flags the object itself;
				            	// errCode 100 is what getStatus reports for it.
				            	downloadObject.status = DownloadStatus.NO_DOWNLOAD_URL;
				            	downloadObject.errCode = 100;
				            }
				        }
			    	} catch (Exception e) {
			    		Log.error(TAG, "[downloadStart] Exception occured", e);
			    		e.printStackTrace();
				    	manager_status = DownloadStatus.NETWORK_ERROR;
			        }
			    }
			}).start();
		}
	}
	
	
	/**
	 * Canonicalizes both paths, which resolves ".." segments and symbolic links, and accepts only
	 * the base or its descendants. Appending the separator stops a sibling such as base + "x" from
	 * matching by prefix; "<base>/../other" resolves outside the base and returns false. Any IO
	 * error also gives false.
	 */
	private boolean isInsideContentDir(String fullPath) {
		try {
			String base = new File(CacheDir + File.separator + ".norvilix").getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Free bytes are block size times available blocks on CacheDir's file system. For example, a
	 * 100 MB file needs at least 300 MB free, so 250 MB free fails.
	 */
	private boolean checkRemainStorage(long filesize){
		StatFs stat = new StatFs(CacheDir);
		long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableSize = blockSize * availableBlocks;
        
		// require three times the file size to be free
		if(3*filesize > availableSize){
			Log.info(TAG, "[checkRemainStorage] Storage Full => fileSize:"+filesize + " , availableSize:"+availableSize);
    		return false;
        }
		else {
			Log.info(TAG, "[checkRemainStorage] Storage OK => fileSize:"+filesize + " , availableSize:"+availableSize);
    		return true;
		}
	}
	
	/**
	 * Appends to the queue, then on a thread estimates percent from the partial zip on disk
	 * against the remote length, so queued items show progress. For example, 30 MB of 120 MB gives
	 * 25.
	 */
	private void insertQueue(DownloadObject downloadObject) {
		downloadQueue.offerLast(downloadObject);
    	if(!downloadObject.isNeedServer) {
    		new Thread(new Runnable() {
	    	    public void run() {
	    	    	File downloadedfile = new File(CacheDir + File.separator + ".norvilix" + File.separator + downloadObject.path + File.separator + downloadObject.path + ".zip");
	    	    	if(downloadedfile.exists()){
	    	    		long downloadedfile_size = downloadedfile.length();
	    	    		try {
	    	            	URL url = new URL(downloadObject.url);
	    	            	URLConnection urlConnection = url.openConnection();
	    	            	urlConnection.connect();
	                        long file_size = urlConnection.getContentLength();
	                        downloadObject.percent = (long) (((double) downloadedfile_size / file_size) * 100);
	    				}
	    				catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    	    	}
	    	    }
	    	}).start();
    	}
    	else {
			new Thread(new Runnable() {
		    	public void run() {
		    		try{
		    			HttpClient client = new DefaultHttpClient();
		            	// For server-sourced items this lookup also sets url and path before the
		            	// download starts. Any exception is swallowed, leaving percent and url
		            	// unchanged.
		            	String postURL = "http://api.content.example:7180/tomo-svc/rest/mbook/content/product/" + downloadObject.productId + "?uuid=" + uuid;
		            	HttpPost post = new HttpPost(postURL);
		            	HttpResponse responsePOST = client.execute(post);
		                HttpEntity resEntity = responsePOST.getEntity();
		                if (resEntity != null) {
			            	JSONObject jsonobj = new JSONObject(EntityUtils.toString(resEntity));
			            	if(jsonobj.getBoolean("success")){
			            		downloadObject.setUrl(jsonobj.getString("downUrl"));
				        		File downloadedfile = new File(CacheDir + File.separator + ".norvilix" + File.separator + downloadObject.path + File.separator + downloadObject.path + ".zip");
				    	    	if(downloadedfile.exists()){
				    	    		long downloadedfile_size = downloadedfile.length();
				    	    		URL url = new URL(downloadObject.url);
				    	    		URLConnection urlConnection = url.openConnection();
				    	    		urlConnection.connect();
		                           long file_size = urlConnection.getContentLength();
		                           downloadObject.percent = (long) (((double) downloadedfile_size / file_size) * 100);
				    	    	}
				        	}
			            }
		            } catch (Exception e) {
		            }
			    }
		    }).start();
        }
		
	}
	
	/**
	 * Java counterpart of Lua resume with retry true. It acts only when idle, restarting the
	 * current object or else advancing the queue.
	 */
	public void resume(){
		if(manager_status == DownloadStatus.BEFORE_DOWNLOAD) {
			if(downloadingObj != null) {
				downloadStart(downloadingObj);
			}
			else{
				startNextDownload();
			}
		}
	}
	
	/**
	 * Cancels only an actively downloading current object. It stays current, so a later resume
	 * restarts it.
	 */
	public void stop(){
		if(downloadingObj != null && downloadingObj.status == DownloadStatus.DOWNLOADING){
			downloadingObj.setCancel();
			manager_status = DownloadStatus.BEFORE_DOWNLOAD;
		}
	}
		
	/**
	 * After a restore, starts the first queued item and shows a toast while that item is not
	 * finished.
	 */
	private void LuaStart() {
		if(downloadQueue.size() > 0) {
			startNextDownload();
		}
			
		if(downloadingObj != null) {
			Log.info(TAG, "[WebviewStart] downloadingObj not null => " + downloadingObj.productId);
			if(downloadingObj.status != DownloadStatus.DOWNLOAD_SUCCESS) {
				Util.ShowToast("이전에 완료되지 않은 다운로드를 진행하고 있습니다.");
			}
		}
	}
	
	/**
	 * One product's download. run executes on its own thread and blocks in Looper.loop until the
	 * completion callback or setCancel quits the looper.
	 */
	public class DownloadObject implements Runnable {
		Integer productId;
		String url;
		/**
		 * downloader and looper are set in run and used by setCancel to abort a running transfer.
		 */
		HttpDownloaderImpl downloader;
		Looper looper;
		/**
		 * File name taken from the URL without its extension; it names both the content
		 * subdirectory and the zip inside it.
		 */
		String path;
		long percent = 0;
		/**
		 * Starts at 1 and a retry happens while it is at most 3, so one attempt plus three
		 * retries: counts 1, 2 and 3 retry, and at 4 the object fails.
		 */
		int retry_cnt = 1;
		
		Integer status = DownloadStatus.BEFORE_DOWNLOAD;
		String ver;
		Integer errCode = 0;
		/**
		 * True from downloadStart until the completion callback.
		 */
		boolean isPrepare = false;
		/**
		 * True means the URL comes from the server lookup; false means Lua supplied it.
		 */
		boolean isNeedServer = true;
		
		DownloadObject(Integer productId) {
			this.productId = productId;
		}

		public void setUrl(String url) throws Exception {
			this.url = url;
			path = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
		}
		
		/**
		 * Resets status before aborting, so the completion callback, which requires DOWNLOADING,
		 * neither records success nor chains to the next item. Quitting the looper lets run
		 * return.
		 */
		public void setCancel() {
			try {
				if (status == DownloadStatus.DOWNLOADING) {
					status = DownloadStatus.BEFORE_DOWNLOAD;
					if( downloader != null )
						downloader.downloadFileCancel();
					if( looper != null )
						looper.quit();
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public long getPercent() {
			return percent;
		}

		@Override
		public void run() {
			Log.info(TAG, "[DownloadObject][run] Download start productId=>" + productId);
			downloader = new HttpDownloaderImpl(CacheDir);
			status = DownloadStatus.DOWNLOADING;
			try{
				// Exceptions from insertTask are ignored so that started still runs.
				mDownloadDatabase.insertTask(productId);
			}catch(Exception e){
			}
			mDownloadDatabase.started(productId, ver);
			if(url == null){
				status = DownloadStatus.NO_DOWNLOAD_URL;
            	manager_status = DownloadStatus.NO_DOWNLOAD_URL;
            	errCode = 100;
			}
			else {
				downloader.setOnDownloadFileCompletedListener(new HttpDownloader.OnDownloadFileCompletedListener() {
					@Override
					public void onDownloadFileCompleted(HttpDownloader.DownloadFileCompleted event) {
						Log.info(TAG, "[DownloadObject][run][onDownloadFileCompleted] event.statusCode => " + event.statusCode);
						// Quitting ends Looper.loop on the download thread, so run returns once
						// this callback finishes.
						looper.quit();
						isPrepare = false;
						if (event.statusCode == 0) {
							Log.info(TAG, "[DownloadObject][run] Download Success productId=>" + productId);
							// Skips a download that setCancel has already reset.
							if(status == DownloadStatus.DOWNLOADING) {
								status = DownloadStatus.DOWNLOAD_SUCCESS;
								mDownloadDatabase.successed(productId);
								startNextDownload();
							}
						} 
						else {
							mDownloadDatabase.erroroccured(productId);
							//download fail
							if(retry_cnt <= 3) {
								//retry
								retry_cnt++;
								// Restarts through downloadStart, which repeats the URL resolution
								// and the storage check.
								downloadStart(downloadingObj);
							}
							else {
								//system stay downloadingObj. for retry
								manager_status = DownloadStatus.NETWORK_ERROR;
								status = DownloadStatus.NETWORK_ERROR;
		                    	errCode = event.statusCode;
							}
						}
					}
				});

				downloader.setOnDownloadProgressChangedListener(new HttpDownloader.OnDownloadProgressChangedListener() {
					@Override
					public void onDownloadProgressChanged(long bytesReceived, long totalBytesReceived) {
						// Rounded down; for example, 5 MB of 20 MB gives 25.
						long tmp = (long) (((double) bytesReceived / totalBytesReceived) * 100);
						if(percent != tmp) {
							percent = tmp;
						}
					}
				});
				
				// prepare attaches a Looper to this new worker thread; loop blocks here until quit
				// is called.
				Looper.prepare();
				looper = Looper.myLooper();
				downloader.downloadFileAsync(url, path, null);
				Looper.loop();
			}
		}
	}
	
	private class ResumeFunction implements NamedJavaFunction {		
	    @Override
	    public String getName() {
	    	return "resume";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Argument 1 is a required boolean. true retries the current object or advances the
	    	// queue; false drops the current object from the map and advances. Nothing happens
	    	// unless idle.
	    	boolean isRetry = luaState.checkBoolean(1);
	    	
	    	if(manager_status == DownloadStatus.BEFORE_DOWNLOAD) {
	    		if(isRetry){
	    			if(downloadingObj != null){
		    			downloadStart(downloadingObj);
		    		}
		    		else{
		    			startNextDownload();
		    		}
	    		}
	    		else {
	    			if(downloadingObj != null) {
						downloadObjects.remove(downloadingObj.productId);
	    			}
					startNextDownload();
	    		}
	    	}
	    	return 0;
	    }
	}
	
	private class StatusFunction implements NamedJavaFunction {
		@Override
		public String getName() {
	    	return "getStatus";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Returns a JSON string {"list": [...], "status": manager_status} built from the map
	    	// in Hashtable order. org.json put with a null value leaves the key out, so a null
	    	// path or version is omitted.
	    	JSONObject result = new JSONObject();
	    	JSONArray list = new JSONArray();
	    	
	    	if(!downloadObjects.isEmpty()) {
	    		for(Iterator<DownloadObject> objs = downloadObjects.values().iterator(); objs.hasNext();) {
	    			DownloadObject obj = objs.next();
	    			JSONObject jobj = new JSONObject();
					try {
						jobj.put("productId", obj.productId);
						jobj.put("status", obj.status);
						jobj.put("percent", obj.percent);
						jobj.put("errCode", obj.errCode);
						jobj.put("path", obj.path);
						jobj.put("version", obj.ver);
		    			list.put(jobj);
					} 
					catch (JSONException e) {
					} 
	    		}
	    	}
	    	
			try {
				result.put("list", list);
		    	result.put("status", manager_status);
			} 
			catch (JSONException e) {
			}
			
	    	Log.info(TAG, "[getStatus] result.toString " + result.toString());
			luaState.pushString(result.toString());
	    	return 1;
	    }
	}	
	
	private class DownloadFunction implements NamedJavaFunction {
		
	    @Override
	    public String getName() {
	    	return "download";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Argument 1 is the product id; argument 2, the URL, is optional, and a missing one
	    	// leaves url null so the server lookup is used.
	    	Integer productId = luaState.checkInteger(1);
	        String url = null;
	        try {
	        	url = luaState.checkString(2);
	    	}
	    	catch(Exception e) {}
	    	Log.info(TAG, "[download] function called");		
			
			// A product already recorded as successful, or already in the map, is ignored.
			if(mDownloadDatabase.isSuccessedProduct(productId)) {
				Log.info(TAG, "[download] Already Downloaded product.... productId=>" + productId);
			}
			else if(!downloadObjects.containsKey(productId)) {
				DownloadObject downloadObject = new DownloadObject(productId);
				
				// download path base url
				if(url != null){
					downloadObject.isNeedServer = false;
					try{
						mDownloadDatabase.insertTask(productId, url);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					try {
						downloadObject.setUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
		        
				downloadObjects.put(productId, downloadObject);
				
				// When idle: an unfinished current object is restarted unless already preparing,
				// and the new item is queued behind it; otherwise the new item is queued behind
				// any waiting items and the head starts, or it starts directly. When busy it is
				// only queued.
				if(manager_status == DownloadStatus.BEFORE_DOWNLOAD) {
					if(downloadingObj != null && downloadingObj.status != DownloadStatus.DOWNLOAD_SUCCESS) {
						insertQueue(downloadObject);
						if(!downloadingObj.isPrepare){
							downloadStart(downloadingObj);
						}
					}
					else {
						if(downloadQueue.size() > 0) {
							insertQueue(downloadObject);
							startNextDownload();
						}
						else {
							Log.info(TAG, "[download] Not in Downloading, just start.... productId=>" + productId);
							downloadStart(downloadObject);
						}
						
					}
				}
				else {
					Log.info(TAG, "[download] In Downloading, put in queue.... productId=>" + productId);
					insertQueue(downloadObject);
				}
				refreshQueue();
			}
	    	return 0;
	    }
	}
	
	private class StopFunction implements NamedJavaFunction {
		@Override
		public String getName() {
	    	return "stop";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Cancels and advances if the id is the current download, otherwise removes it from
	    	// the queue; in both cases the product is forgotten and its database task deleted.
	    	Integer productId = luaState.checkInteger(1);
	       	
	    	if(downloadingObj != null && downloadingObj.productId.equals(productId)) {
	    		downloadingObj.setCancel();
	    		startNextDownload();
	    	}
	    	else{
	    		DownloadObject dObj = downloadObjects.get(productId);
	    		if(dObj != null){
	    			downloadQueue.remove(dObj);
	    		}
	    	}
	    	
	    	downloadObjects.remove(productId);
	    	mDownloadDatabase.deleteTask(productId);
	    	return 0;
	    }
	}
	
	private class DeleteFunction implements NamedJavaFunction {
		@Override
		public String getName() {
	    	return "delete";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Argument 2 is a path relative to the content directory. Files are deleted only when
	    	// that directory exists and lies inside the content directory.
	    	Integer productId = luaState.checkInteger(1);
	       	String path = luaState.checkString(2);
	    	String fullPath = CacheDir + File.separator + ".norvilix" + File.separator + path;
	    	
	    	DownloadObject obj = downloadObjects.get(productId);
	    	if(obj != null) {
	    		downloadObjects.remove(productId);
	    		// A running item is cancelled and the queue advances; a waiting one leaves the
	    		// queue; a finished one only loses its files.
	    		if(obj.status == DownloadStatus.DOWNLOADING) {
	        		obj.setCancel();
	        		startNextDownload();
	        	}
	        	else if(obj.status != DownloadStatus.DOWNLOAD_SUCCESS) {
	            	downloadQueue.remove(obj);
	        	}
	    		
	    		File directorys = new File(fullPath);
				if (directorys.exists() && isInsideContentDir(fullPath)) {
					try {
						Log.debug(TAG, "[deleteDirectorys] delete ProductId => " + obj.productId +", path =>" + fullPath);
						Util.deleteDir(fullPath);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}
	    	}
	    	else{
	    		if(path != null && !path.equals("")){
		    		File directorys = new File(fullPath);
				    if (directorys.exists() && isInsideContentDir(fullPath)) {
				    	try {
							Log.debug(TAG, "[deleteDirectorys] delete ProductId => " + productId +", path =>" + fullPath);
				    		Util.deleteDir(fullPath);
				 		} 
				    	catch (Exception e) {
				 			e.printStackTrace();
				 		}
					}
	    		}
	    	}
	    	
    		mDownloadDatabase.deleteTask(productId);
	    	return 0;
	    }
	}
	
	private class AckSuccessFunction implements NamedJavaFunction {
		@Override
		public String getName() {
	    	return "acksuccess";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Removes the product from the map so getStatus stops listing it, and returns whether
	    	// it was known.
	    	Integer productId = luaState.checkInteger(1);
	       	Log.info(TAG, "[acksuccess] acksuccess => " + productId);
	    	DownloadObject obj;
			
			obj = downloadObjects.remove(productId);
			mDownloadDatabase.successedAck(productId);
			luaState.pushBoolean(obj != null);
			
	    	return 1;
	    }
	}
	
	private class AckErrorFunction implements NamedJavaFunction {
		@Override
		public String getName() {
	    	return "ackerror";
		}
	   
	    @Override
	    public int invoke( final LuaState luaState ) {
	    	// Clears the current object's error and sets the manager idle, so a later download or
	    	// resume can restart work; it always returns true.
	    	if(downloadingObj != null) {
	    		downloadingObj.status = DownloadStatus.BEFORE_DOWNLOAD;
	        	downloadingObj.errCode = 0;
	    	}
	    	
	    	manager_status = DownloadStatus.BEFORE_DOWNLOAD;
	    	luaState.pushBoolean(true);
	    	return 1;
	    }
	}
}
