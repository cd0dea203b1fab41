/*
 * Base media item; kind is the byte code MediaView dispatches on.
 */
package com.siemens.ct.max.ui.media;

public class MediaItem {
    protected byte kind;

    public byte getKind() {
        return kind;
    }
}
