package com.siemens.ct.max.controller;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.Page;

/**
 * Request objects carrying a code and optionally a text, a page resource,
 * commands and an error.
 *
 */

public class Request
{
  /**
   * Code identifying this request.
   */
  protected int code;


  /**
   * Text of the request, such as a URI.
   */
  protected String text;


  /**
   * Page resource object.
   */
  protected Page resource;


  /**
   * String containing some extra content.
   */
  protected String extra;


  /**
   * First command attached to the request.
   */
  protected Command firstItem;


  /**
   * Second command attached to the request.
   */
  protected Command secondItem;


  /**
   * Attached exception.
   */
  protected MaxException error;


  /**
   * Constructor.
   */
  protected Request()
  {
  }


  /**
   * Constructor.
   *
   * @param code      the request code
   * @param txt       the text of the request
   * @param resource  if not null, the page resource of the request
   * @param extra     if not null, extra content of the request
   * @param firstCmd  if not null, the first command associated with the request
   * @param secondCmd if not null, the second command associated with the request
   * @param e         if not null, the exception attached to the request
   */
  protected Request(int code, String txt, Page resource, String extra, Command firstCmd, Command secondCmd, MaxException e)
  {
    // Every field is taken as given; any of the object arguments may be null.
    this.code = code;
    this.text = txt;
    this.resource = resource;
    this.extra = extra;
    this.firstItem = firstCmd;
    this.secondItem = secondCmd;
    this.error = e;
  }


  /**
   * Get the code associated with this request.
   *
   * @return code associated with this request.
   */
  public int getCode()
  {
    return this.code;
  }


  /**
   * Set the code associated with this request.
   *
   * @param code associated with this request.
   */
  public void setCode(int code)
  {
    this.code = code;
  }


  public Command getSecondItem()
  {
    return this.secondItem;
  }


  public Command getFirstItem()
  {
    return this.firstItem;
  }


  public void setSecondItem(Command cmd)
  {
    this.secondItem = cmd;
  }


  public void setFirstItem(Command cmd)
  {
    this.firstItem = cmd;
  }


  public void setExtra(String extra)
  {
    this.extra = extra;
  }


  /**
   * Get the resource associated with this request.
   *
   * @return resource information associated with this request.
   */
  public Page getResource()
  {
    return this.resource;
  }


  /**
   * Set the resource associated with this request.
   *
   * @param res the resource associated with this request.
   */
  public void setResource(Page res)
  {
    this.resource = res;
  }


  /**
   * Get the exception associated with this request.
   *
   * @return an exception associated with this request.
   */
  public MaxException getError()
  {
    return this.error;
  }


  public void setError(MaxException error)
  {
    this.error = error;
  }


  /**
   * Get the text of this request.
   *
   * @return the text of this request.
   */
  public String getText()
  {
    return this.text;
  }


  public void setText(String text)
  {
    this.text = text;
  }
}
