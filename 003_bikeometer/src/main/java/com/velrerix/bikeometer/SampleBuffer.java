package com.velrerix.bikeometer;

// single-field record holding a buffer of 1024 shorts
class SampleBuffer extends com.velrerix.dbms.RecordFormat {

    public SampleBuffer() {
        fieldCount = 1;
        fields = new Object[fieldCount];
        // One field holding room for 1024 short values.
        fields[0] = new short[1024];
    }
}
