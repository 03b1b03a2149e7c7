/*
 * Builds download addresses for skin and preview PNGs from a list of mirrors, preferring a
 * previously cached full URL for the same file. The mirror lists come from built-in defaults or
 * from a remote JSON config that fetchMirrors loads. One mirrorIndex, shared by skins and
 * previews, picks mirrors round-robin. Cached URLs are stored newest first as one '|'-joined
 * preference string, with in-memory copies that findCachedUrl loads lazily and cacheUrl refreshes.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkinUrls {

    /**
     * previewUrls and skinUrls are parallel: index i holds the preview and skin folders of the
     * same host.
     */
    private static String[] previewUrls;
    private static String[] skinUrls;
    private static int mirrorIndex;
    private static String[] previewCache;
    private static String[] skinCache;
    /**
     * True while a config request is in flight, so a second call to fetchMirrors does not start
     * another request.
     */
    private static boolean fetching;

    private static void useDefaultMirrors() {
        previewUrls = new String[9];
        previewUrls[0] = "http://mirror1.example/mcfnaf/previews/";
        previewUrls[1] = "http://mirror2.example/fnaf/previews/";
        previewUrls[2] = "http://mirror3.example/mcfnaf/previews/";
        previewUrls[3] = "http://mirror4.example/mcfnaf/previews/";
        previewUrls[4] = "http://mirror5.example/mcfnaf/previews/";
        previewUrls[5] = "http://mirror6.example/mcfnaf/previews/";
        previewUrls[6] = "http://mirror7.example/mcfnaf/previews/";
        previewUrls[7] = "http://mirror8.example/mcfnaf/previews/";
        previewUrls[8] = "http://mirror9.example/mcfnaf/previews/";

        skinUrls = new String[9];
        skinUrls[0] = "http://mirror1.example/mcfnaf/skins/";
        skinUrls[1] = "http://mirror2.example/fnaf/skins/";
        skinUrls[2] = "http://mirror3.example/mcfnaf/skins/";
        skinUrls[3] = "http://mirror4.example/mcfnaf/skins/";
        skinUrls[4] = "http://mirror5.example/mcfnaf/skins/";
        skinUrls[5] = "http://mirror6.example/mcfnaf/skins/";
        skinUrls[6] = "http://mirror7.example/mcfnaf/skins/";
        skinUrls[7] = "http://mirror8.example/mcfnaf/skins/";
        skinUrls[8] = "http://mirror9.example/mcfnaf/skins/";
    }

    public static String getSkinUrl(Context context, String name) {
        if (skinUrls == null || skinUrls.length == 0) {
            useDefaultMirrors();
        }

        name += ".png";

        String result = findCachedUrl(context, name, false);

        if (result.isEmpty()) {
            // Advanced before use, so from the initial 0 the first uncached request uses entry 1,
            // and with nine mirrors index 8 wraps to 0. Because getPreviewUrl advances the same
            // index, alternating skin and preview requests skip every other mirror in each list.
            mirrorIndex++;

            if (mirrorIndex >= skinUrls.length)
                mirrorIndex = 0;

            result = skinUrls[mirrorIndex] + name;
        }

        return result;
    }

    public static void fetchMirrors(final Context context) {
        // useDefaultMirrors also sets previewUrls, so once getSkinUrl or getPreviewUrl has run
        // with no list loaded, no fetch happens for the rest of the process.
        if (fetching || previewUrls != null)
            return;

        fetching = true;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect and read are each capped at 1.5 seconds; a timeout ends in onFailure and the
        // defaults.
        builder.connectTimeout(1500, TimeUnit.MILLISECONDS);
        builder.readTimeout(1500, TimeUnit.MILLISECONDS);

        OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://config.example/mcssrv.json");
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        Request request = requestBuilder.build();

        // enqueue runs the request on OkHttp's own threads. Both callbacks run there, not on the
        // main thread, and each clears fetching at the end.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                useDefaultMirrors();
                fetching = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null) {
                    useDefaultMirrors();
                } else {
                    try {
                        ResponseBody body = response.body();

                        if (body == null) {
                            useDefaultMirrors();
                        } else {
                            String sBody = body.string();

                            if (sBody == null || sBody.isEmpty()) {
                                useDefaultMirrors();
                            } else {
                                JSONArray urls;
                                JSONObject json = new JSONObject(sBody);

                                // A "five" array takes precedence; otherwise "zero" must exist, or
                                // getJSONArray throws and the defaults are used.
                                if (json.has("five"))
                                    urls = json.getJSONArray("five");
                                else
                                    urls = json.getJSONArray("zero");

                                // Filled first, so getters never see an empty entry.
                                String[] previews = new String[urls.length()];
                                String[] skins = new String[urls.length()];

                                for (int i = 0; i < urls.length(); i++) {
                                    // Each entry is a hex-encoded base URL, to which a folder path
                                    // is appended.
                                    String url = hexDecode(urls.getString(i));

                                    // Hosts starting with this prefix use the fnaf/ folders and
                                    // all others use mcfnaf/, matching the default list.
                                    if (url.startsWith("http://mirror2.example")) {
                                        previews[i] = url + "fnaf/previews/";
                                        skins[i] = url + "fnaf/skins/";

                                    } else {
                                        previews[i] = url + "mcfnaf/previews/";
                                        skins[i] = url + "mcfnaf/skins/";
                                    }
                                }
                                previewUrls = previews;
                                skinUrls = skins;
                            }
                        }
                    } catch (Exception ex) {
                        useDefaultMirrors();
                    }
                }

                fetching = false;
            }
        });
    }

    /**
     * Returns the first stored URL ending with "/" and the file name, or "" when none matches. The
     * stored list is loaded from preferences only once per process.
     */
    private static String findCachedUrl(Context context, String name, boolean isPreview) {
        if (isPreview) {
            // The in-memory copy stays null while the stored string is empty, so preferences are
            // read again on each lookup until something is cached.
            if (previewCache == null) {
                String cachedUrls = PrefsHelper.getString(context, "mcfnaf_previews_cache", "");
                if (cachedUrls != null && !cachedUrls.isEmpty()) {
                    // split takes a regex, so the bar is escaped; trim removes whitespace only
                    // from the ends of the whole string.
                    previewCache = cachedUrls.trim().split("\\|");
                }
            }
            if (previewCache != null) {
                for (int i = 0; i < previewCache.length; i++) {
                    // Matching "/" plus the name keeps "x.png" from matching a cached "ax.png".
                    if (previewCache[i].endsWith("/" + name))
                        return previewCache[i];
                }
            }
        } else {
            if (skinCache == null) {
                String cachedUrls = PrefsHelper.getString(context, "mcfnaf_skins_cache", "");
                if (cachedUrls != null && !cachedUrls.isEmpty()) {
                    skinCache = cachedUrls.trim().split("\\|");
                }
            }
            if (skinCache != null) {
                for (int i = 0; i < skinCache.length; i++) {
                    if (skinCache[i].endsWith("/" + name))
                        return skinCache[i];
                }
            }
        }
        return "";
    }

    public static String getPreviewUrl(Context context, String name) {
        if (previewUrls == null || previewUrls.length == 0) {
            useDefaultMirrors();
        }

        name += ".png";

        String result = findCachedUrl(context, name, true);

        if (result.isEmpty()) {
            mirrorIndex++;

            if (mirrorIndex >= previewUrls.length)
                mirrorIndex = 0;

            result = previewUrls[mirrorIndex] + name;
        }

        return result;
    }

    public static void cacheUrl(final Context context, String url, boolean isPreview) {
        if (isPreview) {
            if (previewCache != null) {
                for (int i = 0; i < previewCache.length; i++) {
                    // Case-insensitive exact match against the in-memory copy, which is still null
                    // if nothing has loaded it yet.
                    if (previewCache[i].equalsIgnoreCase(url))
                        return;
                }
            }
            String cachedUrls = PrefsHelper.getString(context, "mcfnaf_previews_cache", "");
            if (!cachedUrls.isEmpty()) {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                // This is a substring search of the whole stored string for the file name, so a
                // URL for the same file on another mirror is not added.
                if (cachedUrls.contains(fileName))
                    return;
                url = url + "|" + cachedUrls;
            }
            if (url != null && !url.isEmpty()) {
                // The in-memory copy is rebuilt from the full stored string, so it matches
                // preferences exactly.
                previewCache = url.trim().split("\\|");
            }
            PrefsHelper.putString(context, "mcfnaf_previews_cache", url);
        } else {
            if (skinCache != null) {
                for (int i = 0; i < skinCache.length; i++) {
                    if (skinCache[i].equalsIgnoreCase(url))
                        return;
                }
            }
            String cachedUrls = PrefsHelper.getString(context, "mcfnaf_skins_cache", "");
            if (!cachedUrls.isEmpty()) {
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                if (cachedUrls.contains(fileName))
                    return;
                url = url + "|" + cachedUrls;
            }
            if (url != null && !url.isEmpty()) {
                skinCache = url.trim().split("\\|");
            }
            PrefsHelper.putString(context, "mcfnaf_skins_cache", url);
        }
    }

    private static String hexDecode(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] hexData = hex.toCharArray();
        // Reads two hex digits at a time into one char, and a trailing odd digit is ignored; for
        // example, digits 4 and 1 give 4*16+1 = 65.
        for (int i = 0; i < hexData.length - 1; i += 2) {
            int firstDigit = Character.digit(hexData[i], 16);
            int lastDigit = Character.digit(hexData[i+1], 16);
            int decimal = firstDigit * 16 + lastDigit;
            sb.append((char)decimal);
        }
        return sb.toString();
    }

}
