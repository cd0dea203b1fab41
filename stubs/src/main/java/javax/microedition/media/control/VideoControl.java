/*
 * Stand-in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator's
 * MMAPI lacks. The project only holds a reference of this type and calls none of its members.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
}
