package com.siemens.ct.max.controller;

import com.siemens.ct.max.MaxException;

import java.util.Enumeration;
import java.util.Stack;

/**
 * Representation of an URI reference. This class parses a URI reference into its components
 * and resolves relative URI references against it.
 */
public class UriReference
{
  /**
   * URI reference, can be absolute, relative, or a fragment identifier.
   */
  private String uri;


  /**
   * Base URI without fragment (without the part after the '#' character).
   */
  private String baseUri;


  /**
   * Scheme component of the URI reference.
   */
  private String scheme;


  /**
   * Authority component of the URI reference.
   */
  private String authority;


  /**
   * Path component of the URI reference.
   */
  private String path;


  /**
   * Query component of the URI reference.
   */
  private String query;


  /**
   * Fragment component of the URI reference.
   */
  private String fragment;

  /**
   * Character array for parsing the URI.
   */
  private char[] chars;

  /**
   * Kind of reference: 0 for a relative reference, 1 for a URI with a scheme,
   * 2 for a reference starting with '/', 3 for a reference consisting of a fragment only.
   */
  private int kind;


  /**
   * Current parsing index into the character array.
   */
  private int index = 0;


  /**
   * Index into the character array to begin assembling a URI component string.
   */
  private int cursor = 0;


  /**
   * Current character under parsing cursor during scanning for URI references.
   */
  private char current;


  /**
   * Current state of the URI scanner.
   */
  private int state = 0;


  /**
   * Length of the URI reference character array.
   */
  private int length = -1;


  /**
   * Offset of the end of the scheme component.
   */
  private int schemeEnd = -1;


  /**
   * Offset of the authority reference component.
   */
  private int authorityStart = -1;


  /**
   * Offset of the end of the authority reference component.
   */
  private int authorityEnd = -1;


  /**
   * Offset of the path reference component.
   */
  private int pathStart = 0;


  /**
   * Offset of the end of the path reference component.
   */
  private int pathEnd = -1;


  /**
   * Current path segment being tested.
   */
  private String segment;


  /**
   * Current path segment boundary.
   */
  private int segmentStart = -1;


  /**
   * Stack of path segments.
   */
  private Stack segments;


  /**
   * Offset of the query reference component.
   */
  private int queryStart = -1;


  /**
   * Offset of the end of the query reference component.
   */
  private int queryEnd = -1;


  /**
   * Offset of the fragment reference component.
   */
  private int fragmentStart = -1;


  /**
   * String buffer.
   */
  private StringBuffer buffer;


  /**
   * Create a URI reference from a string that is assumed to
   * contain a (valid) URI or relative URI reference. The string
   * is only parsed if doParse is set.
   *
   * @param uri  the string containing a URI reference.
   * @param doParse do a full parse of the URI if this is true.
   * @throws MaxException thrown if the passed string does not constitute
   *                    a valid URI reference.
   */
  private UriReference(String uri, boolean doParse) throws MaxException
  {
    // A null reference is rejected before any field is set, so a half-built instance is never
    // returned.
    if (uri == null) {
      throw new MaxException(210);
    }
    this.uri = uri;
    // Kind starts as a relative reference; parse only raises it when it finds a scheme, a leading
    // '/' or a leading '#'.
    this.kind = 0;
    if (doParse) {
      // The light-weight parse records offsets and the segment stack but builds no component
      // strings, which keeps a base URI cheap to create.
      this.parse(false);
    }
  }


  /**
   * Create a URI reference by parsing a string that is assumed to
   * contain a (valid) URI or relative URI reference.
   *
   * @param reference  the string containing a URI reference.
   * @throws MaxException thrown if the passed string does not constitute
   *                    a valid URI reference.
   */
  public UriReference(String reference) throws MaxException
  {
    this(reference, true);
  }


  /**
   * Mark the beginning of a path component in the parsing state machine.
   */
  private void startPath()
  {
    // The cursor marks where the path text begins, so setPath can later cut it out by offset.
    this.cursor = this.index;
    this.state = 4;
  }


  /**
   * Mark the start of a query component in the parsing state machine.
   */
  private void startQuery()
  {
    // The cursor is only moved past '?' when a character follows, so it never points past the end
    // of the array.
    if (this.index < this.length - 1) {
      this.cursor = this.index + 1;
    }
    this.state = 5;
  }


