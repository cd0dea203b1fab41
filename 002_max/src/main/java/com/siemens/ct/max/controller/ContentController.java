/*
 * Turns a command's target URI into a displayable page. It splits off the fragment, then chooses a
 * built-in screen, the active document, a local file, a cache entry or a freshly fetched document,
 * compiles XML documents to binary form and loads the requested page. The fields active and loaded
 * hold the document last processed and are shared by open, processContent and pageFromCache, so
 * pageFromCache relies on processContent having set them first. While parseDocument compiles a
 * document, this object also acts as the compiler's ContentSource and fetches media relative to
 * that document's URL.
 */
package com.siemens.ct.max.controller;

import com.siemens.ct.max.MaxException;
import com.siemens.ct.max.action.ActionRunner;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.io.ResponseData;
import com.siemens.ct.max.io.SmsHttpClient;
import com.siemens.ct.max.model.Command;
import com.siemens.ct.max.model.Page;
import com.siemens.ct.max.model.Property;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.xml.BinaryPageCompiler;
import com.siemens.ct.max.xml.ContentSource;
import com.siemens.ct.max.xml.DocumentLoader;
import com.siemens.ct.max.xml.DocumentState;
import com.siemens.ct.max.xml.DocumentWriter;
import com.siemens.ct.max.xml.MadlTokens;

import java.io.ByteArrayOutputStream;

public class ContentController implements ContentSource {

	private static ContentController instance;

	private ResourceCache cache;

	private ScreenNavigator loader;

	private MadlTokens tags;

	private DocumentLoader packer;

	/**
	 * Document whose pages the loader currently holds; pageFromCache stores compiled page models
	 * in it.
	 */
	private CachedContent active;

	/**
	 * Content most recently read by open; pageFromCache reuses stored models only when this is the
	 * same object as active.
	 */
	private CachedContent loaded;

	/**
	 * Response handed in through setSource; fetchDocument reads it when it does not start the
	 * downloader.
	 */
	private ResponseData source;

	// the document being compiled, whose media src are fetched relative to its URL
	private CachedContent parsed;

	// the content type of the media fetched last
	private String mediaType;
	
	private ContentController() {
		cache = ResourceCache.getInstance();
		tags = new MadlTokens();
		packer = new DocumentLoader();
		loader = ScreenNavigator.getInstance();
	}

	public static ContentController getInstance() {
		if (instance == null) {
			instance = new ContentController();
		}
		return instance;
	}

