/*
 * Stand-in for the Siemens phone API com.siemens.mp.lcdui.XList: a List that reports focus moves
 * to an XListStateListener. MicroEmulator's List gives no notice when the focus moves, but for an
 * IMPLICIT list its getSelectedIndex() is the focused row; while a listener is set and the list
 * is on screen, that index is polled and every change is reported. A move made by the program
 * (setSelectedIndex) is not reported, only moves made by the user.
 */
package com.siemens.mp.lcdui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class XList extends List {

    private static final long POLL_MS = 100;
    private static Timer timer;

    private XListStateListener stateListener;
    private TimerTask poller;
    private int lastIndex = -1;

    public XList(String title, int listType, String[] elements, Image[] images, XListConfig config) {
        super(title, listType, elements, images);
    }

    public XList(String title, int listType, XListConfig config) {
        super(title, listType);
    }

    public synchronized void setXListStateListener(XListStateListener listener) {
        stateListener = listener;
        if (poller != null) {
            poller.cancel();
            poller = null;
        }
        if (listener == null) {
            return;
        }
        lastIndex = getSelectedIndex();
        poller = new TimerTask() {
            public void run() {
                poll();
            }
        };
        sharedTimer().schedule(poller, POLL_MS, POLL_MS);
    }

    public void setSelectedIndex(int elementNum, boolean selected) {
        super.setSelectedIndex(elementNum, selected);
        synchronized (this) {
            lastIndex = getSelectedIndex();
        }
    }

    private void poll() {
        XListStateListener listener;
        int index;
        synchronized (this) {
            if (stateListener == null || !isShown()) {
                return;
            }
            index = getSelectedIndex();
            if (index == lastIndex) {
                return;
            }
            lastIndex = index;
            listener = stateListener;
        }
        try {
            listener.highlightStateChanged(this, index);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static synchronized Timer sharedTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }
}
