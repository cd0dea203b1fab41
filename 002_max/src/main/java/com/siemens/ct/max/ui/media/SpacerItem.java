/*
 * Kind-3 item whose gap becomes extra DividerBlock height; the no-argument form gives 0.
 */
package com.siemens.ct.max.ui.media;

public class SpacerItem extends MediaItem {
    private int gap;

    public SpacerItem() {
        kind = 3;
    }

    public SpacerItem(int pixels) {
        kind = 3;
        gap = pixels;
    }

    public int getGap() {
        return gap;
    }
}
