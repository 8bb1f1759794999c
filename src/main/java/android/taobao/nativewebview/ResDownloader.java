/*
 * Fetches one resource url, made conditional with If-Modified-Since when a cached entry exists,
 * then reports the result to its listener with the url added to the header map. storeRes reads
 * "response-code", "cache-control", "expires", "last-modified" and "content-type" from the same
 * map that was passed as the request header; with no code there, nothing is cached. A 2xx body
 * that is not html is cached with an expiry taken from max-age, then Expires, then a default of
 * ten minutes. CSS and JS bodies are first rewritten by ResUtil.localizeCSS against the directory
 * of their url.
 */
package android.taobao.nativewebview;

import android.app.Application;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.util.TaoLog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResDownloader implements Runnable {

	private WebListener listener;
	private String url;
	/**
	 * Number of retries given to each request.
	 */
	private static int RETRY_Time = 3;

	private Application context;

	public ResDownloader(Application context, String url, String ua,
			WebListener listener) {
		this.listener = listener;
		this.url = url;
		this.context = context;
	}

	public void run() {
		TaoLog.Logd("ResDownloader", url);
		CacheMgr.WebResHeader resHeader = null;
		Map<String, String> header = new HashMap<String, String>();
		resHeader = CacheMgr.getCacheInfo(url);
		// Formats the cached time as an HTTP date in GMT with English names; for example, 0
		// becomes "Thu, 01 Jan 1970 00:00:00 GMT".
		if (resHeader != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			header.put("if-modified-since",
					sdf.format(new Date(resHeader.modifySince)));
		}
		long s = System.currentTimeMillis();
		ApiProperty prop = new ApiProperty();
		prop.setConnectionHeader(header);
		prop.setRetryTimes(RETRY_Time);
		WebViewHelper helper = new WebViewHelper(url);
		byte[] data = (byte[]) ApiRequestMgr.getInstance().syncConnect(helper, prop);
		TaoLog.Logi("ResDownloader", "res download cost:" + (System.currentTimeMillis() - s));
		
		// The cache is written before the listener is told, and the listener gets the data even
		// when nothing was cached.
		storeRes(header,data);

		synchronized (this) {
			if (listener != null) {
				header.put("url", url);
				listener.callback(data, header, 0);
			}
		}

	}
	private void storeRes(Map<String, String> header,byte[] data)
	{
		// Stays -1 when no code is present, which falls outside 200 to 299, so nothing is stored;
		// a non-numeric code makes parseInt throw out of run.
		int responeCode = -1;
		if(header.containsKey("response-code"))
		{
			responeCode = Integer.parseInt(header.get("response-code"));
		}
		if(responeCode >= 200 && responeCode < 300)
		{
			if(data != null)
			{
				// Decoded with the platform default charset only for this test; a body containing
				// "<html" anywhere is not cached.
				String res = new String(data);
				if(res.contains("<html"))
				{
					// html pages are not cached
				}
				else
				{
					CacheMgr.WebResHeader webResHeader = new CacheMgr.WebResHeader();
					String expire = header.get("expires");
					String maxAge =  header.get("cache-control");
					String token = "max-age";
					int maxAgeIndex = -1;
					if(maxAge != null)
					{
						maxAgeIndex = maxAge.indexOf(token);
					}
					// max-age takes precedence over Expires when both are present.
					if(maxAgeIndex != -1)
					{
						// For "max-age=300, private", the first run of digits in the text
						// after '=' is taken, which gives 300 and an expiry 300000 ms from now.
						// Later digits are ignored.
						int maxAgeIndex2 = maxAge.indexOf("=", maxAgeIndex);
					
						maxAge = maxAge.substring(maxAgeIndex2+1);
						    Pattern p = Pattern.compile("[0-9]+");
					        Matcher m = p.matcher(maxAge);
					        maxAge = m.find() ? m.group() : "";
					        maxAge = maxAge.trim();
					        TaoLog.Logd("ResDownloader","maxage:"+maxAge);
					        long maxAgeLong = 0;
					        try
					        {
					        maxAgeLong = Long.parseLong(maxAge)*1000L;
					        }
					        catch(Exception e) {
					        	// Used when no digits follow the '=', as in "max-age=", where the
					        	// empty string fails to parse; this gives 600000 ms.
					        	maxAgeLong = 10*60*1000L;
					        	e.printStackTrace();
					        }
						webResHeader.expireTime = System.currentTimeMillis() + maxAgeLong;
					}
					else
					{
							if(expire != null)
							{
								SimpleDateFormat fm = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.ENGLISH);
								fm.setTimeZone(TimeZone.getTimeZone("GMT"));	
								try {
								 // If parsing fails, expireTime stays 0, which getLocRes treats as
								 // expired.
								 webResHeader.expireTime = (fm.parse(expire.trim())).getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}
								TaoLog.Logd("ResDownloader","expireTime:"+webResHeader.expireTime);
							}
							else
							{
								TaoLog.Logd("ResDownloader","no expireTime");
								webResHeader.expireTime = System.currentTimeMillis() + 10*60*1000;
							}
					}
					String modify = header.get("last-modified");
					if(modify != null)
					{
						SimpleDateFormat fm = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.ENGLISH);
						fm.setTimeZone(TimeZone.getTimeZone("GMT"));	
					
						try {
							webResHeader.modifySince  = fm.parse(modify.trim()).getTime();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					else
					{
						// Without Last-Modified, the download time becomes the If-Modified-Since
						// value sent on the next fetch; a date that fails to parse leaves 0.
						webResHeader.modifySince = System.currentTimeMillis();
					}
									
					
					// Matches only urls that end exactly in .css or .js, so "a.css?v=1" is stored
					// without rewriting.
					if(url.endsWith(".css")||url.endsWith(".js"))
					{
						TaoLog.Logd("ResDownloader","css localize");
						int lastres = url.lastIndexOf("/");						
						if(lastres != -1)
						{
							String type = header.get("content-type");
							TaoLog.Logd("ResDownloader","http charset:"+type);
							type = ResUtil.parseCharset(type);
							if(type == null)
							{
								TaoLog.Logd("ResDownloader","default charset:"+type);
								type = "utf-8";
							}
							
						try {
							// The body is decoded and re-encoded with the same charset; an
							// unsupported charset keeps the original bytes.
							data = ResUtil.localizeCSS(new String(
							data,type), url.substring(0,lastres+1)).getBytes(type);
						} catch (UnsupportedEncodingException e) {				
							e.printStackTrace();
						}
							
						}
					}					
					// putCache does nothing without an initialized cache, so init runs here first.
					CacheMgr.init(context);
					CacheMgr.putCache(url, data, webResHeader);
				}	
			}
		}
	}
}
