/*
 * Loads XML, images and files over the network, retrying on host, socket and timeout errors and
 * then showing a network-failure alert. The XML loaders open a stream and attach a pull parser to
 * it, storing the connection, stream and parser in the caller's LoadXmlData so the caller can go
 * on parsing, and they report success as a boolean. Each network method calls itself with
 * repeatNum plus one on those three errors until repeatNum equals REPEAT, then posts a select-type
 * alert through networkAlert, while other errors are only printed.
 */
package kr.co.welrirex.playercore.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NetworkExceptionProcessor {

	// 팝업타입
	public static final int ALERT_TYPE_SELECT = 0x01;
	public static final int ALERT_TYPE_CONFIRM = 0x02;

	/**
	 * Milliseconds, used for both the connect and the read timeout of every request here.
	 */
	public static final int TIMEOUT_MS = 4000;
	/**
	 * Retry limit compared with repeatNum: a caller starting at 0 gets attempts at 0, 1 and 2, so
	 * three tries before the alert.
	 */
	private static final int REPEAT = 2;

	/**
	 * 생성자
	 */
	public NetworkExceptionProcessor(Activity activity, int icon) {
		// Shows the select alert at once, and with no handler networkAlert runs it through
		// runOnUiThread.
		networkAlert(activity, null, ALERT_TYPE_SELECT, null, icon);
	}

	/**
	 * Opens url with one extra request header, then attaches a pull parser to the response stream.
	 * The stream stays open in loadXmldata for the caller to parse and close. Returns true only
	 * when no exception was thrown at this level.
	 */
	public static boolean processXml(Activity activity, URL url,
			LoadXmlData loadXmldata, Handler networkAlertHandler,
			int repeatNum, String headerKey, String headerData, int icon) {

		boolean result = true;

		try {
			loadXmldata.conn = url.openConnection();
			// The header and the timeouts must be set before getInputStream, which opens the
			// connection.
			loadXmldata.conn.addRequestProperty(headerKey, headerData);
			loadXmldata.conn.setConnectTimeout(TIMEOUT_MS);
			loadXmldata.conn.setReadTimeout(TIMEOUT_MS);

			loadXmldata.in = loadXmldata.conn.getInputStream();

			loadXmldata.parserCreator = XmlPullParserFactory.newInstance();
			loadXmldata.parser = loadXmldata.parserCreator.newPullParser();
			// A null encoding lets the parser detect the encoding from the stream.
			loadXmldata.parser.setInput(loadXmldata.in, null);

		} catch (UnknownHostException e) {
			// The recursive call refills the same loadXmldata, so after a successful retry the
			// caller's object holds the new connection, stream and parser.
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				processXml(activity, url, loadXmldata, networkAlertHandler,
						repeatNum+1, headerKey, headerData, icon);
			result = false;

		} catch (SocketException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				processXml(activity, url, loadXmldata, networkAlertHandler,
						repeatNum+1, headerKey, headerData, icon);
			result = false;

		} catch (SocketTimeoutException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				processXml(activity, url, loadXmldata, networkAlertHandler,
						repeatNum+1, headerKey, headerData, icon);
			result = false;

		} catch (IOException e) {
			e.printStackTrace();
			result = false;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = false;

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	
	/**
	 * Same steps as processXml, but no extra request header is sent.
	 */
	public static boolean processXmlInNetwork(Activity activity, URL url,
			LoadXmlData loadXmldata, Handler networkAlertHandler,
			int repeatNum, int icon) {

		boolean result = true;

		try {
			loadXmldata.conn = url.openConnection();
			loadXmldata.conn.setConnectTimeout(TIMEOUT_MS);
			loadXmldata.conn.setReadTimeout(TIMEOUT_MS);

			loadXmldata.in = loadXmldata.conn.getInputStream();

			loadXmldata.parserCreator = XmlPullParserFactory.newInstance();
			loadXmldata.parser = loadXmldata.parserCreator.newPullParser();
			loadXmldata.parser.setInput(loadXmldata.in, null);

		} catch (UnknownHostException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				processXmlInNetwork(activity, url, loadXmldata,
						networkAlertHandler, repeatNum+1, icon);
			result = false;

		} catch (SocketException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				processXmlInNetwork(activity, url, loadXmldata,
						networkAlertHandler, repeatNum+1, icon);
			result = false;

		} catch (SocketTimeoutException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				processXmlInNetwork(activity, url, loadXmldata,
						networkAlertHandler, repeatNum+1, icon);
			result = false;

		} catch (IOException e) {
			e.printStackTrace();
			result = false;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = false;

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	
	/**
	 * Reads XML from a local file instead, with no retry and no alert; a missing file surfaces as
	 * an IOException and returns false.
	 */
	public static boolean processXmlInLocal(Activity activity,
			File file, LoadXmlData loadXmldata,
			Handler networkAlertHandler, int repeatNum) {

		boolean result = true;

		try {
			loadXmldata.in = new FileInputStream(file);

			loadXmldata.parserCreator = XmlPullParserFactory.newInstance();
			loadXmldata.parser = loadXmldata.parserCreator.newPullParser();
			loadXmldata.parser.setInput(loadXmldata.in, null);

		} catch (IOException e) {
			e.printStackTrace();
			result = false;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result = false;

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Downloads url and decodes it to a Bitmap, returning null when it cannot. On the three
	 * network errors, the Bitmap from the retry replaces bmp.
	 */
	public static Bitmap getImage(Activity activity, URL url,
			Handler networkAlertHandler, int repeatNum, int icon) {

		Bitmap bmp = null;
		HttpGet httpRequest = null;

		try {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MS);

			try {
				httpRequest = new HttpGet(url.toURI());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity reads the whole body into memory when the entity is not
			// repeatable, so the decoder gets a complete stream.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();

			bmp = BitmapFactory.decodeStream(instream);

		} catch (UnknownHostException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
			} else
				bmp = getImage(activity, url, networkAlertHandler, repeatNum+1, icon);

		} catch (SocketException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
			} else
				bmp = getImage(activity, url, networkAlertHandler, repeatNum+1, icon);

		} catch (SocketTimeoutException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
			} else
				bmp = getImage(activity, url, networkAlertHandler, repeatNum+1, icon);

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Copies url into file in 1024-byte chunks, logging progress, and returns whether the copy
	 * finished. A retry returns the recursive call's result.
	 */
	public static boolean getFile(Activity activity, URL url,
			Handler networkAlertHandler, int repeatNum, File file, int icon) {

		boolean result = true;

		try {
			URLConnection conexion = url.openConnection();
			conexion.setConnectTimeout(TIMEOUT_MS);
			conexion.setReadTimeout(TIMEOUT_MS);
			// getting file length
			conexion.connect();
			// The content length comes from the response header, and connect() is called first so
			// that it is known before reading.
			int lenghtOfFile = conexion.getContentLength();

			// input stream to read file - with 8k buffer
			InputStream input = new BufferedInputStream(conexion.getInputStream());

			// Output stream to write file
			OutputStream output = new FileOutputStream(file);

			byte data[] = new byte[1024];

			long total = 0;

			int count;
			// The inner try closes both streams in finally even when read or write throws. The
			// exception then reaches the outer catches, so a failed copy can still be retried.
			try {
				while ((count = input.read(data)) != -1) {
					total += count;
					
					// total is a long, so total*100 cannot overflow: for a 2048-byte file, after
					// 512 bytes this is 51200/2048 = 25.
					int percentProgress = (int)((total*100)/lenghtOfFile);
					// publishing the progress....
					Log.e("player4ux", "progress" + percentProgress);
					
					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
			} finally {
				// closing streams, also when the loop throws
				output.close();
				input.close();
			}

		} catch (UnknownHostException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else {
				// The retry creates a new FileOutputStream, which truncates file, so bytes from
				// the failed attempt are overwritten.
				result = getFile(activity, url, networkAlertHandler, repeatNum+1,
						file, icon);
			}
		} catch (SocketException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				result = getFile(activity, url, networkAlertHandler, repeatNum+1,
						file, icon);

		} catch (SocketTimeoutException e) {
			if (repeatNum == REPEAT) {
				networkAlert(activity, networkAlertHandler, ALERT_TYPE_SELECT,
						null, icon);
				result = false;
			} else
				result = getFile(activity, url, networkAlertHandler, repeatNum+1,
						file, icon);

		} catch (IOException e) {
			e.printStackTrace();
			result = false;

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 네트워크 에러 발생시 호출되는 함수
	 * 
	 * @param activity
	 *            Activity
	 * @param alertType
	 *            Alert의 종류 ALERT_TYPE_SELECT:선택창 ALERT_TYPE_CONFIRM:확인창
	 */
	public static void networkAlert(Activity activity,
			Handler networkAlertHandler, int alertType, String msg, int icon) {
		// Runs the alert on the handler's thread when a handler is given, otherwise on the
		// activity's UI thread. runOnUiThread runs it at once if the caller is already on that
		// thread.
		NetworkAlertRunnable alert = new NetworkAlertRunnable(activity, alertType, msg, icon);
		if (networkAlertHandler != null) {
			networkAlertHandler.post(alert);
		} else {
			activity.runOnUiThread(alert);
		}
	}

}