  /**
   * Called when a character is not expected in the current parsing state; does nothing.
   *
   * @param kind the component being parsed
   */
  private void error(String kind)
  {
  }


  /**
   * Parse the URI reference and decompose it into scheme, authority, path, query,
   * and fragment components.
   *
   * @param build  build and set the actual components if this flag is set.
   *            Otherwise, parse the URI in a light-weight mode, and do not
   *            build the result string for each component.
   * @return the identified kind of the reference.
   * @throws MaxException thrown if parsing fails
   */
  private int parse(boolean build) throws MaxException
  {
    // Any runtime failure while scanning, such as an index out of range, is turned into a
    // MaxException carrying the offending text.
    try {
      this.chars = this.uri.toCharArray();
      this.length = this.chars.length;
      this.segments = new Stack();
      // An empty string skips scanning entirely and keeps kind 0 with no components.
      if (length > 0) {
        // State 10 ends the loop; it is set once the fragment starts or the last character has
        // been handled.
        while (this.state < 10) {
          this.current = this.chars[this.index];
          switch (this.current) {
            case ':':
              switch (this.state) {
                case 0:
                  // In build mode parsing stops at the scheme, so an absolute reference keeps only
                  // its scheme and is later returned as given.
                  setScheme(build);
                  this.kind = 1;
                  if (build) {
                    return this.kind;
                  }
                  break;
                case 2:
                  break;
                default:
                  error("scheme");
              }
              break;
            case '/':
              switch (this.state) {
                case 0:
                  // A double slash at the start opens an authority; the extra increment skips the
                  // second slash.
                  if (this.index < this.length - 1 && this.chars[this.index + 1] == '/') {
                    this.index++;
                    startAuthority();
                  }
                  else {
                    // Only a slash in the very first position marks an absolute-path reference
                    // (kind 2).
                    if (this.index == 0) {
                      this.kind = 2;
                    }
                    pushSegment();
                  }
                  break;
                case 1:
                  // After a scheme, "//" opens an authority, while a single slash starts the path
                  // directly.
                  if (this.index < this.length - 1 && this.chars[this.index + 1] == '/') {
                    this.index++;
                    startAuthority();
                  }
                  else {
                    startPath();
                  }
                  break;
                case 2:
                  // The slash ending an authority is left at the cursor, so the path that follows
                  // keeps its leading '/'.
                  setAuthority(build);
                  this.state = 4;
                  break;
                case 4:
                  pushSegment();
                  break;
                default:
                  error("path");
              }
              break;
            case '?':
              switch (this.state) {
                case 0:
                  // A '?' at position 0 means an empty path, so no segment is pushed and no path
                  // is set.
                  if (this.index > 0) {
                    pushSegment();
                    setPath(build);
                  }
                  startQuery();
                  break;
                case 2:
                  setAuthority(build);
                  startQuery();
                  break;
                case 4:
                  pushSegment();
                  setPath(build);
                  startQuery();
                  break;
                default:
                  error("query");
              }
              break;
            case '#':
              switch (this.state) {
                case 0:
                  if (this.index > 0) {
                    pushSegment();
                    setPath(build);
                  }
                  setFragment(build);
                  // Only a '#' in the first position in build mode makes a fragment-only reference
                  // (kind 3); resolve relies on this to swap fragments.
                  if (this.index == 0 && build) {
                    this.kind = 3;
                  }
                  break;
                case 1:
                  // The cursor skips the '#' character before the fragment is cut.
                  this.cursor = this.index + 1;
                  setFragment(build);
                  break;
                case 2:
                  setAuthority(build);
                  // The authority setter leaves the cursor on '#', so one is added to start the
                  // fragment after it.
                  this.cursor += 1;
                  setFragment(build);
                  break;
                case 4:
                  pushSegment();
                  setPath(build);
                  setFragment(build);
                  break;
                case 5:
                  setQuery(build);
                  setFragment(build);
                  break;
                default:
                  error("fragment");
              }
              break;
          }
          // Every character but the last just advances; the switch below closes whatever component
          // is open at the end of the text.
          if (this.index < this.length - 1) {
            this.index += 1;
            continue;
          }
          switch (this.state) {
            case 0:
              // The index is moved past the last character so the closing substring includes it.
              this.index += 1;
              pushSegment();
              setPath(build);
              break;
            case 4:
              this.index += 1;
              pushSegment();
              setPath(build);
              break;
            case 1:
            case 10:
              break;
            case 2:
              this.index += 1;
              setAuthority(build);
              break;
            case 5:
              this.index += 1;
              setQuery(build);
              break;
            default:
              error("end of URI");
          }
          // Reaching the end always stops the loop, whatever state the scan was in.
          this.state = 10;
        }
      }
      return this.kind;
    }
    catch (Exception ex) {
      throw new MaxException(210, this.uri);
    }
  }


