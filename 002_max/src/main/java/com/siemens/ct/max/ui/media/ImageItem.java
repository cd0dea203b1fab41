/*
 * Kind-4 media item holding either a file name or an Image. MediaView reads getImage for the
 * block, and getChecked decides whether that ImageBlock is drawn framed.
 */
package com.siemens.ct.max.ui.media;

import javax.microedition.lcdui.Image;

public class ImageItem extends NamedItem {
    private Image image;
    private boolean checked;

    public ImageItem(String fileName) {
        super(fileName);
        kind = 4;
    }

    public ImageItem(Image image) {
        super(null);
        kind = 4;
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }
}