	/**
	 * Presentation of the content. The content container will be opened or reloaded according
	 * to the given mode.
	 * @param cmd command holding the target uri
	 * @param mode loading mode
	 * @param alt flag passed on for internal screens
	 * @param var if false, internal screens and the active content are used and
	 * missing documents are downloaded by the downloader action
	 * @param tagClient page requesting the content; may be null
	 * @return the page of the requested fragment or null
	 * @throws MaxException
	 */
	public Page open(Command cmd, int mode, boolean alt, boolean var, Page tagClient) throws MaxException {
		String uri = ActionDispatcher.resolveUri(cmd);
		String url;
		String fragment;
		int pos = uri.indexOf('#');
		if (pos == 0) {
			fragment = uri.substring(1);
			url = null;
		}
		else if (pos == uri.length() -1) {
			throw new MaxException(MaxException.INVALID_DOCUMENT);
		}
		else if (pos > 0) {
			fragment = uri.substring(pos + 1);
			url = uri.substring(0, pos);
		}
		else {
			fragment = null;
			url = uri;
		}
		// A fragment-only URI such as #p1 arrives here with no url and is rejected, just like a
		// trailing '#'.
		if (url == null) {
			throw new MaxException(MaxException.INVALID_DOCUMENT);
		}
		if (!var) {
			if (uri.startsWith("http://max#")) {
				return loader.getScreen(uri, alt);
			}
			// && binds tighter than ||, so mode 5 takes this branch whatever active holds.
			if (active != null && url.equals(active.getUrl()) 
					&& mode != 4 && mode != 2
					|| mode == 5) {
				if (mode == 6) {
					throw new MaxException(MaxException.SIGN_SIGNATURE,url);
				}
				return pageFromCache(fragment);
			}
		}
		// Local files are read and processed on every call; loadFile swallows read errors, and its
		// null result becomes SHOW_HTML.
		if (url.startsWith("file")) {
			loaded = loadFile(url);
			if (loaded != null) {
				processContent(loaded);
				return pageFromCache(fragment);
			}
			else {
				throw new MaxException(MaxException.SHOW_HTML,url);
			}
		}
		else if (url.startsWith("https") || url.startsWith("http")) {
			// Modes 2 and 4 skip the cache lookup and go straight to fetchDocument.
			if (mode == 4 || mode == 2) {
				loaded = null;
			}
			else {
				loaded = cache.loadEntry(url);
			}
			if (loaded != null) {
				if (mode == 6) {
					throw new MaxException(MaxException.SIGN_SIGNATURE,url);
				}
				// A cache entry that fails to load is dropped, so the next open fetches it again.
				try {
					processContent(loaded);
				} 
				catch (MaxException ex) {
					cache.removeEntry(url);
					throw ex;
				}
				// For an expired entry, mode 0 fails with SIGN_VERIFY, mode 1 shows the old copy,
				// and any other mode falls through to a fresh fetch treated as mode 0.
				if (loaded.isExpired()) {
					if (mode == 0) {
						throw new MaxException(MaxException.SIGN_VERIFY);
					}
					else if (mode == 1) {
						return pageFromCache(fragment);
					}
					mode = 0;
				}
				else {
					if (mode == 1) {
						return pageFromCache(fragment);
					}
					if (mode == 4 || mode == 2) {
						mode = 0;
					}
					else {
						return pageFromCache(fragment);
					}
				}
			}
			// With var false, fetchDocument never returns normally: it starts the downloader and
			// throws DOWNLOAD_IN_PROGRESS.
			loaded = fetchDocument(url, tagClient, !var);
			if (loaded != null) {
				processContent(loaded);
				// The zero test is needed because an expiry of 0 gives a negative remaining time
				// and would otherwise count as expired.
				if (!loaded.isExpired() || loaded.getExpiry() == 0) {
					// New entry never expires or is in the future: Save to cache if not too big
					if (loaded.isStale() && loaded.getBytes().length <= ResourceCache.maxCacheSize) {
						cache.storeEntry(loaded);
					}
					return pageFromCache(fragment);
				}
				// A fetched document already past its expiry becomes active but raises SIGN_SIGN
				// in modes 0, 2 and 4; mode 1 still shows it, and other modes return null.
				if (mode == 0 || mode == 2 || mode == 4) {
					active = loaded;
					throw new MaxException(MaxException.SIGN_SIGN);
				}
				else if (mode == 1) {
					return pageFromCache(fragment);
				}
			}
			return null;
		}
		else {
			throw new MaxException(MaxException.INVALID_DOCUMENT,url);
		}
	}

