/*
 * Builds size and quality path suffixes for image URLs and loads remote images as Drawables
 * through a file cache in app-private storage. LoadImageFromWebOperations derives a file name from
 * the URL and reads that file if it exists. Otherwise it downloads the image through writeToFile
 * and then reopens the file.
 */
package com.syrelia.json;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class ImageFromUrl {

	/**
	 * Unlike the two suffixes below, this one is not final and can be reassigned.
	 */
	public static String LargeImageString = "/height/160/width/120/quality/100";
	public static final String SmallImageString = "/height/120/width/90/quality/25";
	public static final String ConcertImageString = "/height/225/width/300/quality/100";
	
	public static String createImageString(String width, String height)
	{
		// Quality defaults to "50".
		return createImageString(width, height, "50");
	}

	public static int getProportionateImageHeight(int width) {
		// The arithmetic is integer, so width*3 is truncated before floor runs; width 150 gives
		// 450/4 = 112.
		return (int) Math.floor(width * 3/4);
	}
	
	public static String createImageString(String width, String height, String quality)
	{
		// Height "160" with quality "50" gives "/width/160/quality/50/".
		return "/width/" + height + "/quality/"+ quality +"/";
	}

	public static String createProportianateImageString(String widthStr){
		// Width "200" gives 150 as the first argument and "200" as height, so the result is
		// "/width/200/quality/50/".
		return createImageString(String.valueOf((int) Math.floor(Double.parseDouble(widthStr)*3/4)), widthStr);
	}

	public static String createProportianateImageString(String widthStr, String quality){
		return createImageString(String.valueOf((int) Math.floor(Double.parseDouble(widthStr)*3/4)), widthStr, quality);
	}

	public static String createProportianateImageStringHeightwise(String heightStr){
		// Height "90" gives 120 as the first argument and "90" as height.
		return createImageString(String.valueOf((int) Math.floor(Double.parseDouble(heightStr)*4/3)), heightStr);
	}

	/**
	 * Copies one byte at a time. Any failure is printed to stderr and the partial file is
	 * removed, so the caller finds no file rather than a truncated one.
	 */
	public static void writeToFile(Context ourContext, InputStream in ,String filename)
	{
		int ch;
		try {
			// MODE_PRIVATE overwrites any existing file with this name.
			FileOutputStream s = ourContext.openFileOutput(filename, Context.MODE_PRIVATE);
			while( (ch = in.read()) != -1)
				s.write(ch);
			
			in.close();
			s.close();
		}
		catch(Exception e) {
			System.err.println("Error Writing/Reading Streams.");
			ourContext.deleteFile(filename);
		}
	}

	public static Drawable LoadImageFromWebOperations(Context ourContext, String url)
	{
		String filenameRaw = url;
		filenameRaw = filenameRaw.replace("/", "");
		filenameRaw = filenameRaw.replace("http:", "");
		String filename = filenameRaw;
		try
		{
			InputStream is = null;
			try
			{
				is = ourContext.openFileInput(filename);
			}
			catch(Exception e)
			{
				is = null;
			}

			if(is == null)
			{
				URLConnection conn = new URL(url).openConnection();
				conn.setUseCaches(true);
				InputStream inputStream = conn.getInputStream();
				writeToFile(ourContext,inputStream,filename);
			}

			// Reopens the freshly written file; if the download failed, writeToFile deleted it, so
			// this throws and the method returns null.
			if (is == null)
				is = ourContext.openFileInput(filename);

			Drawable d = Drawable.createFromStream(is, "src name");
			is.close();

			return d;
		}
		catch (Exception e) {
			System.out.println("Exc="+e);
			return null;
		}
	}
}
