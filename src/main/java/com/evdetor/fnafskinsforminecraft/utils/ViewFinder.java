/*
 * Looks up each child view by id only once per parent and caches it in a SparseArray kept as the
 * parent's tag, so that repeated binding skips findViewById.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View current, int id) {
        @SuppressWarnings("unchecked")
        SparseArray<View> array = (SparseArray<View>) current.getTag();
        View subView;
        if (array == null) {
            array = new SparseArray<>();
            current.setTag(array);
        }
        if ((subView = array.get(id)) == null) {
            subView = current.findViewById(id);
            array.put(id, subView);
        }
        return (T) subView;
    }

}
