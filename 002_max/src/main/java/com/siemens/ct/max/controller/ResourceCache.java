package com.siemens.ct.max.controller;

import com.siemens.mp.io.file.FileConnection;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.io.CookieStore;
import com.siemens.ct.max.io.PropertyFile;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.xml.MadlTokens;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * Caching of XML resources.
 */
public class ResourceCache implements CookieStore
{

 /**
   * Maximum size of the cache directory.
   **/
  public static long maxCacheSize;


  /**
  * This class is a singleton, there should be only one instance
  */
 private static ResourceCache instance;


 /**
  * Progress bar.
  */
 private MainCanvas progress;


 /**
  * The BMADL tokeniser.
  */
 private MadlTokens xmlParser;


  /**
   * Record store where to keep the cache index.
   */
  private PropertyFile recordStore;


  /**
   * Cache index records by key.
   */
  private Hashtable entries;


  /**
   * Size of the cache directory.
   */
  private long cacheSize;


  /**
   * Constructor.
   */
  private ResourceCache()
  {
    this.progress = MainCanvas.getInstance();
    this.xmlParser = new MadlTokens();
    openStore();
    measureSize();
    // The configured limit replaces the default; a missing or non-numeric value falls back to
    // 300000 bytes.
    final String maxCacheSizeText = Settings.get("Max-Cache-Size");
    try {
      maxCacheSize = Integer.parseInt(maxCacheSizeText);
    }
    catch (Exception ex) {
      maxCacheSize = 300000L;
    }
  }


 /**
  * Static method to retrieve the singleton.
  *
  * @return the singleton instance
  */
 public static ResourceCache getInstance()
 {
   if (instance == null) {
     instance = new ResourceCache();
   }
   return instance;
 }


  /**
   * Load a cached resource from the file system.
   *
   * @param key key to find the entry in the record store.
   * @return the cached content, or null if it is not available.
   */
  protected CachedContent loadEntry(String key)
  {
    // Index records hold expiry, last access time and file name at positions 0, 1 and 2.
    String[] record = (String[]) this.entries.get(key);
    String blockId;
    if (record != null) {
      blockId = record[2];
    }
    else {
      return null;
    }
    FileConnection connection = null;
    try {
      connection = (FileConnection) Connector.open(AppSettings.basePath + "cache/" + blockId);
    }
    catch (Exception ex) {
      // A failure to open the file triggers a cleanup so the index does not keep pointing at a
      // missing file.
      cleanOrphans();
    }
    final boolean exists = connection != null && connection.exists();
    if (connection != null) {
      try {
        connection.close();
      }
      catch (IOException ignored) {
        // ignore
      }
    }
    if (exists) {
      int currentProgress = this.progress.getProgress();
      final int targetProgress = 74;
      // The progress bar moves toward 74 in twenty steps; for a current value of 14 the step is 3.
      int progressStep = (targetProgress - currentProgress) / 20;
      this.progress.setProgressLimitStep(currentProgress, targetProgress, progressStep);
      try {
        byte[] data = ResourceArchive.readFileBytes("cache/" + blockId);
        if (data != null) {
          CachedContent c = new CachedContent();
          c.setBytes(data);
          c.setName(this.xmlParser.getBmadlMimeType());
          c.setUrl(key);
          // The access stamp is updated in memory only; it reaches the index file on the next
          // flush.
          record[1] = new Long(System.currentTimeMillis()).toString();
          return c;
        }
        else {
          cleanOrphans();
          return null;
        }
      }
      catch (Exception ex) {
        cleanOrphans();
        return null;
      }
    }
    else {
      cleanOrphans();
      return null;
    }
  }


  /**
   * Store a cached resource in a file.
   *
   * @param p Cached doc content.
   * @throws MaxException when something goes wrong
   */
  protected void storeEntry(CachedContent p) throws MaxException
  {
    final String key = p.getUrl();
    String[] record = (String[]) this.entries.get(key);
    if (record == null) {
      record = new String[3];
      // A new entry's file name is the current time in milliseconds; two stores in the same
      // millisecond would share one file.
      record[2] = new Long(System.currentTimeMillis()).toString();
    }
    final String docId = record[2];
    record[0] = new Long(p.getExpiry()).toString();
    record[1] = new Long(System.currentTimeMillis()).toString();
    try {
      byte[] texts = p.getBytes();
      if (texts != null) {
        // The first byte of the stored document is overwritten with 'D' before writing.
        texts[0] = 'D';
      }
      ResourceArchive.writeFile("cache/" + docId, texts, false);
      this.entries.put(p.getUrl(), record);
      // The index is saved and the directory measured again after each write, so eviction decides
      // on the actual disk size.
      flush();
      measureSize();
      if (this.cacheSize > maxCacheSize) {
        evictOldest();
      }
    }
    catch (Exception ex) {
      cleanOrphans();
      throw new MaxException(230, ex.getMessage());
    }
  }