  /**
   * During parsing, set the offset representing the end of the scheme component.
   * The component itself will later be turned into a string representation.
   *
   * @param build  build and set the actual components if this flag is set.
   */
  private void setScheme(boolean build)
  {
    this.schemeEnd = this.index;
    if (build) {
      this.scheme = this.uri.substring(0, this.schemeEnd);
    }
    // The cursor only advances when a character follows the colon, keeping it inside the array.
    if (this.index < this.length - 1) {
      this.cursor = this.index + 1;
    }
    this.state = 1;
  }


  /**
   * During parsing, set the offset representing the start of the authority component.
   */
  private void startAuthority()
  {
    // The authority begins after the second slash, for example at "a" in "//a/b".
    this.cursor = this.index + 1;
    this.state = 2;
  }


  /**
   * During parsing, set the offset of the authority component.
   * The component itself will later be turned into a string representation.
   *
   * @param build  build and set the actual components if this flag is set.
   */
  private void setAuthority(boolean build)
  {
    this.authorityStart = this.cursor;
    this.authorityEnd = this.index;
    if (build) {
      this.authority = this.uri.substring(this.authorityStart, this.authorityEnd);
    }
    // The cursor is left on the delimiter that ended the authority, which a following path keeps
    // as its leading '/'.
    this.cursor = this.index;
  }


  /**
   * During parsing, push one path segment to the segment Stack.
   */
  private void pushSegment()
  {
    // The first segment of a component starts at the cursor; each later one starts at the previous
    // delimiter, so segments after the first carry their leading '/'. For "a/b/c" this gives "a",
    // "/b" and "/c".
    if (this.segmentStart == -1) {
      this.segment = this.uri.substring(this.cursor, this.index);
    }
    else {
      this.segment = this.uri.substring(this.segmentStart, this.index);
    }
    // Empty segments, as from "//" inside a path or a slash at the start, are not stored.
    if (this.segment.length() > 0) {
      this.segments.push(this.segment);
    }
    // The delimiter position becomes the start of the next segment.
    this.segmentStart = this.index;
    this.state = 4;
  }


  /**
   * During parsing, set the offset representing the end of the path component.
   * The component itself will later be turned into a string representation.
   *
   * @param build  build and set the actual components if this flag is set.
   */
  private void setPath(boolean build)
  {
    // The path runs from the cursor to the current delimiter or end, for example "/b/c" in
    // "//a/b/c?q".
    this.pathStart = this.cursor;
    this.pathEnd = this.index;
    if (build) {
      this.path = this.uri.substring(this.pathStart, this.pathEnd);
    }
    if (this.index < this.length - 1) {
      this.cursor = this.index + 1;
    }
  }


  /**
   * During parsing, set the offset representing the end of the query component.
   * The component itself will later be turned into a string representation.
   *
   * @param build  build and set the actual components if this flag is set.
   */
  private void setQuery(boolean build)
  {
    this.queryStart = this.cursor;
    this.queryEnd = this.index;
    if (build) {
      this.query = this.uri.substring(this.queryStart, this.queryEnd);
    }
    if (this.index < this.length - 1) {
      this.cursor = this.index + 1;
    }
  }


  /**
   * During parsing, set the offset representing the start of the fragment component.
   * The component itself will later be turned into a string representation.
   *
   * @param build  build and set the actual components if this flag is set.
   */
  private void setFragment(boolean build)
  {
    // The fragment is everything after the cursor to the end; parsing stops here, so a later '?'
    // or '#' belongs to the fragment.
    this.fragmentStart = this.cursor;
    if (build) {
      this.fragment = this.uri.substring(this.fragmentStart);
    }
    this.state = 10;
  }


