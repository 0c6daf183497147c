package com.syrelia.json;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import androidx.collection.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.fenberen.utils.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/** <p><b>DEPRECATED</b></p>
 *  This class is deprecated.
 */
@Deprecated
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private File cacheDir;
	private LruCache<String, SoftReference<Bitmap>> cache;
	
	/**
	 * Tasks started by queuePhoto or the loader thread, keyed by their request and removed again
	 * in onPostExecute.
	 */
	public HashMap<PhotoToLoad, SoftReference<AsyncTask<Void, Void, Void>>> runningAsyncTasks;
	private static int fileCacheMax = 1000;
	private int runningThreads = 0;
	public int IMAGE_MAX_SIZE = 120, stub_id ;
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
    
	public ImageLoader(Context context, int stub_id) {
		//Make the background thead low priority. This way it will not affect the UI performance
		this.photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		this.stub_id = stub_id;

		//Find the dir to save cached images
		cacheDir = context.getExternalCacheDir() != null ? context 
				.getExternalCacheDir() : context.getCacheDir();
	
		if (cacheDir == null)
			cacheDir = new File(Environment.getExternalStorageDirectory(), "Fenberen");

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		// More than 1000 files clears everything. More than 220 (1000 - 780) deletes one file,
		// whichever listFiles returns first.
		if (cacheDir.listFiles().length > fileCacheMax) {
			clearFileCache();
		} else if (cacheDir.listFiles().length > (fileCacheMax - 780)) {
			cacheDir.listFiles()[0].delete();
		}

		// memClass is in megabytes, so 64 gives 8 * 1024 * 1024. LruCache is not subclassed, so
		// each entry counts as 1 and this caps the entry count, not bytes.
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		cache = new LruCache<String, SoftReference<Bitmap>>(cacheSize);

		runningAsyncTasks = new HashMap<PhotoToLoad, SoftReference<AsyncTask<Void, Void, Void>>>();
	}

	//Task for the queue
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i)
		{
			url=u;
			imageView=i;
		}
	}

	//Queue of pending photo requests waiting for a free AsyncTask slot
	class PhotosQueue
	{
		private LinkedList<PhotoToLoad>photosToLoad=new LinkedList<PhotoToLoad>();

		//removes all instances of the specified imageView from the queue
		public void Clean(ImageView image)
		{
			// The index only advances when nothing was removed, so adjacent matches are not
			// skipped.
			synchronized(photosToLoad) {
				for(int j= 0 ; j< photosToLoad.size();)
				{
					if(photosToLoad.peek() != null && photosToLoad.get(j).imageView == image) photosToLoad.remove(j);
					else ++j;
				}
			}
		}
	}

	/*
	 * Background thread that dispatches queued photo requests
	 */
	class PhotosLoader extends Thread {
		//The thread will run indefinitely but will deactivate when no images need to be fetched
		public void run() {
			// Waits on the queue's monitor, which queuePhoto notifies after adding a request. An
			// interrupt during the wait ends the thread through InterruptedException.
			try {
				while(true)
				{
					//Wait until there are new files to load
					if(photosQueue.photosToLoad.size() == 0)
						synchronized(photosQueue.photosToLoad){photosQueue.photosToLoad.wait();}

					if(photosQueue.photosToLoad.size() != 0)
					{
						PhotoToLoad photoToLoad = null;
						synchronized(photosQueue.photosToLoad){
							//Obtain the next image to load in the queue
							if(!photosQueue.photosToLoad.isEmpty()) photoToLoad = photosQueue.photosToLoad.remove();
						}
						if(photoToLoad != null)
						{
							GetImage getPhoto = new GetImage(photoToLoad);
							synchronized(photosQueue.photosToLoad){
								getPhoto.execute();
								// Counted the same way as in queuePhoto, so onPostExecute can balance
								// it.
								runningThreads++;
								runningAsyncTasks.put(photoToLoad, new SoftReference<AsyncTask<Void, Void, Void>>(getPhoto));
							}
						}
					}
					if(Thread.interrupted()) break;
				}
			} catch (InterruptedException e) {}
		}
	}

	/*
	 * Async Task to carry out queued photoToLoad requests
	 */
	class GetImage extends AsyncTask<Void, Void, Void> {

		public PhotoToLoad photo;

		public GetImage(PhotoToLoad p) {
			photo = p;
		}

		@Override
		protected Void doInBackground(Void... params) {

			Bitmap bmp = getBitmap(photo.url);

			if (cache != null) {
				//This is how we get our bitmap into memory by getting the bitmap using GetBitmap()
				cache.put(photo.url, new SoftReference<Bitmap>(bmp));

				// The caller must set the view's tag to this URL as a String. If the view has
				// since been given another URL, the bitmap is cached but not shown.
				String tag = (String) photo.imageView.getTag();
				//It is the goal of this tag to ensure that the bitmap received is properly
				//attached to the ImageView it was originally intended for

				if (tag != null && tag.equals(photo.url)) {

					BitmapDisplayer bd = new BitmapDisplayer(bmp, photo.imageView);
					((Activity) photo.imageView.getContext()).runOnUiThread(bd);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			//Decrease the amount of Threads running by one
			synchronized(photosQueue.photosToLoad) {
				--runningThreads;
				runningAsyncTasks.remove(photo);
			}
		}
	}

	private Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixels are allocated.
			o.inJustDecodeBounds = true;
			o.inPurgeable = true;

			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			//find the correct scale value. it should be the power of 2.
			final int REQUIRED_SIZE = IMAGE_MAX_SIZE;
			// Picks a power of 2 that brings the longer side near IMAGE_MAX_SIZE. With a longer
			// side of 500 and a limit of 120, log(0.24)/log(0.5) is about 2.06, which rounds to 2,
			// so the scale is 4 and 125 pixels are decoded.
			double scale = o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE
					? Math.pow(2.0, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)))
					: 1.0;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = (int)scale;
			o2.inPurgeable = true;
			FileInputStream stream2 = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return b;
		} catch (Exception e) {}
		return null;
	}

	private void queuePhoto(String url, ImageView imageView) {

		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		//If there are too many Threads running, we queue up the asynctask, otherwise it runs immediately
		synchronized(photosQueue.photosToLoad){
			// A count up to 15 starts the task at once, 16 to 19 queues it for the loader thread,
			// and 20 or more cancels everything, leaving this request neither run nor queued.
			if(runningThreads <= 15) {
				GetImage getImage = new GetImage(p);
				++runningThreads;
				getImage.execute();
				runningAsyncTasks.put(p, new SoftReference<AsyncTask<Void, Void, Void>>(getImage));
				Logging.logInfoIfEnabled(TAG, "queuePhoto :: GetIMage Async Triggered", Log.DEBUG);
			} else {
				if(runningThreads >= 15 && runningThreads < 20) {
					photosQueue.photosToLoad.add(p);
					photosQueue.photosToLoad.notifyAll();
					Logging.logInfoIfEnabled(TAG, "queuePhoto :: Adding to PhotosQueue", Log.DEBUG);
				} else {
					Logging.logInfoIfEnabled(TAG, "queuePhoto :: Killing all current AsyncTasks", Log.DEBUG);
					synchronized(runningAsyncTasks) {
						killCurrentTasksNow();
					}
				}
			}
		}
		//starts the thread running if it has not yet started.
		if(photoLoaderThread.getState()==Thread.State.NEW)photoLoaderThread.start();
	}

	//Grabs image from the web
	public Bitmap getBitmap(String url) {

		//Use the hash of the URL as the cache file name
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		//from SD cache
		Bitmap b = decodeFile(f);

		if(b != null)
			//we have found the cached image
			return b;

		try {
			//Failed to find a cached version, so download the image into the file cache and decode it from there
			InputStream is = new URL(url).openStream();
			// The download goes to the file first so that decodeFile scales it the same way as a
			// cached hit.
			try {
				OutputStream os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return decodeFile(f);
		} catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);

			else
				imageView.setImageResource(stub_id);
		}
	}

	public void DisplayImage(String url, ImageView imageView) {

		// The SoftReference may already have been cleared, so both the entry and its referent are
		// checked.
		if(cache != null && cache.get(url) != null && cache.get(url).get() != null)
		{
			//There was a previous bitmap stored in cache, so we just display that.
			imageView.setImageBitmap(cache.get(url).get());
			Logging.logInfoIfEnabled(TAG, "Display Image :: Showing Image from CACHE", Log.DEBUG);
		}
		else
		{
			//The bitmap is not present in the cache or is null so we queue it up to be fetched from the internet
			Logging.logInfoIfEnabled(TAG, "Display Image :: QEUING PHOTO", Log.DEBUG);
			queuePhoto(url, imageView);
			// The stub stays visible until BitmapDisplayer replaces it.
			imageView.setImageResource(stub_id);
		}
	}

	@SuppressWarnings("unchecked")
	public void clearCache() {
		if(cache != null && cache.size() > 0) {

			// recycle the cached bitmaps
			HashMap<String, SoftReference<Bitmap>> cacheRef =
					(HashMap<String, SoftReference<Bitmap>>) cache.snapshot();
			Set<Map.Entry<String, SoftReference<Bitmap>>> cacheSet = cacheRef.entrySet();
			Iterator<Map.Entry<String,SoftReference<Bitmap>>> iter = cacheSet.iterator();
			int bitmapRemove = 0;
			int failedBitmapRemove = 0;

			while(iter.hasNext()) {
				try{
					Map.Entry<String, SoftReference<Bitmap>> tmpEntry = iter.next();
					SoftReference<Bitmap> tmpRef = tmpEntry.getValue();

					if(tmpRef.get() != null) {
						tmpRef.get().recycle();
						cache.remove(tmpEntry.getKey());
						bitmapRemove++;
					} else {
						failedBitmapRemove++;
					}
					iter.remove();
				} catch (Exception e) {
					e.printStackTrace();
					failedBitmapRemove++;
				}
			}

			Log.d(TAG, Integer.toString(bitmapRemove) + " bitmaps marked for recycle");
			Log.d(TAG, Integer.toString(failedBitmapRemove) + " failed bitmaps marked for recycle");

			cache.evictAll();
			// From now on GetImage skips caching and display, because it checks cache for null.
			cache = null;

			for(int i = 0; i < 2; ++i) {
				System.gc();
			}
		} else {
			Logging.logInfoIfEnabled(TAG, "LRU cache clear attempt failed....no images stored in LRU yet.", Log.DEBUG);
		}
	}

	public void clearFileCache() {
		clearCache();
		//Delete the cached image files from storage
		File[] files = cacheDir.listFiles();
		for(File f : files)
			f.delete();
	}

	/***
	 * This is a utility method to kill everything that the image loader has
	 * running at the moment
	 */
	public synchronized void killCurrentTasksNow() {
		try {
			//AsyncTasks that are currently running are cancelled
			Iterator<Map.Entry<PhotoToLoad, SoftReference<AsyncTask<Void, Void, Void>>>> iter = runningAsyncTasks.entrySet().iterator();
			while(iter.hasNext()) {
				// Each cancelled task lowers the count, so queuePhoto can start new tasks right
				// away.
				iter.next().getValue().get().cancel(true);
				iter.remove();
				--runningThreads;
			}
			//Queued requests are dequeued
			photosQueue.photosToLoad.clear();

		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}
	public void stopThread() {
		// The interrupt ends the loader either inside its wait or at the interrupted check at the
		// end of its loop.
		photoLoaderThread.interrupt();
	}
}
