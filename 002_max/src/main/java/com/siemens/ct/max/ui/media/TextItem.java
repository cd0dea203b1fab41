/*
 * Kind-2 text item. setText records whether the value has variables, so getText expands them
 * through Settings on every read; otherwise it returns the text unchanged.
 */
package com.siemens.ct.max.ui.media;

import com.siemens.ct.max.controller.Settings;

public class TextItem extends MediaItem {
    private boolean localized;
    private String text;

    public TextItem(String value) {
        kind = 2;
        setText(value);
    }

    public String getText() {
        if (localized) {
            return Settings.expandVariables(text);
        }

        return text;
    }

    public void setText(String value) {
        localized = Settings.hasVariable(value);
        text = value;
    }
}
