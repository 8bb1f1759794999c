/*
 * Rewrites image URLs that contain "taobao" so they request a square size, by replacing or
 * appending a "_WIDTHxHEIGHT" segment with an optional "xz" or "xc" suffix. parseImageUrl splits a
 * URL into base, width, height and extension, changeURLToSize resets the size and suffix, and
 * fullURL joins the parts again. URLs containing ".webp" skip resizing and are instead cut at the
 * last '|' before ".webp". picUrlProcess is a separate, regex-based path that always ends the URL
 * in ".jpg".
 */
package android.taobao.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUrlHelper {
	/**
	 * Values for the nCj argument of changeURLToSize: XZ adds "xz", XC adds "xc", and any other
	 * value adds no suffix.
	 */
	public static final int NO_CJ = 0;
	public static final int XZ = 1;
	public static final int XC = 2;

	/**
	 * Mutable parts of a sized image URL; cj starts as "" so fullURL appends nothing unless a mode
	 * is set.
	 */
	public static class ImageUrlInfo {
	    public String ext;
	    public String cj;
	    public String baseurl;
	    public String quality;
	    public int width;
	    public int height;
	    
	    public ImageUrlInfo()
	    {
	    	cj = "";
	    }
	}

	public static String picUrlProcess(String url, int nLen) {
		// Null URLs and URLs without "taobao" come back unchanged.
		if ((url != null) && (url.contains("taobao"))) {
			// A '|' at index 0 is not treated as a separator, because only positions above 0 are
			// cut.
			int nAngPos = url.indexOf('|');
			if (nAngPos > 0) {
				url = url.substring(0, nAngPos);
			}
			url = url.replace(" ", "");
			// For nLen 120, "a_60x60.jpg" becomes "a_120x120.jpg"; with no match, "a.png" becomes
			// "a.png_120x120.jpg". replaceAll rewrites every match, not just the last.
			Pattern p = Pattern.compile("_\\d+x\\d+\\.jpg", Pattern.CASE_INSENSITIVE);
			String strNewSize =  "_" + nLen + "x" + nLen + ".jpg";
			Matcher matcher = p.matcher(url);
			if (matcher.find()) {
				url = matcher.replaceAll(strNewSize);
			} else {
				url = url + strNewSize;
			}
		}
		return url;
	}

	/**
	 * 图片截取
	 * @param url  图片链接
	 * @param nLen 需要的图片长度
	 */
	public static String picUrlProcessXz(String url, int nLen) {
		// The webp check comes first, so a webp URL keeps its original size.
		if (hasWebpUrl(url)) {
			return getWebpPicUrl(url);
		}else {
			return changeURLToSize(url, nLen, XZ);
		}

	}
	
	/**
	 * 图片居中或截取
	 * @param url  图片链接
	 * @param nLen 需要的图片长度
	 */
	public static String picUrlProcessXc(String url, int nLen) {
		if (hasWebpUrl(url)) {
			return getWebpPicUrl(url);
		}else {
			return changeURLToSize(url, nLen, XC);
		}
	}
	
	/**
	 * 判断URL是否为webp格式
	 */
	public static boolean hasWebpUrl(String url) {
		if(url == null) {
			TaoLog.Loge("WEBP", "url is empty, sure?");
			return false;
		}
		url.toLowerCase();

		/**
		 * 查询出现*.webp
		 */
		int firstWebp = url.lastIndexOf(".webp");
		if(-1 == firstWebp) {
			return false;
		}

		return true;
	}
	
	
	/**
	 * 只取 | 之前的图片 Url
	 * @param url  图片链接
	 */
	public static String getWebpPicUrl(String url) {
		if (url == null)
		{
			TaoLog.Loge("WEBP", "url is empty, sure?");
			url = "";
		}
		url.toLowerCase();


		// A null URL becomes "" and is returned as "", and a URL without "taobao" comes back
		// unchanged; "img.taobao.com/a.jpg|b.webp" becomes "img.taobao.com/a.jpg".
		if (-1 != url.indexOf("taobao"))
		{
			/**
			 * 查询出现*.webp
			 */
			int firstWebp = url.lastIndexOf(".webp");


			if (-1 == firstWebp)
			{
				TaoLog.Logv("WEBP", "Can not find the webp info. url is " + url);
			}
			else
			{
				
				// the last | before ".webp" separates the image url from the webp suffix
				int firstSeparator = url.lastIndexOf("|",firstWebp);
				
				if (-1 == firstSeparator)
				{
					TaoLog.Loge("WEBP", "Can not find the separator. url is " + url);
				}
				else
				{
					try	{
						url = url.substring(0,firstSeparator);
					}catch(IndexOutOfBoundsException e) {
						TaoLog.Loge("WEBP", "Webp not support. Url format is error. url is " + url);
						url = "";
					}
				}
			}
		}
		return url;	
	}
	
	
	/**
	 * 解析URL是否为可修改尺寸信息URL
	 * @param url
	 * @return ImageUrlInfo实例或者null
	 */
	public static ImageUrlInfo parseImageUrl(String url) {
		// A null url throws NullPointerException here; a null result means the URL has no parsable
		// "_WxH" before its last dot.
		ImageUrlInfo info = new ImageUrlInfo();

		int last = url.lastIndexOf('.');

		if (last < 0) {
			return null;
		}

		info.ext = url.substring(last);
		// 查找x
		int xPos = url.lastIndexOf('x', last-1);
		if (xPos < 0) {
			return null;
		}
		// 获取height
		int pos = xPos + 1;
		int height = 0;
		// Digits are read up to the first non-digit; for "h.taobao.com/a.jpg_60x80.jpg" this gives
		// height 80, then width 60 from after the '_', with base "h.taobao.com/a.jpg" and ext
		// ".jpg".
		for (; pos < last; pos++) {
			char ch = url.charAt(pos);
			if (ch >= '0' && ch <= '9') {
				height = (height * 10) + (ch - '0');
			}
			else {
				break;
			}
		}
		if (height <= 0) {
			return null;
		}
		// 查找_
		last = xPos;
		xPos = url.lastIndexOf('_', xPos - 1);
		if (xPos < 0) {
			return null;
		}

		// The base is everything before the '_', so an earlier extension such as ".jpg" stays part
		// of it.
		info.baseurl = url.substring(0, xPos);
		// 获取width
		pos = xPos + 1;
		int width = 0;
		for (; pos < last; pos++) {
			char ch = url.charAt(pos);
			if (ch >= '0' && ch <= '9') {
				width = (width * 10) + (ch - '0');
			}
			else {
				break;
			}
		}
		if (width <= 0) {
			return null;
		}

		info.width = width;
		info.height = height;

		return info;
	}

	public static String changeURLToSize(String url, int nLen, int nCj) {
		// An nLen of -1 means keep the URL as it is.
		if (-1 == nLen || url == null || (url.indexOf("taobao") == -1)) {
			return url;
		}

		url = url.replace(" ", "");

		ImageUrlInfo urlinfo = parseImageUrl(url);

		// When parsing fails the whole URL becomes the base, so "img.taobao.com/a.png" with 100
		// and XZ turns into "img.taobao.com/a.png_100x100xz.jpg".
		if (urlinfo == null) {
			urlinfo = new ImageUrlInfo();

			// 查找最后一个'.'
			int last = url.lastIndexOf('.');
			// A URL with no '.' at all is returned with only its spaces removed.
			if (last < 0) {
				return url;
			}

			urlinfo.ext = ".jpg";
			urlinfo.baseurl = url;
			urlinfo.width = nLen;
			urlinfo.height = nLen;

			// 设置截取方式
			if (nCj == XZ) {
				urlinfo.cj = "xz";
			}
			else if (nCj == XC) {
				urlinfo.cj = "xc";
			}
			else {
				urlinfo.cj = "";
			}
		}
		else {
			// 修改尺寸长宽
			urlinfo.height = nLen;
			urlinfo.width = nLen;
			// A parsed URL keeps its own extension; only the size and suffix change.
			urlinfo.cj = (nCj == XZ) ? "xz" : ((nCj == XC) ? "xc" : "");
		}

		url = fullURL(urlinfo);

		return url;
	}

	/**
	 * Builds the url as baseurl_WIDTHxHEIGHT + cj + ext.
	 */
	public static String fullURL(ImageUrlInfo urlinfo) {
		// A null cj is written back into the passed object as "", so the caller's instance is
		// changed.
		if (urlinfo.cj == null) {
			urlinfo.cj = "";
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append(urlinfo.baseurl).append('_').append(urlinfo.width).append('x').append(urlinfo.height).append(urlinfo.cj).append(urlinfo.ext);

		return buffer.toString();
	}

}
