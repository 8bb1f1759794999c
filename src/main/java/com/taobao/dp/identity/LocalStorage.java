/*
 * Reads a hardware identifier from the first line of hid.dat in a hidden .com.taobao.dp directory
 * on external storage. getStorageFilePath creates the directory and an empty file on first use and
 * returns the absolute path, or an empty string when storage is not mounted or creation fails.
 * readFirstLine then returns that file's first line, or an empty string.
 */
package com.taobao.dp.identity;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LocalStorage {

  public static String readHardwareId() {
    try {
      String path = getStorageFilePath("hid.dat");
      // An empty path makes the file open fail inside readFirstLine, which then returns the empty
      // string.
      return readFirstLine(path);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  public static String getStorageFilePath(String filename) throws IOException {
    String storagePath = null;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      // We can read and write the media
      File path =
          new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.taobao.dp");
      if (!path.exists()) {
        // mkdir creates only the last directory level; if it fails, storagePath stays null and the
        // method returns the empty string.
        if (path.mkdir())
          storagePath = path.getAbsolutePath();
      } else
        storagePath = path.getAbsolutePath();
    }
    if (storagePath != null) {
      File dataFile = new File(storagePath, filename);
      if (!dataFile.exists()) {
        // A newly created file is empty, so the first read after creation yields the empty string.
        if (dataFile.createNewFile())
          return dataFile.getAbsolutePath();
      } else
        return dataFile.getAbsolutePath();
    }
    return "";
  }

  private static String readFirstLine(String filename) {
    StringBuilder line = new StringBuilder();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filename))));
      String tmp = reader.readLine();
      // An empty file gives a null first line, which is recorded as the empty string.
      line.append(tmp == null ? "" : tmp);
      reader.close();
    } catch (IOException ex) {
    }
    return line.toString();
  }


}
