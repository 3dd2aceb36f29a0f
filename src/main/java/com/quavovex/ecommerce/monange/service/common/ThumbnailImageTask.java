/*
 * Downloads an entity's thumbnail over HTTP on a background thread and shows it in an ImageView,
 * with an optional disk cache in app-private storage. The constructor shows any stored PNG at
 * once. doInBackground makes a request only when the entity holds no thumbnail. It sends the key
 * as Basic credentials and compares the server's Content-Sha1 with the stored hash, so an
 * unchanged image is not decoded again. A stored "0" records that the image is missing, and later
 * runs then make no request; onPostExecute shows the result on the UI thread.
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
import android.widget.ImageView;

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

public class ThumbnailImageTask extends AsyncTask<String, Void, Bitmap> {
    private String apiKey = null;
    private int width = -1;
    private int height = -1;

    private boolean jobDone = false;
    private boolean cached;
    private String uniqueIdentifier;

    private int boundBoxInDp;

    private ImageView mHolder;
    private PrestashopEntity entity;
    private Activity context;

    private BitmapDrawable result;

    private int mPosition;

    public ThumbnailImageTask(Activity context, int position, ImageView holder, PrestashopEntity entity, String key, String uniqueIdentifier, boolean cached){
        this.mPosition = position;
        this.mHolder = holder;
        this.entity = entity;
        this.context = context;
        // Basic credentials take the form user:password, so the appended colon makes the key the
        // user name with an empty password; a null key sends no Authorization header.
        this.apiKey = (key == null) ? null : key+":";
        this.uniqueIdentifier = uniqueIdentifier;
        this.cached = cached;
        // This reads storage on the constructing thread, so a cached image is on screen before
        // execute is called.
        this.loadCachedImageFromStorage();
    }

    /**
     * True once a stored PNG was shown, or once doInBackground or onPostExecute has run, whether
     * or not an image was obtained.
     */
    public boolean isJobDone() {
        return jobDone;
    }

    /**
     * Returns the first line of <id>.cache, which is the saved Content-Sha1 or the "0" marker. It
     * returns null when caching is off, the file does not exist or reading fails.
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
     * The decoded PNG goes to the holder only, not to the entity, so doInBackground still sees a
     * null thumbnail and checks the image with the server. A missing file is ignored and leaves
     * jobDone false.
     */
    private void loadCachedImageFromStorage(){
        if(cached) {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(uniqueIdentifier + ".png");
                Bitmap result = BitmapFactory.decodeStream(fis);
                if (mHolder != null)
                    mHolder.setImageBitmap(result);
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
                // MODE_PRIVATE replaces any earlier file of the same name, and the quality
                // argument has no effect because PNG is lossless.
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

    /**
     * Writes the "0" marker into <id>.cache and leaves any earlier <id>.png where it is.
     */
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
        // When the entity already holds a thumbnail, no request is made and that bitmap is
        // returned unchanged.
        if(entity.getThumbnail() == null){
            String headerValue = getCachedContentHash();

            // "0" marks an image the server was found not to have
            if(headerValue != null && "0".equals(headerValue)){
                jobDone = true;
                // The thumbnail is still null here, so onPostExecute leaves the holder as it is.
                return entity.getThumbnail();
            }

            // The URL must be the first argument to execute. It is read outside the try, so a call
            // with no arguments throws instead of being logged.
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

                // Example: a stored hash "ab12" with header "ab12" skips decoding, so the entity's
                // thumbnail stays null and the image loaded by the constructor stays on screen. A
                // header "cd34", no header or no stored hash leads to a decode and a new store.
                if(responseHeader == null || headerValue == null ||
                        !responseHeader.equals(headerValue)){
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    entity.setThumbnail(bitmap);
                    cacheBitmap(conn, bitmap, responseHeader);
                }

            } catch (FileNotFoundException fnfe) {
                Log.e("FileNotFoundException", fnfe.getMessage());
                cacheEmptyBitmap();
            }
            catch (Exception e) {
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
        // Null when nothing was decoded or the request failed.
        return entity.getThumbnail();
    }


    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result keeps whatever the holder already shows, such as the image loaded from
        // storage.
        if(mHolder != null && result != null){
            mHolder.setImageBitmap(result);
        }
        jobDone = true;
    }

    public void setScale(int boundBoxInDp){
        this.boundBoxInDp = boundBoxInDp;
    }
}
