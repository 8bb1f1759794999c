/*
 * Turns caller-supplied status strings or a throwable's full cause chain into one flat text record
 * and uploads it through the usertrack proxy, tagged with a page name, the function name and a
 * fixed version string. Throwables enter through ReportSecurityRuntimeInfo, which routes them by
 * type to two private formatters that share one stack-trace flattener using "##" as separator.
 * Status reports enter through ReportSecurityUsefullInfo, which builds bracketed fields and picks
 * the page from idx. Every upload goes through UserTrackUpload, and the debug print flag is static
 * state shared by all callers.
 */
package com.taobao.securityjni.usertrack;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UserTrackReport {
	private final static String PAGE_NAME_ALL = "SecurityAllData";
	private final static String PAGE_NAME_ERR = "SecurityErrorData";
	private final static String PAGE_NAME_EXP = "SecurityException";
	private final static String PAGE_NAME_RIT = "SecurityRightData";
	private final static String PAGE_NAME_URL = "SecurityLoginData";
	/**
	 * Computed once when the class is initialized and passed as the fourth argument of every
	 * upload.
	 */
	private final static String BUILD_VERSION = getPhoneInformation();

	////////////////////////////////////////////////////////////////////////////
    ///////////// JUST SOME CONFIGURATIONS /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     *  TODO if you are in debug time, you may need to output throwable's infomation !
     */
	private static boolean ENABLE_EXP_INFO_OUT = false;   

    /**
	 * 上报异常信息
	 * @param functioName 方法名
	 * @param throwInfo Error or Throwable 信息
	 */
	public static void ReportSecurityRuntimeInfo(String functioName, Throwable throwInfo){
		// A null throwable produces no upload and no local print.
		if(throwInfo != null){
		    if(ENABLE_EXP_INFO_OUT){
		        throwInfo.printStackTrace();
		    }
			// Error subclasses get the "Serious-Error" format; every other throwable goes to the
			// exception formatter.
			if(throwInfo instanceof Error){
				ReportSecurityErrorInfo(functioName, (Error)throwInfo);
			}else{
				ReportSecurityExceptionInfo(functioName, (Exception)throwInfo);
			}
		}
	}

	/**
	 * Controls only the local printStackTrace in ReportSecurityRuntimeInfo; the upload happens
	 * whether or not it is set.
	 */
	public static synchronized void setEnableOutPutExpInfo(boolean enable){
	    ENABLE_EXP_INFO_OUT = enable;
	}
	/**
	 * 上报函数使用信息
	 * @param idx        0-AllInfoCollect; 1-MainInfoCollect; 2-SecureInfoCollect; 3-URLInfoCollect
	 * @param functioName 方法名
	 * @param rightInfo  函数调用成功时，所带的信息，若为null，则记录字符串null
	 * @param errInfo    函数调用异常时，所带的信息，若为null，则记录字符串null         
	 * @param publicKey  函数调用时，使用的公钥，若为null，则记录字符串null  
	 * @param extraInfos 其他额外信息，例如请求传输的数据包，为null的项被忽略
	 */
	public static void ReportSecurityUsefullInfo(int idx, String functioName, String rightInfo, String errInfo, String publicKey, String... extraInfos){
		// Example: rightInfo "ok", errInfo and publicKey null, extras {"a", null} gives "MainData:
		// [ok]SecurityData: [null]Certificate: [null]ExtraData: {[a];}".
		StringBuilder sbRitInfo = new StringBuilder();
		
		if(rightInfo != null){
			sbRitInfo.append("MainData: [").append(rightInfo);
		}else{
			sbRitInfo.append("MainData: [").append("null");
		}
		sbRitInfo.append("]");
		
		if(errInfo != null){
			sbRitInfo.append("SecurityData: [").append(errInfo);
		}else{
			sbRitInfo.append("SecurityData: [").append("null");
		}
		sbRitInfo.append("]");
		
		if(publicKey != null){
			sbRitInfo.append("Certificate: [").append(publicKey);
		}else{
			sbRitInfo.append("Certificate: [").append("null");
		}
		sbRitInfo.append("]");
		
		// The ExtraData block is left out when extras are null or empty, but appears as
		// "ExtraData: {}" when every entry is null.
		if(extraInfos != null && extraInfos.length > 0){
			sbRitInfo.append("ExtraData: {");
			for(int i=0; i<extraInfos.length; i++){
				if(extraInfos[i] != null){
					sbRitInfo.append("[" + extraInfos[i] + "];");
				}				
			}
			sbRitInfo.append("}");
		}
		String info = sbRitInfo.toString();
		
		// idx 0 maps to the all-data page, 1 to right-data and 2 to error-data; any other value,
		// negatives included, falls through to the login-data page.
		if(idx == 0){
		    UserTrackUpload(PAGE_NAME_ALL, functioName, info, BUILD_VERSION );
		}else if (idx == 1){
		    UserTrackUpload(PAGE_NAME_RIT, functioName, info, BUILD_VERSION );
		}else if (idx == 2){
		    UserTrackUpload(PAGE_NAME_ERR, functioName, info, BUILD_VERSION );
		}else{
		    UserTrackUpload(PAGE_NAME_URL, functioName, info, BUILD_VERSION );
		}
	}
	
	/**
	 * 上报函数使用信息，无公钥以及额外信息
	 * @param idx        0-AllInfoCollect; 1-MainInfoCollect; 2-SecureInfoCollect; 3-URLInfoCollect
	 * @param functioName 方法名
	 * @param rightInfo  函数调用成功时，所带的信息，若为null，则记录字符串null
	 * @param errInfo    函数调用异常时，所带的信息，若为null，则记录字符串null
	 */
	public static void ReportSecurityInfoNoPubKeyExtra(int idx, String functioName, String rightInfo, String errInfo){
		// No varargs are passed, so extraInfos is an empty array and the ExtraData block is
		// omitted.
		ReportSecurityUsefullInfo(idx, functioName, rightInfo, errInfo, null);
	}
	
	/**
	 * error类异常的上报
	 * @param functioName 方法名
	 * @param ep Error 信息
	 */
	private static void ReportSecurityErrorInfo(String functioName, Error ep){
		String exceptions = innerPrintStackTrace(ep);
		String classes = ep.getClass().getName() + ": ";
		// The record reads "---Serious-Error---##", the class name, a fixed hint, then the
		// flattened trace.
		String info = "---Serious-Error---##" + classes + "check libxx.so for reason##" + exceptions;
		UserTrackUpload(PAGE_NAME_EXP, functioName, info, BUILD_VERSION );
	}
	
	
	private static void ReportSecurityExceptionInfo(String functioName, Exception ep){
		String exceptions = innerPrintStackTrace(ep);
		// Unlike the error format, there is no hint text and the class name is followed by "##"
		// rather than ": ".
		String classes = ep.getClass().getName() + "##";
		String info = "---Serious-Exception---##" + classes + exceptions;
		UserTrackUpload(PAGE_NAME_EXP, functioName, info, BUILD_VERSION );
	}
	
	/**
     * Print as much information as possible from the Throwable, including
     * its chain of causes, into a single "##"-separated string.
     */
    private static String innerPrintStackTrace(Throwable e) {
    	StringWriter strWriter = new StringWriter();
    	PrintWriter pWriter = new PrintWriter(strWriter);
    	if(e != null){
    		printStackTraceSecurity(pWriter, e);
    	}else{
    		// A null throwable yields this fixed message instead of a trace.
    		return "Throwable is null!!";
    	}
                        
        return strWriter.toString();
    }
 
    /**
     * Follows the JDK printStackTrace layout of the throwable line, frames, then each "Caused by:"
     * section, but joins entries with "##" instead of newlines so the whole chain fits in one
     * string.
     */
    private static void printStackTraceSecurity(PrintWriter p, Throwable t) {
        p.print(t.toString());
        p.print("##");
        StackTraceElement[] trace = t.getStackTrace();
        for (StackTraceElement ste : trace) {
            p.print("at " + ste);
            p.print("##");
        }
        StackTraceElement[] prevTrace = trace;
        Throwable ourCause = t.getCause();
        while (ourCause != null) {
            p.print("Caused by: ");
            p.print(ourCause);
            p.print("##");

            StackTraceElement[] causeTrace = ourCause.getStackTrace();
            // Frames a cause shares at its tail with the enclosing trace are collapsed; a 5-frame
            // cause whose last 3 frames match prints 2 frames then "... 3 more".
            int m = countDuplicatesSecurity(causeTrace, prevTrace);
            for (int i = 0, n = causeTrace.length - m; i < n; ++i) {
                p.print("at " + causeTrace[i]);
                p.print("##");
            }
            if (m > 0) {
                p.print("..." + " " + m + " more");
                p.print("##");
            }
            // Each cause is compared with its immediately enclosing throwable, not with the
            // top-level one.
            prevTrace = causeTrace;
            ourCause = ourCause.getCause();
        }
    }
    
    private static int countDuplicatesSecurity(StackTraceElement[] trace,
            StackTraceElement[] parentTrace) {
        int m = 0;
        int j = parentTrace.length;
        // Walks both arrays backward from their ends and stops at the first unequal pair or when
        // either runs out, so the count never exceeds the shorter length; trace [a,b,c] against
        // parent [x,b,c] gives 2.
        for (int i = trace.length; --i >= 0 && --j >= 0;) {
            StackTraceElement parentFrame = parentTrace[j];
            if (!parentFrame.equals(trace[i])) {
                break;
            }
            m++;
        }
        return m;
    }
    /**
     * 收集手机的硬件信息，但只返回版本号字符串
     * @return            版本号
     */
    private static String getPhoneInformation(){
    	// Build fields are joined as "NAME: value ; " pairs.
    	String divider = " ; ";
    	StringBuilder sbHardInfoUse = new StringBuilder();
    	sbHardInfoUse.append("ID: " + Build.ID + divider)
    			.append("DISPLAY: " + Build.DISPLAY + divider)
    			.append("PRODUCT: " + Build.PRODUCT + divider)
    			.append("TAGS: " + Build.TAGS + divider)
    			.append("VERSION.SDK: " + Build.VERSION.SDK + divider)
    			.append("VERSION.RELEASE: " + Build.VERSION.RELEASE + divider)
    			.append("MODEL: " + Build.MODEL + divider)
    			.append("DEVICE: " + Build.DEVICE + divider)
    			.append("BRAND: " + Build.BRAND + divider)
    			.append("BOARD: " + Build.BOARD + divider);
    	
    	// CPU_ABI and MANUFACTURER are appended only when the SDK string parses to 4 or more.
    	if(Integer.valueOf(Build.VERSION.SDK+"")>=4){
    	    sbHardInfoUse.append("CPU_ABI: " + Build.CPU_ABI + divider)
    		     .append("MANUFACTURER: " + Build.MANUFACTURER + divider);
    	} 
    	
    	return "1.0.7";
    }
    

    /**
     * pageName is the report category, page carries the function name, arg1 the formatted record
     * and arg2 the version string.
     */
    private static void UserTrackUpload(String pageName,String page,String arg1,String arg2){
        // Any Throwable from the proxy, Errors included, is swallowed, so a failed upload never
        // reaches the reporting caller.
        try{
            TBSecurityUsertrackProxy.UserTrackUpload(pageName, page, arg1, arg2);
        }catch(Throwable e){
        }
    }
}
