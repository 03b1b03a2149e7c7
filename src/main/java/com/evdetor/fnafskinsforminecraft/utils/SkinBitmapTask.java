/*
 * Downloads a skin image off the main thread and hands it to MainActivity. The argument is a skin
 * name, which SkinUrls turns into a cached URL or a mirror URL. On success the decoded bitmap goes
 * to setSkinBitmap, and the URL that served it is stored in SkinUrls' cache. Any other outcome
 * reports an analytics event and shows a connection toast.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evdetor.fnafskinsforminecraft.MainActivity;
import com.evdetor.fnafskinsforminecraft.R;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SkinBitmapTask extends AsyncTask<String, Void, Integer> {

    private Context context;
    private Bitmap bitmap;
    private int responseCode;

    public SkinBitmapTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // openConnection sets responseCode as a side effect; it stays 0 if the connection
            // throws.
            HttpURLConnection conn = openConnection(params[0]);
            if (responseCode == HttpURLConnection.HTTP_OK && conn != null) {
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                // After connecting, getURL is the address that actually answered, so later lookups
                // of this name reuse that mirror instead of rotating.
                SkinUrls.cacheUrl(context.getApplicationContext(), conn.getURL().toString(), false);
            }
            if (conn != null)
                conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * The context must be a MainActivity, or the casts here and in onPostExecute throw.
     * reloadDefaultSkin runs before the download starts.
     */
    @Override
    protected void onPreExecute() {
        ((MainActivity) context).reloadDefaultSkin();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // A 404 and every other failure, such as another status code or a stream that does not
        // decode, end with the same event and toast.
        if(result==HttpURLConnection.HTTP_NOT_FOUND) {
            Map<String, String> params = new HashMap<>();
            params.put("BitmapFromSiteAsyncTask", "Skin Access Error");
            YandexMetrica.reportEvent("MainActivity Error", (new JSONObject(params)).toString());
            Toast.makeText(context, R.string.ensure_internet, Toast.LENGTH_SHORT).show();
        }
        else if (bitmap != null) {
            ((MainActivity) context).setSkinBitmap(bitmap);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("BitmapFromSiteAsyncTask", "Skin Access Error");
            YandexMetrica.reportEvent("MainActivity Error", (new JSONObject(params)).toString());
            Toast.makeText(context, R.string.ensure_internet, Toast.LENGTH_SHORT).show();
        }
    }

    private HttpURLConnection openConnection(String url) {
        HttpURLConnection conn = null;
        try {
            url = SkinUrls.getSkinUrl(context.getApplicationContext(), url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            // Only a 200 response is left open for doInBackground to read; any other code is
            // recorded and the connection is closed.
            responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
            }
        } catch (Exception ex) {
        }
        return conn;
    }

}
