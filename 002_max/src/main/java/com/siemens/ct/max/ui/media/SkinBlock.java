/*
 * Zero-size block wrapping a SoundPlayer. Drawing it plays the sound instead of painting, and
 * BlockChain.stopSkins reaches the player through getSkin to stop it.
 */
package com.siemens.ct.max.ui.media;

import com.siemens.ct.max.ui.skin.SoundPlayer;

import javax.microedition.lcdui.Graphics;

class SkinBlock extends Block {
    private SoundPlayer skin;
    private final MediaView owner;

    public SkinBlock(MediaView owner, SoundPlayer newSkin) {
        super(owner);
        this.owner = owner;
        skin = newSkin;
    }

    public void draw(Graphics graphics, int x, int y) {
        skin.play();
    }

    public SoundPlayer getSkin() {
        return skin;
    }
}
