/*
 * Holds the connection, stream and pull parser that the NetworkExceptionProcessor loaders fill in
 * for the caller to read.
 */
package kr.co.welrirex.playercore.network;

import java.io.InputStream;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoadXmlData {
	public URLConnection conn = null;
	public InputStream in = null;
	public XmlPullParserFactory parserCreator = null;
	public XmlPullParser parser = null;
}