  /**
   * Get the base URI without any fragment (no characters behind the optional '#' character).
   *
   * @return the calculated base URI.
   */
  public String getBaseUri()
  {
    // The base URI is computed once and cached; the character before fragmentStart is the '#'
    // itself, which is dropped.
    if (this.baseUri == null) {
      if (this.fragmentStart > 0) {
        this.baseUri = this.uri.substring(0, this.fragmentStart - 1);
      }
      else {
        this.baseUri = this.uri;
      }
    }
    return this.baseUri;
  }


  /**
   * Resolve the passed relative URI reference using the current base URI.
   *
   * @param uri  the relative URI reference to be resolved.
   * @return the resolved URI string.
   * @throws MaxException if resolving fails
   */
  public String resolve(String uri) throws MaxException
  {
    if (uri != null) {

      // parse the supplied reference
      UriReference ref = new UriReference(uri, false);

      // and analyze it completely
      int type = ref.parse(true);

      // case 1: the supplied reference has a scheme,
      // so simply return the reference
      if (type == 1) {
        return uri;
      }

      // case 2: the supplied reference is only a fragment,
      // so use the current URI base with replaced fragment
      if (type == 3) {
        // Without a fragment in the base, the new fragment is appended to the whole base URI;
        // otherwise it replaces the old fragment.
        if (this.fragmentStart == -1) {
          return this.uri + uri;
        }
        else {
          return getBaseUri() + uri;
        }
      }

      boolean doesResolve = false;
      boolean charRemoved = false;

      // case 3: the supplied reference may be
      // a) a relative URI reference with a path and
      //    possibly a query or fragment component,
      //    or with an empty path,
      // b) an absolute-path relative reference, also
      //    with a path and possibly a query or fragment
      //    component, or with an empty path
      // so resolution is necessary; it requires a base URI with a scheme

      if (this.kind == 1) {
        if (ref.scheme == null) {
          // The base scheme is copied so the resolved result starts with it.
          if (this.schemeEnd > -1) {
            ref.scheme = this.uri.substring(0, this.schemeEnd);
          }
          else {
            throw new MaxException(210);
          }
        }

        doesResolve = true;
        // A reference with its own authority keeps its own path instead of merging with the base
        // path.
        if (ref.authority != null) {
          doesResolve = false;
          if (ref.path != null) {
            if (! ref.path.startsWith("/")) {
              throw new MaxException(210);
            }
            if (ref.path == null) {
              if (pathStart > -1 && pathEnd > -1 && pathStart < pathEnd) {
                ref.path = this.uri.substring(pathStart, pathEnd);
              }
              if (ref.query == null && queryStart > -1 && queryEnd > -1 && queryStart < queryEnd) {
                ref.query = this.uri.substring(queryStart, queryEnd);
              }
            }
          }
        }
        else {
          // Without its own authority, the reference takes the base authority from the recorded
          // offsets.
          if (this.authority == null && this.authorityStart > -1 && this.authorityEnd > -1 &&
              this.authorityStart < this.authorityEnd) {
            ref.authority = this.uri.substring(this.authorityStart, this.authorityEnd);
          }
        }

        // resolve the path of the reference: unless it starts with '/',
        // it is appended to the base path without its last segment,
        // and leading "." and ".." segments are removed
        if (doesResolve) {
          // An absolute-path reference keeps its path; only when it has none are the base path and
          // query borrowed.
          if (ref.kind == 2) {
            if (ref.path == null) {
              if (pathStart > -1 && pathEnd > -1 && pathStart < pathEnd) {
                ref.path = this.uri.substring(pathStart, pathEnd);
              }
              if (ref.query == null && queryStart > -1 && queryEnd > -1 && queryStart < queryEnd) {
                ref.query = this.uri.substring(queryStart, queryEnd);
              }
            }
          }
          else {
            ref.path = null;
            StringBuffer buffer = null;
            // The base segments are copied so that popping during resolution leaves this instance
            // unchanged.
            Stack baseStack = copyStack();
            if (ref.segments != null && ! ref.segments.isEmpty()) {
              // The last base segment is replaced by "/", so for base "/x/y" and reference "z" the
              // merge is "/x" + "/" + "z".
              if (baseStack != null && ! baseStack.isEmpty()) {
                baseStack.pop();
                baseStack.push("/");
              }
            }
            if (ref.segments != null && ! ref.segments.isEmpty()) {
              String segment = (String) ref.segments.firstElement();
              // A leading "." segment is dropped and the slash of the following segment is cut, so
              // "./z" resolves like "z".
              if (segment.length() == 1 && segment.charAt(0) == '.') {
                ref.segments.removeElementAt(0);
                if (! ref.segments.isEmpty()) {
                  segment = (String) ref.segments.elementAt(0);
                  segment = segment.substring(1);
                  ref.segments.setElementAt(segment, 0);
                }
              }
            }
            if (ref.segments != null && ! ref.segments.isEmpty()) {
              String segment = (String) ref.segments.firstElement();
              boolean patternChanged = true;
              while (segment != null && (segment.equals("..") || segment.equals("/.."))) {
                ref.segments.removeElementAt(0);
                // The first ".." pops one extra base element, the "/" that stood in for the last
                // base segment.
                if (patternChanged && ! baseStack.isEmpty()) {
                  if (patternChanged) {
                    patternChanged = false;
                    baseStack.pop();
                  }
                }
                // Climbing above the root of the base path is rejected with an exception.
                if (baseStack.isEmpty()) {
                  throw new MaxException(210);
                }
                baseStack.pop();
                charRemoved = true;
                if (! ref.segments.isEmpty()) {
                  segment = (String) ref.segments.firstElement();
                }
                else {
                  segment = null;
                }
              }

              // after removing a leading ".." path component in order to resolve,
              // re-add single "/" path delimiter
              if (charRemoved && segment == null && baseStack != null) {
                if (! baseStack.isEmpty()) {
                  String tail = (String) baseStack.elementAt(baseStack.size() - 1);
                  if (tail != null && ! tail.endsWith("/")) {
                    baseStack.push("/");
                  }
                }
                else {
                  baseStack.push("/");
                }
              }
            }
            buffer = new StringBuffer();
            if (baseStack != null) {
              for (Enumeration elements = baseStack.elements(); elements.hasMoreElements() ;) {
                buffer.append((String) elements.nextElement());
              }
            }
            if (ref.segments != null) {
              for (Enumeration elements = ref.segments.elements(); elements.hasMoreElements() ;) {
                buffer.append((String) elements.nextElement());
              }
            }
            ref.path = buffer.toString();
          }
        }

        // fill in the query from the offsets of the supplied reference if it is still missing
        if (ref.query == null && ref.queryStart > -1 && ref.queryEnd > -1 &&
            ref.queryStart < ref.queryEnd) {
          // Query and fragment are read from the reference's own offsets when they were not built
          // during parsing.
          ref.query = uri.substring(ref.queryStart, ref.queryEnd);
        }
        if (ref.fragment == null && ref.fragmentStart > -1 && ref.fragmentStart < ref.length) {
          ref.query = uri.substring(ref.fragmentStart);
        }

        // The reference instance now holds the merged components and serialises them.
        return ref.toString();
      }
      throw new MaxException(210);
    }
    else {
      throw new MaxException(210);
    }
  }


