/*
 * Loads a thumbnail for a PrestashopEntity over HTTP and sets it as a view's background, with an
 * optional cache in app-private files keyed by uniqueIdentifier. The constructor shows any cached
 * "<id>.png" at once. doInBackground reads the cached hash from "<id>.cache" and skips the
 * download when it is "0", the marker written after a not-found response. Otherwise it compares
 * the response's Content-Sha1 header with that hash; on a mismatch or a missing hash it decodes
 * the image, stores it on the entity and caches it. onPostExecute applies the result, and jobDone
 * reports that loading has ended.
 */
package com.quavovex.ecommerce.monange.service.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.quavovex.ecommerce.monange.bean.PrestashopEntity;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailBackgroundTask extends AsyncTask<String, Void, Bitmap> {
    
	private PrestashopEntity entity;
	private View mHolder;
	/**
	 * Activity used to open the private cache files and to get resources for the drawables.
	 */
	private Activity context = null;
	private String apiKey = null;
	private BitmapDrawable result;
	private String uniqueIdentifier ;
	private boolean cached ;
	private int  width = -1;
	private int  height = -1;
	private int boundBoxInDp;
	private boolean jobDone = false;
	
	
	public ThumbnailBackgroundTask(Activity context, View holder,PrestashopEntity entity, String apikey, String uniqueIdentifier, boolean cached) {
        this.mHolder = holder;
        this.entity = entity;
        this.context = context;
        // Stored with a trailing colon so it can be Base64-encoded directly as Basic credentials
        // with an empty password; a key K is sent as "K:".
        this.apiKey = apikey != null ? apikey + ":" : null;
        this.uniqueIdentifier = uniqueIdentifier;
        this.cached = cached;
		// Runs on the calling thread, so a cached image can appear before the task executes.
		loadCachedImageFromStorage();
    }
    /**
	 * @return the jobDone
	 */
	public boolean isJobDone() {
		return jobDone;
	}
	/**
	 * Returns the first line of "<id>.cache", or null when caching is off or the file does not
	 * exist.
	 */
	private String getCachedContentHash() {
		String cachedContentHash = null;
		if (cached) {
			FileInputStream fis = null;
			BufferedReader in = null;
			try {
				fis = context.openFileInput(uniqueIdentifier+".cache");		 
				in = new BufferedReader(new InputStreamReader(fis));			 
				cachedContentHash = in.readLine();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
	    return cachedContentHash;
	}
	//we use private storage to cache the image
	private void loadCachedImageFromStorage () {
		if (cached) {
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(uniqueIdentifier+".png");
			    Bitmap myBitmap = BitmapFactory.decodeStream(fis);
			   	BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), myBitmap);			
			   	if (mHolder != null) {
			    	mHolder.setBackground(bitmapDrawable);
		    	}
			   	// Set as soon as a cached file opens, even though doInBackground may still replace
			   	// the image.
			   	jobDone = true;
			} catch (FileNotFoundException e) {
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void cacheBitmap(HttpURLConnection urlConnection, Bitmap bitmap, String contentHash) {
		// Only a bitmap with a non-empty hash is cached, so a response without Content-Sha1 is
		// never stored and is downloaded again on every run.
		if (cached && bitmap != null && UtilAnge.isNotEmpty(contentHash)) {
			FileOutputStream fos = null;
			try {
				fos =context.openFileOutput(uniqueIdentifier+".png", Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				// The hash file is written only after the PNG is written, since any exception
				// skips the rest of the block.
				fos =context.openFileOutput(uniqueIdentifier+".cache", Context.MODE_PRIVATE);
				fos.write(contentHash.getBytes());
				fos.close();

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the "0" marker in place of a hash so later runs skip the download for this
	 * identifier; no image file is written.
	 */
	private void cacheEmptyBitmap() {
		String zero = "0";
		if (cached && UtilAnge.isNotEmpty(zero)) {
			FileOutputStream fos = null;
			try {
				fos =context.openFileOutput(uniqueIdentifier+".cache", Context.MODE_PRIVATE);
				fos.write(zero.getBytes());
				fos.close();

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	protected Bitmap doInBackground(String... args) {
		Bitmap bitmap = null;
        // Fetches only when the entity has no thumbnail yet; otherwise the existing one is
        // returned.
        if (entity.getThumbnail() == null) {
        	String cachedContentHash = getCachedContentHash();
        	// For the "0" marker, returns the still-null thumbnail so onPostExecute changes
        	// nothing.
        	if (cachedContentHash != null && "0".equals(cachedContentHash)) {
				jobDone = true;
				return entity.getThumbnail();
        	}
			InputStream in = null;
			try {
				URL url = new URL(args[0]);
				HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
				if (apiKey != null) {
					byte[] encodedBytes=Base64.encode(apiKey.getBytes(), Base64.NO_WRAP);
					String authString = new String(encodedBytes);
					httpURLConnection.setRequestProperty("Authorization", "Basic " +authString);
				}
	            in = httpURLConnection.getInputStream();
	            String contentHash = httpURLConnection.getHeaderField("Content-Sha1");
	            // When the header equals the cached hash, the body is not decoded and null is
	            // returned, keeping the image the constructor loaded. For example, cached "abc"
	            // and header "abc" means no decode.
	            if (contentHash == null || cachedContentHash == null || !contentHash.equals(cachedContentHash) ) {
	            	bitmap = BitmapFactory.decodeStream(in);
	            	entity.setThumbnail(bitmap);
	            	cacheBitmap(httpURLConnection, bitmap, contentHash);
	            }
	        } catch (FileNotFoundException fileNotFoundException) {
	        	Log.e("FileNotFoundException", fileNotFoundException.getMessage());
	        	cacheEmptyBitmap();
	        } catch (Exception exception) {
	        	Log.e("Error", exception.getMessage());
	        	exception.printStackTrace();
	        } finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ioException) {
				}
	        }
         }
		 // Reached on every path except the early return for the "0" marker, which sets it itself.
		 jobDone = true;
		 return entity.getThumbnail();
    }

    @Override
    protected void onPostExecute(Bitmap thumbnailBitmap) {
    	// A null result, from a skipped or failed download, leaves the current background
    	// unchanged.
    	if (mHolder != null && thumbnailBitmap != null) {
    		BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), thumbnailBitmap);
    		mHolder.setBackground(bitmapDrawable);
    	}
 		jobDone = true;
    }
    public void setScale(int boundBoxInDp) {
    	this.boundBoxInDp = boundBoxInDp;
    }


}
