/*
 * Kind-5 media item holding a SoundPlayer. MediaView turns it into a SkinBlock or keeps it as the
 * hint sound. The file-name constructor leaves the player null.
 */
package com.siemens.ct.max.ui.media;

import com.siemens.ct.max.ui.skin.SoundPlayer;

public class SkinItem extends NamedItem {
    private SoundPlayer skin;

    public SkinItem(String fileName) {
        super(fileName);
        kind = 5;
    }

    public SkinItem(SoundPlayer newSkin) {
        super(null);
        kind = 5;
        skin = newSkin;
    }

    public SoundPlayer getSkin() {
        return skin;
    }
}
