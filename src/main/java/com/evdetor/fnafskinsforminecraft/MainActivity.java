/*
 * Runs the skin browser: a GridView fed by SkinGridAdapter, which grows by one page whenever
 * EndlessScrollListener reports the end is near, plus buttons that sort, toggle a favorite and
 * start SkinDownloadTask. A tap on a card records selectedSkin and starts SkinBitmapTask. The
 * favorite, download and apply buttons all act on that field and do nothing until a card has been
 * tapped. Favorites live both in the favorites list and in preferences as one '|'-joined string,
 * and each change is pushed to the adapter as a fresh array. The public methods are callbacks for
 * the tasks: dialog 0 for progress, the image setters, the two PNG writers and the error toasts.
 */
package com.evdetor.fnafskinsforminecraft;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evdetor.fnafskinsforminecraft.utils.EndlessScrollListener;
import com.evdetor.fnafskinsforminecraft.utils.PrefsHelper;
import com.evdetor.fnafskinsforminecraft.utils.SkinBitmapTask;
import com.evdetor.fnafskinsforminecraft.utils.SkinDownloadTask;
import com.evdetor.fnafskinsforminecraft.utils.SkinGridAdapter;
import com.evdetor.fnafskinsforminecraft.utils.TargetAppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The skin grid with its sort, favorite, preview, download and apply controls.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preference key holding the favorites joined with '|', for example "000099|000050"; only the
     * favorite button writes it.
     */
    private static final String FAVORITES_KEY = "fnafsfmc_favorites";

    /**
     * Dialog 0, created by onCreateDialog; SkinDownloadTask shows its progress here.
     */
    public ProgressDialog progressDialog;

    private SkinGridAdapter adapter;
    private ImageView skinImage;
    /**
     * Name of the last tapped card, such as "000100"; it is null until the first tap, and it also
     * names the file that saveSkinPng writes.
     */
    private String selectedSkin;
    /**
     * Kept in toggle order; the adapter only ever gets an array copy, so changes here reach it
     * only through setFavorites.
     */
    private List<String> favorites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        skinImage = findViewById(R.id.skin_image);
        GridView grid = findViewById(R.id.skins_grid);
        adapter = new SkinGridAdapter(this, Typeface.DEFAULT_BOLD);
        favorites = new ArrayList<>();
        String stored = PrefsHelper.getString(this, FAVORITES_KEY, "");
        // Skipping an empty value matters: splitting "" yields one empty element, which would
        // become a favorite with no name.
        if (!stored.isEmpty()) {
            // The bar is escaped because split takes a regular expression, in which a bare '|'
            // would match empty strings.
            favorites.addAll(Arrays.asList(stored.split("\\|")));
        }
        adapter.setFavorites(favorites.toArray(new String[0]));
        grid.setAdapter(adapter);

        // The 5 goes to EndlessScrollListener's constructor; each onLoadMore adds a page, and
        // notifyDataSetChanged makes the grid re-read the count.
        grid.setOnScrollListener(new EndlessScrollListener(5) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                adapter.loadMore();
                adapter.notifyDataSetChanged();
            }
        });

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedSkin = adapter.getItem(position);
                new SkinBitmapTask(MainActivity.this).execute(selectedSkin);
            }
        });

        bindSortButton(R.id.sort_newest, SkinGridAdapter.SortMode.NEWEST);
        bindSortButton(R.id.sort_oldest, SkinGridAdapter.SortMode.OLDEST);
        bindSortButton(R.id.sort_favorites, SkinGridAdapter.SortMode.FAVORITES);

        findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSkin == null) {
                    return;
                }
                // remove returns false when the skin was absent, so one branch toggles: a present
                // name is dropped and an absent one is appended.
                if (!favorites.remove(selectedSkin)) {
                    favorites.add(selectedSkin);
                }
                // The list is persisted right away; an empty list stores "", which onCreate reads
                // back as no favorites.
                PrefsHelper.putString(MainActivity.this, FAVORITES_KEY, TextUtils.join("|", favorites));
                adapter.setFavorites(favorites.toArray(new String[0]));
                adapter.notifyDataSetChanged();
            }
        });

        bindDownloadButton(R.id.download_button, false);
        bindDownloadButton(R.id.apply_button, true);
    }

    /** Downloads the chosen skin, then applies it to the game or, when apply is false, saves it. */
    private void bindDownloadButton(int id, final boolean apply) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSkin != null) {
                    new SkinDownloadTask(MainActivity.this, apply).execute(selectedSkin);
                }
            }
        });
    }

    private void bindSortButton(int id, final SkinGridAdapter.SortMode mode) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing the mode alone does not redraw; notifyDataSetChanged makes the grid
                // re-read its items in the new order.
                adapter.setMode(mode);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is handled, and other ids fall through to the platform default. The dialog
        // runs from 0 to 100 and ignores back, so it stays until its owner closes it.
        if (id == 0) {
            // The field is assigned only here, so it stays null until dialog 0 has been created
            // once.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    public void reloadDefaultSkin() {
        skinImage.setImageResource(R.drawable.default_skin);
    }

    public void setSkinBitmap(Bitmap bitmap) {
        skinImage.setImageBitmap(bitmap);
    }

    public void saveSkinPng(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file name comes from selectedSkin when the write happens; skin 000100 becomes
        // 000100.png in the public Pictures folder.
        File file = new File(dir, selectedSkin + ".png");
        if (writePng(bitmap, file)) {
            Toast.makeText(this, getString(R.string.skin_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } else {
            showDownloadError("000002");
        }
    }

    public void saveCustomSkin(Bitmap bitmap) {
        // Returns before anything is stopped or written when the target package is absent, so no
        // custom.png is created.
        if (!TargetAppHelper.hasTargetApp(this)) {
            Toast.makeText(this, R.string.no_target_app, Toast.LENGTH_LONG).show();
            return;
        }
        // The target app is stopped before its custom.png is overwritten.
        TargetAppHelper.killTargetApp(this);
        File file = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/custom.png");
        if (writePng(bitmap, file)) {
            Toast.makeText(this, R.string.skin_applied, Toast.LENGTH_LONG).show();
        } else {
            showApplyError("000002");
        }
    }

    public void showDownloadError(String code) {
        Toast.makeText(this, getString(R.string.download_error, code), Toast.LENGTH_LONG).show();
    }

    public void showApplyError(String code) {
        Toast.makeText(this, getString(R.string.apply_error, code), Toast.LENGTH_LONG).show();
    }

    private boolean writePng(Bitmap bitmap, File file) {
        // The result of mkdirs is ignored because it is also false when the folder already exists;
        // a real failure shows up as an IOException from FileOutputStream below.
        file.getParentFile().mkdirs();
        // Try-with-resources closes the stream on every path. An IOException from opening, writing
        // or closing becomes false, which both callers turn into error code 000002.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Returns the encoder's own boolean, so a failed compress is also reported as false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

}
