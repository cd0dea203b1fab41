/*
 * Media item with an ordered array of children. The array stays null until the first add or
 * setItems call, and each add grows it by exactly one slot by copying the old contents.
 */
package com.siemens.ct.max.ui.media;

public class MediaGroup extends MediaItem {
    private MediaItem[] items;

    public MediaItem[] getItems() {
        return items;
    }

    public void setItems(MediaItem[] newItems) {
        items = newItems;
    }

    public void add(MediaItem item) {
        if (items == null) {
            items = new MediaItem[1];
            items[0] = item;
            return;
        }

        int length = items.length;
        MediaItem[] grown = new MediaItem[length + 1];
        System.arraycopy(items, 0, grown, 0, length);
        items = grown;
        items[length] = item;
    }
}
