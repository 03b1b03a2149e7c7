/*
 * Downloads a skin image while MainActivity shows a progress dialog, then applies it or saves it
 * as a PNG, depending on showPreviews. The argument is a skin name resolved by SkinUrls, and a
 * successful download also stores its URL in SkinUrls' cache. Progress values are fixed steps, not
 * byte counts.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evdetor.fnafskinsforminecraft.MainActivity;
import com.evdetor.fnafskinsforminecraft.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SkinDownloadTask extends AsyncTask<String, String, Integer> {

    private MainActivity activity;
    private Bitmap bitmap;
    private boolean showPreviews;

    public SkinDownloadTask(MainActivity activity, boolean showPreviews) {
        this.showPreviews = showPreviews;
        this.activity = activity;
    }

    protected Integer doInBackground(final String... args) {
        boolean result = false;
        try {
            // Progress values are strings that onProgressUpdate parses; each must be an integer,
            // or parseInt throws on the UI thread.
            publishProgress("0");
            HttpURLConnection conn = openConnection(args[0]);
            if (conn != null) {
                publishProgress("50");
                publishProgress("75");
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                publishProgress("100");
                SkinUrls.cacheUrl(activity.getApplicationContext(), conn.getURL().toString(), false);
                conn.disconnect();
                // decodeStream returns null for data that is not an image, and that counts as
                // failure even after a 200 response.
                result = bitmap != null;
            }
        } catch (Exception ex) {
        }
        // 1 means a connection was opened and the stream decoded to an image; 0 covers every
        // failure.
        return result ? 1 : 0;
    }

    protected void onProgressUpdate(String... progress) {
        activity.progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows dialog 0, the same id dismissed in onPostExecute, and then sets its message
        // according to the mode.
        activity.showDialog(0);
        if (showPreviews) {
            activity.progressDialog.setMessage(activity.getString(R.string.apply_wallpaper));
        } else {
            activity.progressDialog.setMessage(activity.getString(R.string.download_skin));
        }
    }

    protected void onPostExecute(final Integer success) {
        try {
            // dismissDialog throws when dialog 0 is not currently managed; the exception is
            // ignored so the result is still handled.
            activity.dismissDialog(0);
        } catch (Exception ex) {
        }
        // Resets the bar so the next run starts at 0.
        activity.progressDialog.setProgress(0);
        if (showPreviews) {
            if (success == 0) {
                activity.showApplyError("000001");
            } else {
                activity.saveCustomSkin(bitmap);
            }
        } else {
            if (success == 0) {
                activity.showDownloadError("000001");
            } else {
                activity.saveSkinPng(bitmap);
            }
        }
    }

    private HttpURLConnection openConnection(String url) {
        HttpURLConnection conn = null;
        try {
            url = SkinUrls.getSkinUrl(activity.getApplicationContext(), url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn;
            } else {
                conn.disconnect();
            }
        } catch (Exception ex) {
        }
        return conn;
    }

}
