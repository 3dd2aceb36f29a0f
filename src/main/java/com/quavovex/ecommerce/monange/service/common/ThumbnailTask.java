/*
 * Loads an entity's thumbnail into an ObjectView by combining an optional disk cache in
 * app-private storage with an HTTP download on a background thread. The constructors show any
 * stored PNG at once and also set it as the entity's thumbnail. doInBackground then checks with
 * the server unless the task is versioned and a thumbnail is already present. The server's
 * Content-Sha1 is compared with the hash stored next to the PNG, so an unchanged image is not
 * decoded again. onPostExecute applies the result only while the holder still shows the position
 * the task was created for.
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

import com.quavovex.ecommerce.monange.bean.PrestashopEntity;
import com.quavovex.ecommerce.monange.view.ObjectView;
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

public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
    private String apiKey = null;
    private int width = -1;
    private int height = -1;

    private boolean jobDone = false;
    /**
     * When true, a thumbnail the entity already has is used with no request; when false, every run
     * contacts the server.
     */
    private boolean versioned = false;
    private boolean cached;
    private String uniqueIdentifier;

    private int boundBoxInDp;


    private ObjectView mHolder;
    private PrestashopEntity entity;
    private Activity context;

    private BitmapDrawable result;

    private int mPosition;

    /**
     * Same as the eight-argument constructor with versioned left false.
     */
    public ThumbnailTask(Activity context, int position, ObjectView holder, PrestashopEntity entity, String key, String uniqueIdentifier, boolean cached){
        this.mPosition = position;
        this.mHolder = holder;
        this.entity = entity;
        this.context = context;
        // The appended colon makes the key the Basic user name with an empty password, following
        // the user:password form; a null key sends no header.
        this.apiKey = (key == null) ? null : key+":";
        this.uniqueIdentifier = uniqueIdentifier;
        this.cached = cached;
        this.loadCachedImageFromStorage();
    }

    public ThumbnailTask(Activity context, int position, ObjectView holder, PrestashopEntity entity, String key, String uniqueIdentifier, boolean cached, boolean versioned){
        this.mPosition = position;
        this.mHolder = holder;
        this.entity = entity;
        this.context = context;
        this.apiKey = (key == null) ? null : key+":";
        this.uniqueIdentifier = uniqueIdentifier;
        this.cached = cached;
        this.versioned = versioned;
        // This runs on the constructing thread, so the stored image and the entity's thumbnail are
        // set before execute is called.
        this.loadCachedImageFromStorage();
    }

    /**
     * True after a stored PNG was loaded, or after doInBackground or onPostExecute has run, even
     * when no image was obtained.
     */
    public boolean isJobDone() {
        return jobDone;
    }

    /**
     * Yields the Content-Sha1 saved with the last stored PNG, or null when caching is off, the
     * file is absent or reading fails.
     */
    private String getCachedContentHash(){
        if(cached) {
            FileInputStream fis = null;
            BufferedReader in = null;
            try {
                fis = context.openFileInput(uniqueIdentifier + ".cache");
                in = new BufferedReader(new InputStreamReader(fis));
                return in.readLine();
            } catch (FileNotFoundException fnfe) {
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
        return null;
    }

    /**
     * The decoded PNG is also stored on the entity. A versioned task can then skip the network,
     * and an unversioned one can return it when the server's hash matches. A missing file leaves
     * the entity, the holder and jobDone untouched.
     */
    private void loadCachedImageFromStorage(){
        if(cached) {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(uniqueIdentifier + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                entity.setThumbnail(bitmap);
                if (mHolder != null)
                    mHolder.setImageBitmap(bitmap);
                jobDone = true;
            } catch (FileNotFoundException fnfe) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The hash is written only after the PNG write completes, so a failure there never updates the
     * hash to match an unsaved image. Nothing is stored when the response had no Content-Sha1 or
     * its body could not be decoded.
     */
    private void cacheBitmap(HttpURLConnection conn, Bitmap bitmap, String headerValue){
        if(cached && bitmap != null && UtilAnge.isNotEmpty(headerValue)) {
            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE replaces an earlier file of the same name, and PNG ignores the
                // quality value because it is lossless.
                fos = context.openFileOutput(uniqueIdentifier + ".png", Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                fos = context.openFileOutput(uniqueIdentifier + ".cache", Context.MODE_PRIVATE);
                fos.write(headerValue.getBytes());
                fos.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void cacheEmptyBitmap(){
        if(cached && UtilAnge.isNotEmpty("0")) {
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(uniqueIdentifier + ".cache", Context.MODE_PRIVATE);
                fos.write("0".getBytes());
                fos.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Example: with versioned true and a thumbnail loaded from storage, it is returned with no
        // request. With versioned false, the same thumbnail still leads to a request, and the hash
        // check below decides whether to decode.
        if(entity.getThumbnail() == null || !versioned){
            String headerValue = getCachedContentHash();

            // The URL must be the first argument to execute. It is read outside the try, so
            // calling execute with no arguments throws.
            String url = params[0];

            InputStream is = null;
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                if(apiKey != null){
                    String apiStr = Base64.encodeToString(apiKey.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + apiStr);
                }
                is = conn.getInputStream();

                String responseHeader = conn.getHeaderField("Content-Sha1");

                // Example: a stored "ab12" with header "ab12" skips decoding, and the entity keeps
                // the bitmap the constructor loaded, which is then returned and shown. Any other
                // header, or none, decodes a new bitmap and replaces the old one.
                if(responseHeader == null || headerValue == null ||
                        !responseHeader.equals(headerValue)){
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    entity.setThumbnail(bitmap);
                    cacheBitmap(conn, bitmap, responseHeader);
                }

            } catch (FileNotFoundException fnfe) {
                // HttpURLConnection signals a missing resource such as a 404 response this way. It
                // is only logged here and no marker is stored, so a later run requests the image
                // again.
                Log.e("FileNotFoundException", fnfe.getMessage());
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ;
                    }
                }
            }
        }
        jobDone = true;
        // Can still be the bitmap from storage when the request failed or the hash matched.
        return entity.getThumbnail();
    }


    @Override
    protected void onPostExecute(Bitmap result) {
        // the holder may have been recycled for another position meanwhile
        if(mHolder != null && result != null && mHolder.position == mPosition){
            // A null result, or a holder now at another position, leaves the view unchanged, but
            // jobDone is still set.
            mHolder.setImageBitmap(result);
        }
        jobDone = true;
    }

    public void setScale(int boundBoxInDp){
        this.boundBoxInDp = boundBoxInDp;
    }
}