  /**
   * Remove a cached resource.
   *
   * @param key key of the cache item.
   * @return true if the cache file was deleted.
   */
  public boolean removeEntry(String key)
  {
    if (key != null) {
      String[] record = (String[]) this.entries.get(key);
      String blockId;
      if (record != null) {
        // The index entry is removed even when deleting the file fails afterwards.
        this.entries.remove(key);
        blockId = record[2];
      }
      else {
        return false;
      }
      try {
        FileConnection connection = (FileConnection) Connector.open(AppSettings.basePath + "cache/" + blockId);
        connection.delete();
        connection.close();
        measureSize();
        return true;
      }
      catch (Exception ex) {
        return false;
      }
    }
    return false;
  }


  /**
  * Remove index entries whose files are missing and delete cache files that have no index entry.
  */
  private void cleanOrphans()
  {
    String key;
    // Entries are removed while the key enumeration is running, which a Hashtable allows but may
    // then skip or repeat keys.
    for (Enumeration e = this.entries.keys(); e.hasMoreElements(); ) {
      key = (String) e.nextElement();
      String[] record = (String[]) this.entries.get(key);
      String blockId;
      if (record != null) {
        blockId = record[2];
      }
      else {
        this.entries.remove(key);
        continue;
      }
      try {
        FileConnection connection = (FileConnection) Connector.open(AppSettings.basePath + "cache/" + blockId);
        if (! connection.exists()) {
          this.entries.remove(key);
        }
        try {
          connection.close();
        }
        catch (IOException ignored) {
          // ignore
        }
      }
      catch (Exception ex) {
        this.entries.remove(key);
      }
    }
    try {
      // The directory path is "cache" without the trailing slash, as needed to list it.
      final String cacheDir = "cache/".substring(0, "cache/".length() - 1);
      FileConnection connection = (FileConnection) Connector.open(AppSettings.basePath + cacheDir);
      Enumeration iterator = connection.list();
      String blockName;
      if (iterator != null) {
        while (iterator.hasMoreElements()) {
          blockName = (String) iterator.nextElement();
          // The index file itself lives in the cache directory and must never be deleted as an
          // orphan.
          if (! blockName.equals("cache-info")) {
            boolean allocated = false;
            for (Enumeration f = this.entries.keys(); f.hasMoreElements(); ) {
              key = (String) f.nextElement();
              String[] record = (String[]) this.entries.get(key);
              if (record != null) {
                final String blockId = record[2];
                if (blockName.equals(blockId)) {
                  allocated = true;
                }
              }
            }
            if (! allocated) {
              FileConnection block = (FileConnection) Connector.open(AppSettings.basePath + "cache/" + blockName);
              block.delete();
              block.close();
            }
          }
        }
      }
      connection.close();
    }
    catch (IOException ignored) {
      // ignore
    }
    flush();
  }


  /**
  * Delete expired cache entries, then the least recently used ones, until the cache fits its maximum size.
  */
  private void evictOldest()
  {
    // Orphans are cleaned first so the size check runs against consistent index and files.
    cleanOrphans();
    if (this.cacheSize > maxCacheSize) {
      Enumeration iterator = this.entries.keys();
      long oldest;
      String oldestKey;
      final long now = System.currentTimeMillis();
      while (iterator.hasMoreElements()) {
        oldestKey = (String) iterator.nextElement();
        String[] record = (String[]) this.entries.get(oldestKey);
        if (record != null) {
          try {
            // The first pass deletes only expired entries and stops as soon as the cache is below
            // its limit.
            if (Long.parseLong(record[0]) < now) {
              removeEntry(oldestKey);
              measureSize();
            }
            else {
              continue;
            }
          }
          catch (NumberFormatException ex) {
            // A record with an unreadable expiry is deleted rather than kept forever.
            removeEntry(oldestKey);
            continue;
          }

          if (this.cacheSize < maxCacheSize) {
            return;
          }
        }
        else {
          this.entries.remove(oldestKey);
        }
      }

      while (this.cacheSize > maxCacheSize) {
        iterator = this.entries.keys();
        // Every entry can be picked as the least recently used, including one accessed just now.
        oldest = Long.MAX_VALUE;
        oldestKey = null;
        // With no entries left the loop ends, even if the directory is still over the limit.
        if (iterator == null || this.entries.size() == 0) {
          break;
        }
        while (iterator.hasMoreElements()) {
          String key = (String) iterator.nextElement();
          String[] record = (String[]) this.entries.get(key);
          if (record != null) {
            try {
              long date = Long.parseLong(record[1]);
              if (date < oldest) {
                oldest = date;
                oldestKey = key;
              }
            }
            catch (NumberFormatException ex) {
              removeEntry(key);
            }
          }
          else {
            this.entries.remove(key);
          }
        }
        // The least recently accessed entry is deleted; removeEntry measures the size again for
        // the loop condition.
        removeEntry(oldestKey);
      }
    }
    flush();
  }


