/*
 * Robolectric tests for the splash delay and for MainActivity against local servers that hold
 * skins 000001 to 000100. They cover listing, paging, sorting, favorites, preview, download, apply
 * and the mirror rules in SkinUrls. Most tests first call serveAndFetchMirrors so that skin URLs
 * point at the local servers, then open the activity and drive the grid by card position. Results
 * are read from the preference caches, the latest toast, files on external storage and the
 * top-left pixel of images, which for skin 000100 must equal SKIN_000100.
 */
package com.evdetor.fnafskinsforminecraft;

import static com.evdetor.fnafskinsforminecraft.TestSupport.runUntil;
import static com.evdetor.fnafskinsforminecraft.TestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdetor.fnafskinsforminecraft.utils.PrefsHelper;
import com.evdetor.fnafskinsforminecraft.utils.SkinGridAdapter;
import com.evdetor.fnafskinsforminecraft.utils.SkinUrls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The colour at pixel (0,0) of skin 000100's image as served; the preview, the shown skin and
     * the written PNGs are all compared with it.
     */
    private static final int SKIN_000100 = Color.rgb(200, 40, 40);

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private GridView grid;

    @After
    public void stopServers() throws Exception {
        TestSupport.stop();
    }

    /** Serves the outside hosts and fetches the mirrors, as the launcher does. */
    private void serveAndFetchMirrors(String... downHosts) throws Exception {
        serve("US", downHosts);
        SkinUrls.fetchMirrors(app);
        // Waits for the fetch to end, so every later URL comes from the fetched list.
        runUntil(() -> !TestSupport.fetchingMirrors());
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.skins_grid);
        settle();
    }

    /** Runs the main looper, frames included. */
    private static void settle() {
        // Advancing time instead of a bare idle also runs posts delayed by up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View card(int position) {
        // GridView keeps children only for visible positions, so the child index is the position
        // minus the first visible one; an off-screen position gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private String title(int position) {
        return ((TextView) card(position).findViewById(R.id.card_pack_title)).getText().toString();
    }

    private void tap(int position) {
        // performItemClick calls the grid's item listener as a touch would, so MainActivity
        // records selectedSkin and starts its preview task.
        grid.performItemClick(card(position), position, grid.getItemIdAtPosition(position));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Card 3 is a skin that no mirror holds, card 4 one that no image decoder reads: either way
     * the button's task fails with error code 000001.
     */
    private void assertSkinFails(int position, int button, int message) throws Exception {
        // Resetting first keeps a toast from an earlier step from satisfying the wait.
        ShadowToast.reset();
        tap(position);
        click(button);
        // String.valueOf turns a missing toast into "null", so the wait keeps going until the
        // error code appears.
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("000001"));
        assertEquals(app.getString(message, "000001"), ShadowToast.getTextOfLatestToast());
    }

    private static int pixel(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static int decode(File png) throws Exception {
        byte[] bytes = Files.readAllBytes(png.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(0, 0);
    }

    @Test
    public void splashOpensTheGridAfterAMoment() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        // Two seconds is past the 1500 ms splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridListsNewestFirstGrowsOnScrollAndSortsOldestFirst() throws Exception {
        serveAndFetchMirrors();
        open();
        assertEquals("000100", title(0));
        assertEquals("000099", title(1));
        final ImageView preview = card(0).findViewById(R.id.card_pack_image);
        // The wait covers both the image and the preview cache, since both are filled off the main
        // thread.
        runUntil(() -> preview.getDrawable() instanceof BitmapDrawable && pixel(preview) == SKIN_000100
                && PrefsHelper.getString(app, "mcfnaf_previews_cache", "").contains("000100.png"));
        assertEquals(SKIN_000100, pixel(preview));
        assertTrue(PrefsHelper.getString(app, "mcfnaf_previews_cache", "").startsWith("http://127.0.0.1:"));

        // Pages come 30 at a time: 30 at first, then 60 and 90, and the last page stops at 100.
        // The fourth round scrolls 30 screens and must still see 100, so nothing loads past the
        // end.
        assertEquals(30, grid.getCount());
        for (int expected : new int[]{60, 90, 100, 100}) {
            int before = grid.getCount();
            // Each round scrolls one grid height at a time, up to 30 times, until the count
            // changes.
            for (int i = 0; i < 30 && grid.getCount() == before; i++) {
                grid.scrollListBy(grid.getHeight());
                settle();
            }
            assertEquals(expected, grid.getCount());
        }

        click(R.id.sort_oldest);
        // setSelection(0) brings the top back on screen, because card can only reach visible
        // positions.
        grid.setSelection(0);
        settle();
        assertEquals("000001", title(0));
    }

    @Test
    public void favoriteIsStoredListedAndMarked() throws Exception {
        serveAndFetchMirrors();
        open();
        tap(1);
        click(R.id.favorite_button);
        // Position 1 is 000099 in newest-first order, so that name alone is stored.
        assertEquals("000099", PrefsHelper.getString(app, "fnafsfmc_favorites", ""));
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.card_pack_favorite_ic).getVisibility());
        assertEquals(View.INVISIBLE, card(0).findViewById(R.id.card_pack_favorite_ic).getVisibility());
        // The extra position after the loaded cards is a loading view, not a card.
        SkinGridAdapter adapter = (SkinGridAdapter) grid.getAdapter();
        // showExtraItem is set by hand to reach the loading view at position 30, one past the
        // loaded cards, and it is cleared again right after.
        adapter.showExtraItem = true;
        assertNull(adapter.getView(30, null, grid).findViewById(R.id.card_pack_title));
        adapter.showExtraItem = false;

        click(R.id.sort_favorites);
        assertEquals(1, grid.getCount());
        assertEquals("000099", title(0));

        // The selection is still 000099, so this toggle removes it: the stored value becomes ""
        // and the favorites view empties.
        click(R.id.favorite_button);
        // The default of null means an absent key would fail as well; only a stored empty string
        // passes.
        assertEquals("", PrefsHelper.getString(app, "fnafsfmc_favorites", null));
        assertEquals(0, grid.getCount());
    }

    @Test
    public void tappingACardPreviewsItsSkinOrSaysItIsMissing() throws Exception {
        serveAndFetchMirrors();
        open();
        final ImageView skin = activity.findViewById(R.id.skin_image);
        tap(0);
        // The skins cache records the URL that was used, so its holding 000100.png marks the
        // download as done; the idle then lets the bitmap reach the view.
        runUntil(() -> PrefsHelper.getString(app, "mcfnaf_skins_cache", "").contains("000100.png"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SKIN_000100, pixel(skin));

        // Tapping card 3 ends in the ensure_internet toast, not in a toast with an error code.
        tap(3);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.ensure_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheSkinToPicturesWithProgress() throws Exception {
        serveAndFetchMirrors();
        open();
        tap(0);
        // performClick is used without settle, so the dialog is checked before the looper runs
        // anything else.
        activity.findViewById(R.id.download_button).performClick();
        ProgressDialog dialog = activity.progressDialog;
        assertTrue(dialog.isShowing());
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "000100.png");
        assertEquals(app.getString(R.string.skin_saved, saved.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertEquals(SKIN_000100, decode(saved));
        // The dialog is closed by the time the save toast has appeared.
        assertFalse(dialog.isShowing());

        assertSkinFails(3, R.id.download_button, R.string.download_error);
        assertSkinFails(4, R.id.download_button, R.string.download_error);
    }

    @Test
    public void applyWritesTheCustomSkinOnlyWhenTheGameIsInstalled() throws Exception {
        serveAndFetchMirrors();
        open();
        tap(0);
        click(R.id.apply_button);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_target_app), ShadowToast.getTextOfLatestToast());
        File custom = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftpe/custom.png");
        // Without the game installed, the task stops at the check in saveCustomSkin, so no
        // custom.png exists.
        assertFalse(custom.exists());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        // Registering a package with that name is enough for the installed check to pass.
        shadowOf(app.getPackageManager()).installPackage(game);
        click(R.id.apply_button);
        // Waits on the file itself; the idle after it runs what is still queued on the main thread
        // before the toast is read.
        runUntil(() -> custom.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.skin_applied), ShadowToast.getTextOfLatestToast());
        assertEquals(SKIN_000100, decode(custom));

        assertSkinFails(3, R.id.apply_button, R.string.apply_error);
    }

    @Test
    public void mirrorsFromTheConfigServerReplaceTheBuiltInOnesEvenWhileInUse() throws Exception {
        serve("US");
        SkinUrls.fetchMirrors(app);
        for (int i = 0; i < 3; i++) {
            // Three lookups made while the fetch is still running use the mirror list while it is
            // being replaced.
            SkinUrls.getSkinUrl(app, "000100");
        }
        runUntil(() -> !TestSupport.fetchingMirrors());
        String url = SkinUrls.getPreviewUrl(app, "000100");
        // url doubles as the failure message, so a mismatch shows the actual URL.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/mcfnaf/previews/000100\\.png"));

        // An empty list leaves the built-in mirrors in use.
        serve("US").listsMirrors = false;
        SkinUrls.fetchMirrors(app);
        runUntil(() -> !TestSupport.fetchingMirrors());
        // After an empty list, the rotation over the built-in mirrors resumes, starting with
        // mirror2.
        assertEquals("http://mirror2.example/fnaf/skins/000100.png", SkinUrls.getSkinUrl(app, "000100"));
    }

    @Test
    public void withoutTheConfigServerBuiltInMirrorsRotateAndAWorkingUrlIsUsedFirst() throws Exception {
        // Taking the config host down leaves only the built-in mirrors.
        serveAndFetchMirrors("config.example");
        // Two calls return two different mirrors, mirror2 and then mirror3, so each call advances
        // the rotation.
        assertEquals("http://mirror2.example/fnaf/skins/000100.png", SkinUrls.getSkinUrl(app, "000100"));
        assertEquals("http://mirror3.example/mcfnaf/skins/000100.png", SkinUrls.getSkinUrl(app, "000100"));
        open();
        tap(0);
        runUntil(() -> PrefsHelper.getString(app, "mcfnaf_skins_cache", "").contains("000100.png"));
        String cached = PrefsHelper.getString(app, "mcfnaf_skins_cache", "");
        // Once a download works, its URL is cached and returned on every later call, so the
        // rotation stops.
        assertTrue(cached, cached.startsWith("http://mirror"));
        assertEquals(cached, SkinUrls.getSkinUrl(app, "000100"));
        assertEquals(cached, SkinUrls.getSkinUrl(app, "000100"));
    }

}
