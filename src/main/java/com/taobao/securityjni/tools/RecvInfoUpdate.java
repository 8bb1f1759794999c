/*
 * Reads a text file, deletes it, and uploads its content through TBSecurityUsertrackProxy under
 * the given tag. A relative name is resolved under external storage, and a missing, non-regular or
 * unreadable file returns without uploading anything.
 */
package com.taobao.securityjni.tools;

import android.os.Environment;

import com.taobao.securityjni.usertrack.TBSecurityUsertrackProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class RecvInfoUpdate {
	public static void SecurityUpLoadInfo(String fileType, String FILE_NAME){

		String SEPARATOR = System.getProperty("file.separator", "/");
		if(null == fileType || "".equals(fileType)){
			return;
		}
		File file = null;
		String Crashint = fileType;
		// A name that does not start with the separator is treated as relative, so "securityCrash"
		// becomes the external storage path plus "/securityCrash"; the earlier empty check keeps
		// substring from failing.
		if(!fileType.substring(0, 1).equals(SEPARATOR)){
			
			Crashint = Environment.getExternalStorageDirectory().getAbsolutePath();
	        
	        if(null == Crashint){
	        	return;
	        }
	        fileType = Crashint + SEPARATOR + fileType;
		}
		file = new File(fileType);
		StringBuilder buffer = new StringBuilder();
		String line;
    	
		if(!file.exists() || !file.isFile() || !file.canRead()){
			return;
		}
		FileReader fr = null;
		BufferedReader br = null;
		try{
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			while((line = br.readLine()) != null){
				// Each line gets a trailing "##", so lines "a" and "b" give "a##b##".
				buffer.append(line).append("##");
			}
			
		}catch(FileNotFoundException e1){
			e1.printStackTrace();
		}catch(SecurityException e2){
			e2.printStackTrace();
		}catch(Exception e3){
			// Only exceptions other than the two caught above send a separate report carrying the
			// error text.
			e3.printStackTrace();
			String message = "Exception:" + e3.getMessage() + "##" + e3.toString();
			TBSecurityUsertrackProxy.UserTrackUpload(FILE_NAME, message, fileType, "1.0.7");
		}finally{
			try{
				if(br != null){
					br.close();
				}
				if(fr != null){
					fr.close();
				}
			}catch(IOException e){
				
			}
		}
		// The file is deleted even when reading threw.
		file.delete();
		String CrashInfo = buffer.toString();
		// An empty file, or a read that failed before any line, sends the "HaveNoInfo" marker
		// instead.
		if(CrashInfo != null && !"".equals(CrashInfo)){
    		TBSecurityUsertrackProxy.UserTrackUpload(FILE_NAME, CrashInfo, fileType, "1.0.7");
		}else{
    		TBSecurityUsertrackProxy.UserTrackUpload(FILE_NAME, "HaveNoInfo", fileType, "1.0.7");
		}
		
	}
}
