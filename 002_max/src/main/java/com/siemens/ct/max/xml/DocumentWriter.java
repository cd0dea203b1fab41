/*
 * Writes a DocumentState to a stream in a fixed order: header, metadata block, string table block,
 * attribute block, body, then one record per value-table key. Returns the number of bytes written.
 * Lengths and counts are stored as 16-bit little-endian values by putShort. writeHeader must run
 * before writeAttributes, because it recomputes attributeBlockSize, which sizes the attribute
 * buffer. Each built block is also kept on the DocumentState, and I/O failures become MaxException
 * 401.
 */
package com.siemens.ct.max.xml;

import com.siemens.ct.max.MaxException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class DocumentWriter {

	public DocumentWriter() {
	}

	/**
	 * The size fields must match what the later blocks contain, because each block buffer is
	 * allocated from a size field rather than from its contents.
	 */
	public int write(DocumentState documentState, OutputStream out) throws MaxException {

		try {
			int totalBytes = 0;
			totalBytes += writeHeader(documentState, out);
			totalBytes += writeStrings(documentState, out);
			totalBytes += writeBlocks(documentState, out);
			totalBytes += writeAttributes(documentState, out);

			out.write(documentState.bodyBytes);
			totalBytes += documentState.bodyBytes.length;
			// Bodies over 65535 bytes cannot fit a 16-bit length and end with MaxException 290.
			if (documentState.bodyBytes.length > 65535) {
				throw new MaxException(290);
			}

			if (documentState.valueTable != null) {

				// Records follow the order of integerOffsets, the same order writeHeader used for
				// its key and length pairs, so each record matches its header entry. Each record
				// holds 2 bytes from stringValues followed by the valueTable bytes.
				Enumeration valueKeys = documentState.integerOffsets.elements();
				byte[] tmpWord = new byte[2];

				while (valueKeys.hasMoreElements()) {
					Integer key = (Integer) valueKeys.nextElement();

					byte[] valueName = (byte[]) documentState.valueTable.get(key);
					putShort(tmpWord, 0, ((Integer) documentState.stringValues.get(key)).intValue());

					if (valueName == null) {
						throw new MaxException(401);
					}

					out.write(tmpWord);
					totalBytes += tmpWord.length;

					out.write(valueName);
					totalBytes += valueName.length;
				}
			}

			return totalBytes;

		} catch (IOException ex) {
			throw new MaxException(401);
		}
	}

	/**
	 * The fixed part is 10 bytes: version, format code, metadata size, string table size, body
	 * length and value count. Each attribute count adds 2 bytes and each value key and length pair
	 * adds 4. Example: 3 attribute counts and 2 values give 10 + 6 + 8 = 24 bytes.
	 */
	private int writeHeader(DocumentState documentState, OutputStream out) throws IOException {
		int valueTableCount = 0;
		if (documentState.integerOffsets != null) {
			valueTableCount = documentState.integerOffsets.size();
		}
		int headerSize = 5 * 2
				+ 2 * (documentState.attributeCounts == null ? 0 : documentState.attributeCounts.length)
				+ 2 * 2 * valueTableCount;

		byte[] header = new byte[headerSize];
		int i = 0;

		header[i++] = documentState.wbxmlVersion;
		header[i++] = documentState.formatCode;
		putShort(header, i, documentState.metadataSize);
		i += 2;
		putShort(header, i, documentState.stringTableSize);
		i += 2;

		// Reset before summing so that repeated writes do not accumulate. The sum sizes the buffer
		// in writeAttributes.
		documentState.attributeBlockSize = 0;

		if (documentState.attributeCounts != null) {
			int l = documentState.attributeCounts.length;
			for (int k = 0; k < l; k++) {
				documentState.attributeBlockSize += documentState.attributeCounts[k];
				putShort(header, i, documentState.attributeCounts[k]);
				i += 2;
			}
		}

		putShort(header, i, (documentState.bodyLength));
		i += 2;
		putShort(header, i, valueTableCount);
		i += 2;

		if (valueTableCount > 0) {
			for (int k = 0; k < valueTableCount; k++) {
				Integer key = (Integer) documentState.integerOffsets.elementAt(k);
				// The recorded length is 2 more than the value bytes, which covers the 2-byte
				// prefix that write puts before them.
				int log = 2 + ((byte[]) documentState.valueTable.get(key)).length;
				putShort(header, i, key.intValue());
				i += 2;
				putShort(header, i, log);
				i += 2;
			}
		}

		out.write(header);

		return header.length;
	}

	/**
	 * Each metadata entry is written as key length, key bytes, value length and value bytes, so
	 * metadataSize must equal the sum over all entries of 4 plus both byte counts. Keys use the
	 * platform default encoding. When metadataSize is 0 nothing is written and startTokens is left
	 * as it was.
	 */
	private int writeStrings(DocumentState documentState, OutputStream out) throws IOException {

		if (documentState.metadataSize > 0) {
			documentState.startTokens = new byte[documentState.metadataSize];
			int i = 0;
			Enumeration mete = documentState.metadata.keys();
			while (mete.hasMoreElements()) {
				String key = (String) mete.nextElement();
				byte[] bValue = key.getBytes();
				int lengthValue = bValue.length;

				byte[] valueAsBytes = (byte[]) documentState.metadata.get(key);
				int valueLength = valueAsBytes.length;

				putShort(documentState.startTokens, i, lengthValue);
				i += 2;
				putBytes(documentState.startTokens, i, bValue);
				i += lengthValue;

				putShort(documentState.startTokens, i, valueLength);
				i += 2;
				putBytes(documentState.startTokens, i, valueAsBytes);
				i += valueLength;
			}

			out.write(documentState.startTokens);

			return documentState.startTokens.length;
		}

		return 0;
	}

	/**
	 * Each string table element is written as a 2-byte length followed by its bytes. The buffer
	 * has stringTableSize bytes, which must equal the sum of 2 plus each length.
	 */
	private int writeBlocks(DocumentState documentState, OutputStream out) throws IOException {

		documentState.tagBlockBytes = new byte[documentState.stringTableSize];
		int i = 0;
		Enumeration tbe = documentState.stringTable.elements();
		int j = 0;
		while (tbe.hasMoreElements()) {
			byte[] atts = (byte[]) tbe.nextElement();
			int l = atts.length;
			putShort(documentState.tagBlockBytes, i, l);
			i += 2;
			putBytes(documentState.tagBlockBytes, i, atts);
			i += l;
			j++;
		}

		out.write(documentState.tagBlockBytes);

		return documentState.tagBlockBytes.length;
	}

	/**
	 * For each page index, writes the page name if present, then every attribute in its table as
	 * key length, key bytes and a 2-byte value. The buffer size is the sum of the attribute counts
	 * from writeHeader, so each count must equal the bytes its page produces. Hashtable key order
	 * is unspecified, so the order of entries may vary.
	 */
	private int writeAttributes(DocumentState documentState, OutputStream out) throws IOException {

		int k = 0;
		if (documentState.pageIds != null) {
			k = documentState.pageIds.length;
		}

		documentState.attributeBlockBytes = new byte[documentState.attributeBlockSize];
		int i = 0;

		if (k > 0) {
			for (int j = 0; j < k; j++) {
				byte match = documentState.pageIds[j];
				int cnt = documentState.attributeCounts[j];

				String name = documentState.pageNames[j];

				if (name != null) {
					byte[] nameAsBytes = name.getBytes();
					putShort(documentState.attributeBlockBytes, i, nameAsBytes.length);
					i += 2;
					putBytes(documentState.attributeBlockBytes, i, nameAsBytes);
					i += nameAsBytes.length;
				}

				Hashtable tab = documentState.attributeTables[j];

				// Each key is written with its byte count as length.
				Enumeration ak = tab.keys();
				String key = null;
				while (ak.hasMoreElements()) {
					key = (String) ak.nextElement();
					byte[] keyAsBytes = key.getBytes();
					int l = keyAsBytes.length;
					Integer value = (Integer) tab.get(key);
					putShort(documentState.attributeBlockBytes, i, l);
					i += 2;
					putBytes(documentState.attributeBlockBytes, i, keyAsBytes);
					i += l;
					putShort(documentState.attributeBlockBytes, i, value.intValue());
					i += 2;
				}
			}
		}

		out.write(documentState.attributeBlockBytes);

		return documentState.attributeBlockBytes.length;
	}

	/**
	 * Low byte first, and bits above 16 are dropped. Example: 0x1234 becomes 0x34, 0x12.
	 */
	protected static void putShort(byte[] buffer, int index, int value) {
		buffer[index] = (byte) value;
		buffer[index + 1] = (byte) (value >> 8);
	}

	protected static void putBytes(byte[] buffer, int index, byte[] value) {
		System.arraycopy(value, 0, buffer, index, value.length);
	}
}
