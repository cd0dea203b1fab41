/*
 * Named media item whose kind code is set to 6.
 */
package com.siemens.ct.max.ui.media;

public class ErrorItem extends NamedItem {
    public ErrorItem(String name) {
        super(name);
        kind = 6;
    }
}
