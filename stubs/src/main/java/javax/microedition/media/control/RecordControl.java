/*
 * Stand-in for JSR-135's javax.microedition.media.control.RecordControl, which MicroEmulator's
 * MMAPI lacks: the members the project calls (audio capture into a stream).
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
