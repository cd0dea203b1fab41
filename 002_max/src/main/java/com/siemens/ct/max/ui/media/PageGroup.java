/*
 * Group with kind 1; every child opens a new page.
 */
package com.siemens.ct.max.ui.media;

public class PageGroup extends MediaGroup {
    public PageGroup() {
        kind = 1;
    }
}
