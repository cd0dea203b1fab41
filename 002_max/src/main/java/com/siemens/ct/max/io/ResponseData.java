/*
 * Holds one response's bytes, source URL and name, each filled in through a setter.
 */
package com.siemens.ct.max.io;

import java.io.ByteArrayInputStream;

public class ResponseData {
    private byte[] data;
    private String url;
    private String name;

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
    
    public byte[] getBytes() {
        return data;
    }
    
    /**
     * Each call returns a new stream starting at the first byte.
     */
    public ByteArrayInputStream asStream() {
    	return new ByteArrayInputStream(data);
    }
    
    /**
     * Throws NullPointerException until setBytes has been given an array.
     */
    public int size(){
        return data.length;
    }

    public void setBytes(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
