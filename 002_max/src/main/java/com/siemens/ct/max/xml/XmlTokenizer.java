/*
 * Splits XML text held in memory into tokens, one token per call. fill loads a fixed number of
 * bytes from a stream and must run first. Each nextToken call returns a type code and leaves the
 * tag name, attribute name and value, or text ready in the getters. Comments, the XML declaration
 * and DOCTYPE are skipped. Bytes become chars one per byte, with no decoding and no entity
 * handling.
 */
package com.siemens.ct.max.xml;

import com.siemens.ct.max.MaxException;

import java.io.IOException;
import java.io.InputStream;

public class XmlTokenizer {

	/**
	 * Holds the whole document. position is the scan cursor and length the byte count given to
	 * fill.
	 */
	private byte[] buffer;
	private int length;
	private int position;
	private String tagName;
	private String attrName;
	private byte[] attrValue;
	private int attrValueStart;
	private int attrValueLength;
	private byte[] text;
	private int textStart;
	private int textLength;
	private int tokenType;
	private boolean inComment;
	private char quoteChar;

	public XmlTokenizer() {
	}

	/**
	 * Stops early at end of stream. length is still set to len, so unread bytes stay zero and are
	 * scanned as zeros.
	 */
	public void fill(InputStream in, int len) throws IOException {

		buffer = new byte[len];
		// a single read may deliver fewer bytes than requested
		int read = 0;
		while (read < len) {
			int count = in.read(buffer, read, len - read);
			if (count < 0) {
				break;
			}
			read += count;
		}
		length = len;
		position = 0;
	}

	public String getTagName() {
		return tagName;
	}

	public String getAttrName() {
		return attrName;
	}

	public byte[] getAttrValue() {
		return attrValue;
	}

	public byte[] getText() {
		return text;
	}

	// return token type:
	// -2 invalid
	// -1 end of document
	// 0 end tag
	// 1 start tag
	// 2 attribute
	// 3 text
	public int nextToken() throws MaxException {

		// Skips any byte that cannot start a token, such as spaces, quotes, '=' and digits,
		// between tokens.
		while (position < length && buffer[position] != '<' && buffer[position] != '>' && buffer[position] != '/' && !(buffer[position] >= 'a' && buffer[position] <= 'z')
				&& !(buffer[position] >= 'A' && buffer[position] <= 'Z')) {
			++position;
		}

		if (position >= length) {
			tokenType = -1;
			return tokenType;
		}

		// we found text
		// trim spaces
		if (buffer[position] == '>') {

			// skip to next tag
			++position;
			// After a '>', only whitespace before the next '<' is skipped. If a '<' is found, the
			// tag branch below takes over.
			while (position < length && buffer[position] != '<' && buffer[position] <= ' ') {
				++position;
			}

			if (position >= length) {
				tokenType = -1;
				return tokenType;
			}

			// we still have text
			if (buffer[position] != '<') {
				// Only leading whitespace is trimmed, so the text runs to the next '<' and keeps
				// trailing spaces. Example: ">  Hi there <" gives "Hi there ".
				tokenType = 3;
				textLength = 0;
				textStart = position;

				while (position < length && buffer[position] != '<') {
					++textLength;
					++position;
				}

				text = new byte[textLength];
				for (int k = 0; k < textLength; k++) {
					text[k] = buffer[k + textStart];
				}

				return tokenType;
			}
		}

		// we found a tag
		if (buffer[position] == '<') {

			// Loops because several comments or declarations may follow one another.
			do {
				inComment = false;

				// skip comments
				if (buffer[position + 1] == '!' && buffer[position + 2] == '-') {
					inComment = true;
					// Steps over "<!--", scans for "-->", then moves on to the next '<'.
					position += 4;

					while (position < length && (buffer[position] != '>' || buffer[position - 1] != '-' || buffer[position - 2] != '-')) {
						++position;
					}

					while (position < length && buffer[position] != '<') {
						++position;
					}

					if (position >= length) {
						tokenType = -1;
						return tokenType;
					}
				}

				// skip <?xml ?>
				if (buffer[position + 1] == '?' && buffer[position + 2] == 'x' && buffer[position + 3] == 'm' && buffer[position + 4] == 'l') {
					inComment = true;
					position += 4;

					while (position < length && buffer[position] != '<') {
						++position;
					}
				}

				// skip <!DOCTYPE >
				if (buffer[position + 1] == '!' && buffer[position + 2] == 'D') {
					inComment = true;
					position += 2;

					while (position < length && buffer[position] != '<') {
						++position;
					}
				}
			} while (inComment);

			// A '/' after '<' marks an end tag (0), and anything else a start tag (1).
			++position;
			if (buffer[position] == '/') {
				++position;
				tokenType = 0;
			} else {
				tokenType = 1;
			}

			tagName = "";
			// The name ends at a space, '/', '>' or control byte, and its attributes follow as
			// separate tokens. Example: "<page id=" gives start tag "page".
			while (buffer[position] != ' ' && buffer[position] != '/' && buffer[position] != '>' && buffer[position] > ' ') {
				tagName += (char) buffer[position];
				++position;
			}

			return tokenType;
		}

		// we found attribute

		if ((buffer[position] >= 'a' && buffer[position] <= 'z') || (buffer[position] >= 'A' && buffer[position] <= 'Z')) {
			tokenType = 2;
			attrName = "";
			// A name runs up to '='. A space or control byte inside it fails with 400, so a = "x"
			// is rejected.
			while (buffer[position] != '=') {
				attrName += (char) buffer[position];

				if (buffer[position] <= ' ') {
					throw new MaxException(400);
				}

				++position;
			}

			++position;
			// A value must be quoted with " or ', and the other quote may appear inside it.
			// Example: title='a"b' gives a"b.
			if (buffer[position] == '"') {
				quoteChar = '"';
			} else if (buffer[position] == '\'') {
				quoteChar = '\'';
			} else {
				throw new MaxException(400);
			}

			++position;
			attrValueLength = 0;
			attrValueStart = position;

			while (buffer[position] != quoteChar) {
				++attrValueLength;
				++position;
			}

			attrValue = new byte[attrValueLength];
			for (int k = 0; k < attrValueLength; k++) {
				attrValue[k] = buffer[k + attrValueStart];
			}

			++position;

			return tokenType;
		}

		// we found single /> end tag
		if (buffer[position] == '/') {
			tokenType = 0;
			++position;
			if (buffer[position] != '>') {
				throw new MaxException(400);
			}
			return tokenType;
		}

		tokenType = -2;
		return tokenType;
	}

}
