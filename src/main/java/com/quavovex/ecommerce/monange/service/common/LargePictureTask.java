package com.quavovex.ecommerce.monange.service.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * This class represent a loading task for large image
 * It will download the image and show it on the UI
 */
public class LargePictureTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView mHolder;
    private PrestashopEntity entity;
    private String apiKey = null;
    private Activity context;
    private boolean jobDone = false;
    private String uniqueIdentifier;
    private boolean cached;
    /**
     * Constructor of this class, execute() has to be called on the object to launch the job
     * @param holder
     * @param product
     */
    public LargePictureTask(Activity context, ImageView holder, PrestashopEntity product, String apiRight, String uniqueIdentifier, boolean cached){
        mHolder = holder;
        entity = product;
        this.context = context;
        if(apiRight != null){
            // The key is used as the user name with no password, in the user:password form that
            // Basic authentication encodes.
            apiKey = apiRight + ":";
        }
        this.uniqueIdentifier = uniqueIdentifier;
        this.cached = cached;

        //Try to load cached version of the image
        loadCachedImageFromStorage();
    }

    public boolean isJobDone(){
        return jobDone;
    }

    /**
     * Returns the first line of the .cache file, which holds the hash written by cacheBitmap.
     * Returns null when caching is off, the file is missing or reading fails.
     */
    private  String getCachedContentHash(){
        // Read from the cache file if it exists
        if(cached){
            FileInputStream fis = null;
            BufferedReader bufferedReader = null;
            String sha = null;
            try {

                fis = context.openFileInput(uniqueIdentifier + ".cache");
                bufferedReader = new BufferedReader(new InputStreamReader(fis));
                sha = bufferedReader.readLine();

                // Always close the cache file
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(bufferedReader != null){
                        bufferedReader.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return sha;
        }
        return  null;
    }

    /**
     * Runs from the constructor on the caller's thread and sets the ImageView, so the task must be
     * built on the UI thread. A missing file is ignored and leaves jobDone false.
     */
    private  void loadCachedImageFromStorage(){
        if(cached){
            FileInputStream fis = null;
            try {

                fis = context.openFileInput(uniqueIdentifier + ".png");
                // A file that cannot be decoded gives a null bitmap, yet the job is still marked
                // done.
                Bitmap b = BitmapFactory.decodeStream(fis);
                // Only the thumbnail is set, so doInBackground still downloads while the large
                // picture is null.
                entity.setThumbnail(b);
                mHolder.setImageBitmap(b);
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

    /**
     * Writes the PNG first and the hash second. Nothing is stored when caching is off, the
     * server sent no hash or the picture could not be decoded.
     */
    private void cacheBitmap(HttpURLConnection urlConnection, Bitmap bitmap, String sha){

        if(cached && bitmap != null && UtilAnge.isNotEmpty(sha)){

            FileOutputStream outputStreamImg = null;
            FileOutputStream outputStreamCache = null;
            try {

                //Save Image
                outputStreamImg = context.openFileOutput(uniqueIdentifier+".png", Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStreamImg);
                outputStreamImg.close();

                //Save checksum
                outputStreamCache = context.openFileOutput(uniqueIdentifier+".cache", Context.MODE_PRIVATE);
                outputStreamCache.write(sha.getBytes());
                outputStreamCache.close();
            } catch(Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (outputStreamImg != null) {
                        outputStreamImg.close();
                    }
                    if (outputStreamCache != null) {
                        outputStreamCache.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap mIcon = null;

        // Downloads only when the entity has no large picture yet. Otherwise the existing picture
        // is returned unchanged.
        if(entity.getLargePicture() == null) {
            String urldisplay = params[0];
            InputStream in = null;
            try {
                URL url = new URL(urldisplay);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                if(apiKey != null){
                    String basicAuth = "Basic " + new String(Base64.encode(apiKey.getBytes(), Base64.NO_WRAP));
                    urlConnection.setRequestProperty("Authorization", basicAuth);
                }
                in = urlConnection.getInputStream();

                //SHA of the content as sent by the server
                String sha = urlConnection.getHeaderField("Content-Sha1");
                // The body stream is already open. When both hashes match it is closed without
                // decoding, and the entity's large picture stays unset.
                String shaCached = getCachedContentHash();

                //Decode and cache unless the content matches the cached hash
                if(sha == null || shaCached == null || !sha.equals(shaCached)) {
                    mIcon = BitmapFactory.decodeStream(in);
                    entity.setLargePicture(mIcon);

                    cacheBitmap(urlConnection, mIcon,sha);

                }



            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Null after any failure or a hash match.
        return entity.getLargePicture();

    }

    /**
     * Runs on the UI thread with the value returned by doInBackground. A null result, as on a
     * hash match, leaves the picture shown from the cache.
     */
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            mHolder.setImageBitmap(result);
        }

    }
}
