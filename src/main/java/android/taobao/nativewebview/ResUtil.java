/*
 * Text helpers with no shared state: filtrate collects quoted .js and .css references from HTML
 * according to a bit mask, localizeCSS inserts a base path into url( references in CSS, and
 * parseCharset extracts a charset value from a header-style string.
 */
package android.taobao.nativewebview;

import android.taobao.util.TaoLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResUtil {
	/**
	 * Flags combine with OR: FILTER_JSS | FILTER_CSS is 3 and selects both kinds.
	 */
	public static int FILTER_JSS = 1; //html过滤js url标识
	public static int FILTER_CSS = 1 << 1;//html过滤css url标识


	/**
	 * 当前页面分析查找获取*.css，*.js文件的url列表
	 * @param reg_source 待分析的HTML字符串
	 * @param filterMode 指示指出*.css，*.js文件
	 * @return url数组，没有找到时返回null
	 */
	public static  String[] filtrate(String reg_source, int filterMode) {
		ArrayList<String> resUrls = new ArrayList<String>();
		if ((FILTER_JSS & filterMode) != 0) {
			String jss;
			//JavaScript引用：\"\s*?(http|\/|\s*?)([^\s|^\>|^\"])*?(\.js)\s*?\"
			Pattern urlPattern = Pattern
					.compile("\"\\s*?(http|\\/|\\s*?)([^\\s|^\\>|^\"])*?(\\.js)\\s*?\"");
			Matcher matcher = urlPattern.matcher(reg_source);
			while (matcher.find()) {
				jss = new String(matcher.group());
				// Drops the surrounding quotes and trims spaces, so a match written as a quote,
				// space, /a/b.js, space, quote becomes /a/b.js; JS URLs are all listed before CSS
				// URLs, whatever their order in the HTML.
				jss = new String(jss.substring(1, jss.length() - 1).trim());
				resUrls.add(jss);
				TaoLog.Logd("ResUtil", "jss:" + jss);
			}
		}
		if ((FILTER_CSS & filterMode) != 0)
		{
			String	css;
			//CSS引用：\"\s*?(http|\/|\s*?)([^\s|^\>|^\"])*?(\.css)(\s*?|\?\S*?)\"
			Pattern urlPatternCSS = Pattern.compile
					("\"\\s*?(http|\\/|\\s*?)([^\\s|^\\>|^\"])*?(\\.css)(\\s*?|\\?\\S*?)\"");
			Matcher matcherCSS = urlPatternCSS.matcher(reg_source);
			while(matcherCSS.find()){
				css = new String(matcherCSS.group());
				css = new String(css.substring(1, css.length() - 1).trim());
				resUrls.add(css);
				TaoLog.Logd("ResUtil", "css:" + css );
			}
		}
		// Returns null rather than an empty array, so callers must check for null.
		if (resUrls.size() == 0) {
			return null;
		} else {
			String[] urlTemp = new String[resUrls.size()];

			return resUrls.toArray(urlTemp);
		}
	}



	/**
	 * localize css文件url
	 */
	public static String localizeCSS(String reg_source,String url){
		StringBuffer reg_result = null;
		try{
			// The lookahead skips a url( followed by the words data or http, and the bracket
			// skips an empty url().
			String regex = "url\\((?!data|http)[^)]";

			Pattern pat = Pattern.compile(regex) ;

			Matcher mat = pat.matcher(reg_source) ;

			StringBuffer buffer = new StringBuffer(reg_source);

			//查找所有url，并修正
			int index=0;
			while(mat.find()){
				// Offsets come from the unchanged source, so index adds back what was already
				// inserted; with url "base/" and source "url(a) url(b)", the first insert goes at
				// 4 and the second at 11 + 5 = 16, giving "url(base/a) url(base/b)".
				buffer.insert( mat.end()-1+ index, url);
				index=index+url.length();
			}
			reg_result = buffer;
		}catch (Exception e) {
			e.printStackTrace();
			reg_result = null;
		}
		if (reg_result == null) {

			return null;
		}else{
			return reg_result.toString();
		}
	}

	/**
	 * Example: "text/html; charset=gbk; q=1" yields "gbk"; null input, no "charset", or no "="
	 * after it all yield null.
	 */
	public static String parseCharset(String arg){
		if(arg!=null){
			String afterEqual="";
			String result = "";
			int index1;
			index1 =arg.indexOf("charset");
			if(index1!=-1){
				int index2 = arg.indexOf("=", index1);
				if(index2!=-1){
					afterEqual = arg.substring(index2+1);
					int index3 = afterEqual.indexOf(";");

					if(index3!=-1){
						result = afterEqual.substring(0,index3);
					}else{
						result = afterEqual;
					}
					return new String(result.trim());
				}
			}
			return null;
		}
		return null;
	}
}
