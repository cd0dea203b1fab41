package com.siemens.ct.max.controller;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.Page;

import java.util.Vector;

/**
 * Pooling of message request objects in order to avoid continuous
 * reallocation of messages.
 */
public class RequestPool
{
  /**
  * Singleton to avoid continuous recreation.
  */
 private static RequestPool instance;


 /**
  * Pool of messages.
  */
 private Vector pool;


 /**
  * Current message request.
  */
 private Request current;


 /**
  * Create the singleton instance of this class.
  */
 private RequestPool()
 {
   this.pool = new Vector();
   // Five requests are created ahead of use; acquire falls back to allocating new ones when the
   // pool runs out.
   final int count = 5;
   for (int i = 0; i < count; i++) {
     this.pool.addElement(new Request());
   }
 }


 /**
  * Static method to retrieve the singleton.
  *
  * @return the singleton instance
  */
 public static RequestPool getInstance()
 {
   // The singleton is created lazily without synchronisation, so it must be first requested from
   // one thread.
   if (instance == null) {
     instance = new RequestPool();
   }
   return instance;
 }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param url  a non-null URL or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainFollowItem(String url)
  {
    return acquire(20, url, null, null, null, null, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param url  a non-null URL or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainExecute(String url)
  {
    return acquire(56, url, null, null, null, null, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param url  a non-null URL or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainNewMessage(String url)
  {
    return acquire(10, url, null, null, null, null, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param key   a valid command or <code>null</code>
   * @param value a valid command or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainPair(Command key, Command value)
  {
    return acquire(70, null, null, null, key, value, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param resource        a non-null page resource or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainPage(Page resource)
  {
    return acquire(31, null, resource, null, null, null, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param url  a valid UR string or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainOpenAddress(String url)
  {
    return acquire(33, url, null, null, null, null, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param url  a valid UR string or <code>null</code>, stored as the extra content
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainInfoMessage(String url)
  {
    return acquire(30, null, null, url, null, null, null);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param e        a non-null message or <code>null</code>
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainError(MaxException e)
  {
    return acquire(60, null, null, null, null, null, e);
  }


  /**
   * Retrieve a request object from the pool or create a new one if the pool is empty.
   * @param code   the request code
   * @return a Request (maybe recycled from the request pool
   **/
  public Request obtainCode(int code)
  {
    // The code is passed through unchanged and all other fields are cleared.
    return acquire(code, null, null, null, null, null, null);
  }


  /**
   * Retrieve a request object from the end of the pool list.
   *
   * @return a Request (maybe recycled from the request pool
   **/
  private Request acquire(int code, String text, Page resource, String extra, Command firstItem, Command secondItem, MaxException e)
  {
    // When the pool is empty a new request is allocated and not tracked; release still adds it to
    // the pool afterwards.
    if (this.pool.isEmpty()) {
      return new Request(code, text, resource, extra, firstItem, secondItem, e);
    }
    // The last element is taken so that removal from the end of the vector avoids shifting.
    this.current = (Request) this.pool.lastElement();
    // Every field is overwritten, so nothing from the request's previous use leaks into the new
    // one.
    this.current.setCode(code);
    this.current.setText(text);
    this.current.setExtra(extra);
    this.current.setResource(resource);
    this.current.setFirstItem(firstItem);
    this.current.setSecondItem(secondItem);
    this.current.setError(e);
    // The request leaves the pool until release returns it; releasing the same request twice would
    // let two callers share it.
    this.pool.removeElement(this.current);
    return this.current;
  }


  /**
   * Return a Request to the request pool.
   * @param p a Request to the request pool
   */
  public void release(Request p)
  {
    this.pool.addElement(p);
  }
}