	private CachedContent loadFile(String name) {
		try {
			// Drops the first six characters, so file:/x.bmadl reads x.bmadl.
			int fileOffset = "file".length() + 2; // skip file:/
			byte[] rawData = ResourceArchive.readFileBytes(name.substring(fileOffset));
			if (rawData == null) {
				return null;
			}
			CachedContent content = new CachedContent();
			content.setBytes(rawData);
			content.setUrl(name);
			// Binary documents are used as read and XML ones are compiled first; any other name,
			// or any exception, yields null.
			if (content.getUrl().indexOf(tags.getBmadlName()) >= 0) {
				return content;
			}
			else if (content.getUrl().indexOf(tags.getXmadlName()) >= 0) {
				return parseDocument(content);
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	private CachedContent fetchDocument(String name, Page tagClient, boolean main) throws MaxException {
		if (main) {
			ActionRunner dispatcher = ActionRunner.getInstance();
			// Queues a start request for the downloader action, carrying the URL as src and the
			// requesting page.
			Property action = new Property("action://downloader", "start");
			action.putText("src", name);
			action.setPage(tagClient);
			dispatcher.execute(tagClient, action, false);
			throw new MaxException(MaxException.DOWNLOAD_IN_PROGRESS);
		}
		if (source != null) {
			CachedContent content = new CachedContent();
			content.setUrl(source.getUrl());
			content.setName(source.getName());
			content.setBytes(source.getBytes());
			// The source's name is compared with the binary and XML MIME types; anything else
			// gives null, and a missing source gives SHOW_HTML.
			if (content.getName().equals(tags.getBmadlMimeType())) {
				return content;
			}
			else if (content.getName().equals(tags.getXmadlMimeType())) {
				return parseDocument(content);
			}
			return null;
		}
		throw new MaxException(MaxException.SHOW_HTML);
	}

	public void setSource(ResponseData source) {
		this.source = source;
	}

	private void processContent(CachedContent content) throws MaxException {
		// Content without bytes cannot be loaded and raises SESSION_ERROR.
		if (content.getBytes() != null) {
			// Frees the previous document's bytes before the loader takes the new one.
			if (active != null) {
				active.setBytes(null);
				active = null;
			}
			// Content compiled by parseDocument still carries its DocumentState and is reloaded
			// from that state, not by re-reading the bytes.
			if (content.getDocument() != null) {
				packer.reload(content.getDocument(), content);
			}
			else {
				packer.load(content.asStream(), content);
			}
			content.setExpiry(packer.getTimestamp());
			// open always passes loaded here, so the content just processed becomes active.
			active = loaded;
			// The loader's timestamp is the expiry; 0 leaves the content not stale, otherwise it
			// is stale only while unexpired.
			if (content.getExpiry() == 0) {
				content.setStale(false);
			}
			else {
				content.setStale(!content.isExpired());
			}
		}
		else {
			throw new MaxException(MaxException.SESSION_ERROR);
		}
	}

	private Page pageFromCache(String fragment) throws MaxException {
		Page page = null;
		if (fragment == null) {
			fragment = packer.getName();
		}
		if (fragment != null) {
			// Stored models are reused only when active is the document open just loaded.
			if (active != null && active == loaded) {
				page = active.getModel(fragment);
			}
			if (page == null) {
				if (packer.hasEntry(fragment)) {
					packer.setShowProgress(true);
					page = packer.loadEntry(fragment);
					// A missing page is reported as PHONEBOOK with the entry name.
					if (page == null) {
						throw new MaxException(MaxException.PHONEBOOK, fragment);
					}
					active.putModel(fragment, page);
				}
				else {
					// An unknown fragment falls back to the default entry instead of failing.
					String name = packer.getName();
					packer.setShowProgress(true);
					page = packer.loadEntry(name);
					if (page == null) {
						throw new MaxException(MaxException.PHONEBOOK, name);
					}
					active.putModel(name, page);
				}
			}
		}
		if (page != null) {
			// Parameters are applied on every return, including models reused from active.
			page.applyParameters();
			return page;
		}
		return null;
	}

	private CachedContent parseDocument(CachedContent content) throws MaxException {
		BinaryPageCompiler parser = new BinaryPageCompiler(tags, this);
		// Empty input is rejected with code 280 before the compiler runs.
		if (content.size() == 0) {
			throw new MaxException(280);
		}
		parser.setShowProgress(true);
		// Set before parsing so that loadBytes resolves this document's media against its URL.
		parsed = content;
		DocumentState doc =  parser.parse(content.asStream(), content.size());
		content.setDocument(doc);
		DocumentWriter writer = new DocumentWriter();
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// The compiled state is written back as the content's bytes, and the DocumentState is kept
		// for processContent.
		writer.write(doc, bs);
		content.setBytes(bs.toByteArray());
		MainCanvas disp = MainCanvas.getInstance();
		// Adds half of the remaining progress, e.g. from 40 to 70.
		disp.addProgress((100 - disp.getProgress()) / 2);
		return content;
	}

	// ContentSource

	/**
	 * The bytes of a media src of the document being compiled, from the file system or over HTTP
	 * as the downloader fetches them; null when they cannot be had.
	 */
	public byte[] loadBytes(String name) {
		try {
			// name is resolved against the compiled document's URL. File URLs drop six characters
			// as in loadFile and record an empty media type.
			String url = new UriReference(parsed.getUrl()).resolve(name);
			if (url.startsWith("file")) {
				mediaType = "";
				return ResourceArchive.readFileBytes(url.substring("file".length() + 2));
			}
			SmsHttpClient http = SmsHttpClient.getInstance();
			// Over HTTP, the response's content type is kept for loadString; any exception yields
			// null.
			byte[] data = http.download(url, null);
			mediaType = http.getContentType();
			return data;
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The content type of the media that loadBytes fetched last. */
	public String loadString(String name) {
		// Ignores name and returns the type recorded by the latest loadBytes call, so it is
		// meaningful only right after that call.
		return mediaType;
	}
}
