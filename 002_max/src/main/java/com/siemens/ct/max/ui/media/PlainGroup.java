/*
 * Group with kind 0; children pack onto pages while they fit.
 */
package com.siemens.ct.max.ui.media;

public class PlainGroup extends MediaGroup {
    public PlainGroup() {
        kind = 0;
    }
}
