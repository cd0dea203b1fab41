/*
 * Stand-in for the Siemens phone API com.siemens.mp.io.file.FileConnection.
 * Every member the project calls is JSR-75's, so the interface adds none; the emulator's
 * file connections are handed to the MIDlet through stubs.host.PhoneInit.
 */
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