  /**
  * Clear the entire cache.
  */
  public void clearAll()
  {
    // The index is replaced before the files are deleted, and the emptied index is saved at the
    // end.
    this.entries = new Hashtable();
    try {
      final String cacheDir = "cache/".substring(0, "cache/".length() - 1);
      FileConnection connection = (FileConnection) Connector.open(AppSettings.basePath + cacheDir);
      Enumeration iterator = connection.list();
      if (iterator != null) {
        while (iterator.hasMoreElements()) {
          String blockName = (String) iterator.nextElement();
          connection = (FileConnection) Connector.open(AppSettings.basePath + "cache/" + blockName);
          connection.delete();
        }
      }
    }
    catch (Exception ignored) {
    }
    flush();
  }


  /**
  * Synchronize the memory contents to the cache record store.
  */
  public void flush()
  {
    this.recordStore.save();
  }


 /**
  * Open the entry store.
  */
 private void openStore()
 {
   try {
     final String dir = "cache/";
     FileConnection f = (FileConnection) Connector.open(AppSettings.basePath + dir);
     // The cache directory is created on first use; errors are ignored and left to later file
     // operations.
     if (! f.exists()) {
       f.mkdir();
     }
     f.close();
   }
   catch (Exception ignored) {
     // ignore
   }
   if (this.recordStore == null) {
     // The index is kept in "cache/cache-info" with '|' separated fields, and this cache receives
     // its records through put.
     this.recordStore = new PropertyFile("cache/cache-info", "|", this);
   }
   if (this.entries == null) {
     this.entries = new Hashtable();
   }
   this.recordStore.loadText();
 }


 /**
  * Determine the current cache occupation.
  */
 private void measureSize()
 {
   // The size stays 0 when the directory cannot be read, which prevents eviction.
   this.cacheSize = 0;
   final String dir = "cache/";
   try {
     FileConnection f = (FileConnection) Connector.open(AppSettings.basePath + dir);
     this.cacheSize = f.directorySize(true);
     f.close();
   }
   catch (Exception ignored) {
     // ignore
   }
 }


  /**
   * Store a cache index record. Each cached document is kept in a separate cache file; the index
   * keeps the document keys with the expiry and last access time stamps (the access time stamps
   * are used for the LRU cache eviction method) and the file name.
   *
   * @param key the key string
   * @param value the index record text
   */
  public void put(String key, Object value)
  {
    // Records that do not split into three fields are dropped together with their cached file.
    String[] record = parseRecord((String) value);
    if (record != null) {
      this.entries.put(key, record);
    }
    else {
      removeEntry(key);
    }
  }


  /**
   * Retrieve the keys stored in the cache index.
   *
   * @return an enumeration of stored keys.
   */
  public Enumeration keys()
  {
    return this.entries.keys();
  }


  /**
   * Get the index record for a store key.
   *
   * @param key the key used to store an entry in the cache index.
   * @return a cache record
   */
  public String get(String key)
  {
    String[] record = (String[]) this.entries.get(key);
    if (record != null) {
      // The record is written back in the same "expiry|access|file" form that parseRecord reads.
      StringBuffer sb = new StringBuffer();
      sb.append(record[0]);
      sb.append("|");
      sb.append(record[1]);
      sb.append("|");
      sb.append(record[2]);
      return sb.toString();
    }
    else {
      return null;
    }
  }


  /**
   * Split an index record of three '|' separated fields into its parts.
   *
   * @param cachedContent the index record text
   * @return the three fields, or null if the record is malformed
   */
  private String[] parseRecord(String cachedContent)
  {
    String[] content = new String[3];
    if (cachedContent == null) {
      return null;
    }
    int index = cachedContent.indexOf("|");
    // The first field must be non-empty; "|x|y" is rejected.
    if (index > 0) {
      content[0] = cachedContent.substring(0, index);
      index++;
    }
    else {
      return null;
    }
    int prev = index;
    index = cachedContent.indexOf("|", prev);
    // The second separator is searched after the first, so "5|6|f" gives "5", "6" and "f", and any
    // further '|' stays in the file name.
    if (index > 0) {
      content[1] = cachedContent.substring(prev, index);
      content[2] = cachedContent.substring(index + 1);
    }
    else {
      return null;
    }
    return content;
  }
}
