/*
 * Stores and loads small text files in the app's private storage, forcing a ".txt" suffix on every
 * name. save and read apply the same suffix rule, so a name passed to either one resolves to the
 * same file.
 */
package com.welvebex.com;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileService {
	
	private Context context;
	
	public FileService(Context context){
		this.context = context;
	}

	
	/**
	 * Writing in MODE_PRIVATE replaces any earlier content, so the file holds only the latest
	 * value. For example, "WeChatLog" becomes "WeChatLog.txt".
	 */
	public void save(String filename, String filecontent)throws Exception{
		if(!filename.endsWith(".txt")){
			filename = filename + ".txt";
		}

		// The name's ISO-8859-1 bytes are decoded again as UTF-8. An ASCII name such as
		// "WeChatLog.txt" comes through unchanged.
		byte[] bbuf = filename.getBytes("iso8859-1");
		Log.e("驾考S", new String(bbuf, "utf-8"));
		  
		filename = new String(bbuf, "utf-8");
		Log.e("驾考S", filename);
		  
		  
		FileOutputStream outStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		outStream.write(filecontent.getBytes());
		outStream.close();
	}
	
	
	/**
	 * A missing file makes openFileInput throw, and the exception passes to the caller. Otherwise
	 * the bytes are read in 1024-byte chunks until read returns -1.
	 */
	public String read(String filename)throws Exception{
		if(!filename.endsWith(".txt")){
			filename = filename + ".txt";
		}
		FileInputStream inStream = context.openFileInput(filename);
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while((len=inStream.read(buffer))!=-1){
			arrayOutputStream.write(buffer, 0, len);
		}
		inStream.close();
		arrayOutputStream.close();
		// Decoding uses the platform default charset, the same charset that getBytes() uses in
		// save.
		return arrayOutputStream.toString();
	}
	

}
