/*
 * Media item that stores a label given at construction.
 */
package com.siemens.ct.max.ui.media;

public class NamedItem extends MediaItem {
    private String name;

    public NamedItem(String label) {
        name = label;
    }
}
