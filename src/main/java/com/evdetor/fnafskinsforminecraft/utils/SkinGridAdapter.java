/*
 * Backs a grid of skin cards whose titles are six-digit skin ids, paged in batches under three
 * sort modes. Each mode keeps its own loaded count in loadedCounts, which getCount,
 * getItemViewType and getItem all read. loadMore grows the current mode's count, and getView binds
 * a card at each loaded position and a loading card at the optional extra position after them.
 * Card previews load through Glide from URLs that SkinUrls supplies, with a second request as a
 * fallback on failure.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evdetor.fnafskinsforminecraft.R;

public class SkinGridAdapter extends BaseAdapter {

    public enum SortMode {
        NEWEST, OLDEST, FAVORITES
    }

    private Context context;
    private RequestOptions requestOptions;
    /**
     * Rows are added 30 at a time, and the numbered modes stop at 100 ids.
     */
    private final int BATCH_SIZE = 30, MAX_COUNT = 100;
    private SortMode mode = SortMode.NEWEST;
    /**
     * When true, getCount reports one position past the loaded ones; that position has view type 0
     * and shows the loading card.
     */
    public boolean showExtraItem = false;
    private String[] favorites = null;
    private Typeface typeface;
    /**
     * Loaded row counts per mode: index 0 for NEWEST, 1 for OLDEST, 2 for FAVORITES.
     */
    private int[] loadedCounts;

    @Override
    public int getViewTypeCount() {
        // Type 1 is a skin card at a loaded position, and type 0 is the extra loading position.
        return 2;
    }

    public SkinGridAdapter(Context context, Typeface typeface) {
        this.context = context;
        this.typeface = typeface;

        loadedCounts = new int[3];
        loadedCounts[0] = BATCH_SIZE;
        loadedCounts[1] = BATCH_SIZE;
        // The numbered modes start with one batch, while favorites stay at 0 until setFavorites
        // sets their count.
        loadedCounts[2] = 0;

        // Each call returns the options to use, so the result is reassigned: a 3000 ms timeout,
        // full disk caching, a placeholder while loading and ARGB_8888 decoding.
        requestOptions = new RequestOptions();
        requestOptions = requestOptions.timeout(3000);
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions = requestOptions.placeholder(R.drawable.placeholder_portrait);
        requestOptions = requestOptions.format(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Upper bound for loadMore: the favorites length (0 with no favorites), or MAX_COUNT in the
     * numbered modes.
     */
    public int getMaxCount() {
        if (mode == SortMode.FAVORITES) {
            if (favorites != null) {
                return favorites.length;
            }
            return 0;
        }
        return MAX_COUNT;
    }

    /**
     * Grows only the current mode's count by one batch, clamped to the maximum, so the counts run
     * 30, 60, 90, then 100, because 90 + 30 exceeds 100. The adapter is not notified here.
     */
    public void loadMore() {
        int maxCount = getMaxCount();
        if (mode == SortMode.FAVORITES) {
            if (favorites != null && loadedCounts[2] + BATCH_SIZE > favorites.length) {
                loadedCounts[2] = favorites.length;
                return;
            }
            loadedCounts[2] += BATCH_SIZE;
        } else if (mode == SortMode.OLDEST) {
            if (loadedCounts[1] + BATCH_SIZE > maxCount) {
                loadedCounts[1] = maxCount;
                return;
            }
            loadedCounts[1] += BATCH_SIZE;
        } else {
            if (loadedCounts[0] + BATCH_SIZE > maxCount) {
                loadedCounts[0] = maxCount;
                return;
            }
            loadedCounts[0] += BATCH_SIZE;
        }
    }

    /**
     * The extra position is added only when some rows are loaded, so an empty mode reports 0 even
     * when showExtraItem is set.
     */
    @Override
    public int getCount() {
        if (mode == SortMode.OLDEST) {
            return loadedCounts[1] > 0 ? loadedCounts[1] + (showExtraItem ? 1 : 0) : 0;
        }
        if (mode == SortMode.NEWEST) {
            return loadedCounts[0] > 0 ? loadedCounts[0] + (showExtraItem ? 1 : 0) : 0;
        }
        return loadedCounts[2] > 0 ? loadedCounts[2] + (showExtraItem ? 1 : 0) : 0;
    }

    /**
     * Cards use their position as their id, and the extra position gets -1.
     */
    @Override
    public long getItemId(int i) {
        if (getItemViewType(i) == 1) {
            return i;
        } else {
            return -1;
        }
    }

    @Override
    public String getItem(int i) {

        // Favorites are returned as stored, in array order and without formatting.
        if (mode == SortMode.FAVORITES) {
            if (favorites != null) {
                return favorites[i];
            }
            return null;
        }

        // Numbered ids come from the position: NEWEST counts down from MAX_COUNT (position 0 is
        // 000100, position 99 is 000001), and OLDEST counts up (position 0 is 000001).
        int number;
        if (mode == SortMode.NEWEST) {
            number = MAX_COUNT - i;
        } else {
            number = i + 1;
        }
        // In NEWEST, position 100 would give 0, so it is raised to 1.
        if (number == 0) {
            number = 1;
        }

        // Only loaded positions yield an id, and the extra position yields null.
        if (getItemViewType(i) == 1) {
            return String.format("%06d", number);
        } else {
            return null;
        }
    }

    @Override
    public int getItemViewType(int i) {
        if (mode == SortMode.OLDEST) {
            return i < loadedCounts[1] ? 1 : 0;
        }
        if (mode == SortMode.NEWEST) {
            return i < loadedCounts[0] ? 1 : 0;
        }
        return i < loadedCounts[2] ? 1 : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Cards are bound only at loaded positions (type 1); the extra position falls through to
        // the loading view.
        if ((getCount() > 0 && getItemViewType(i) == 1)) {
            // A recycled RelativeLayout is not reused as a card; a new card_pack is inflated
            // instead, the same as when nothing is recycled.
            if (view == null || view instanceof RelativeLayout) {
                view = LayoutInflater.from(context).inflate(R.layout.card_pack, viewGroup, false);
            }
            String skinId = getItem(i);
            TextView title = ViewFinder.findCachedView(view, R.id.card_pack_title);
            title.setTypeface(this.typeface);
            title.setText(skinId);

            ImageView favorite = ViewFinder.findCachedView(view, R.id.card_pack_favorite_ic);
            // Hidden first because a recycled card may still show the icon from an earlier id.
            // Outside FAVORITES mode, the icon is shown when the id matches a favorite, ignoring
            // case.
            favorite.setVisibility(View.INVISIBLE);
            if (mode != SortMode.FAVORITES && favorites != null) {
                for (int j = 0; j < favorites.length; j++) {
                    if (skinId.equalsIgnoreCase(favorites[j])) {
                        favorite.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            loadImage(skinId, ViewFinder.findCachedView(view, R.id.card_pack_image));
        }
        // Reached with no view only at a non-card position. The loading card is sized like the
        // grid's first child so that it lines up with the cards.
        if (view == null) {
            view = getLoadingView(i, view, viewGroup);
            if (view != null) {
                View topView = viewGroup.getChildAt(0);
                if (topView != null) {
                    view.setLayoutParams(new AbsListView.LayoutParams(topView.getWidth(), topView.getHeight()));
                }
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.card_pack, viewGroup, false);
            }
        }
        return view;
    }

    /**
     * Only cards respond to taps, and the loading position is disabled.
     */
    @Override
    public boolean isEnabled(int i) {
        return getItemViewType(i) == 1;
    }

    /**
     * Each mode keeps its own count, so switching back resumes where that mode left off. The
     * adapter is not notified here.
     */
    public void setMode(SortMode mode) {
        this.mode = mode;
    }

    public SortMode getMode() {
        return this.mode;
    }

    /**
     * Replaces the favorites and restarts their paging at no more than one batch: 12 favorites
     * load 12, and 45 load 30. A null array leaves the count unchanged.
     */
    public void setFavorites(String[] favorites) {
        this.favorites = favorites;
        if (favorites != null) {
            loadedCounts[2] = favorites.length < (BATCH_SIZE + 1) ? favorites.length : BATCH_SIZE;

        }
    }

    /**
     * Returns the given view when one is passed and i is below max (the favorites length minus 1,
     * or 99); otherwise it inflates a new card_pack_loading. getView passes null, so there it
     * always inflates.
     */
    public View getLoadingView(int i, View view, ViewGroup viewGroup) {
        int max;
        if (mode == SortMode.FAVORITES) {
            max = favorites != null ? favorites.length - 1 : 0;
        } else {
            max = 99;
        }
        if (i < max) {
            if (view == null) {
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                        .card_pack_loading, viewGroup, false);
            }
        } else {
            view = null;
        }
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                    .card_pack_loading, viewGroup, false);
        }
        return view;
    }

    private void loadImage(String skinId, final ImageView iv) {
        final String url = SkinUrls.getPreviewUrl(context.getApplicationContext(), skinId);

        // Loads the preview for this id into the card image, using the shared options.
        RequestBuilder<Drawable> request = Glide.with(context).load(url).apply(requestOptions);
        // The fallback when this load fails: the same preview from the next mirror (or its cached
        // URL), with the same options and success caching.
        request.error(buildImageRequest(skinId));
        request.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                    dataSource, boolean isFirstResource) {
                // A successful load records the URL through SkinUrls.cacheUrl, and returning false
                // lets Glide still set the image on the target.
                SkinUrls.cacheUrl(context, url, true);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean
                    isFirstResource) {
                // Returning false leaves the handling of the failure to Glide.
                return false;
            }
        });
        request.into(iv);
    }

    /**
     * Builds a request that matches the one in loadImage but does not start it, so it can serve as
     * that load's error fallback.
     */
    private RequestBuilder<Drawable> buildImageRequest(String skinId) {

        final String url = SkinUrls.getPreviewUrl(context.getApplicationContext(), skinId);

        RequestBuilder<Drawable> request = Glide.with(context).load(url).apply(requestOptions);

        request.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                    dataSource, boolean isFirstResource) {
                SkinUrls.cacheUrl(context, url, true);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean
                    isFirstResource) {
                return false;
            }
        });

        return request;
    }

}
