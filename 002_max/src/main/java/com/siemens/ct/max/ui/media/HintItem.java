/*
 * Named media item holding a sound name, with kind code 7.
 */
package com.siemens.ct.max.ui.media;

public class HintItem extends NamedItem {
    public HintItem(String soundName) {
        super(soundName);
        kind = 7;
    }
}