  /**
   * Create a copy of the internal path segment stack.
   *
   * @return a copy of the internal path segment stack
   */
  private Stack copyStack()
  {
    // Segments are copied into a new stack in the same order; the strings themselves are shared.
    Stack stack = new Stack();
    for (Enumeration elements = segments.elements(); elements.hasMoreElements() ;) {
      stack.addElement(elements.nextElement());
    }
    return stack;
  }


  /**
   * Convert this URL reference into a string.
   *
   * @return a representation of this URI instance as a string.
   */
  public String toString()
  {
    // Absolute and fragment-only references are printed as given, since parse(true) stopped early
    // for them.
    if (this.kind == 1 || this.kind == 3) {
      return this.uri;
    }
    // The assembled string is cached on first use, so components changed afterwards are not
    // reflected.
    if (this.buffer == null) {
      this.buffer = new StringBuffer();
      if (this.scheme != null) {
        this.buffer.append(this.scheme + ':');
      }
      if (this.authority != null) {
        this.buffer.append("//" + this.authority);
      }
      if (this.path != null) {
        this.buffer.append(this.path);
      }
      if (this.query != null) {
        this.buffer.append('?' + this.query);
      }
      if (this.fragment != null) {
        this.buffer.append('#' + this.fragment);
      }
    }
    return this.buffer.toString();
  }
}
