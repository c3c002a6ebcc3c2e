/*
 * A multipart form-data file part that copies its whole input stream into memory when built. It
 * later writes a Content-Disposition and Content-Type header followed by those bytes. getLength
 * adds the header size to the data size, so a body's total length is known before writing.
 */
package app.data;

import app.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart implements Part {

	private ByteArrayOutputStream buffer;
	private final String contentType;
	private final String fileName;
	private final String name;
	/**
	 * Bytes copied from the stream. For an empty stream this stays 0, buffer stays null, and only
	 * the header is written.
	 */
	private long length;
	private IOException readError;

	public FilePart(String name, InputStream stream, String fileName, String contentType) {
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;
		// A read failure is logged and kept, so writing the part fails instead of sending partial data.
		try {
			readStream(stream);
		} catch (IOException e) {
			Logger.error("Could not copy data from input stream", e);
			readError = e;
		}
	}

	private void appendBytes(byte[] bytes, int length) {
		if (buffer == null) {
			buffer = new ByteArrayOutputStream();
		}
		buffer.write(bytes, 0, length);
		this.length += length;
	}

	private byte[] buildHeader() {
		StringBuilder builder = new StringBuilder();
		builder.append("Content-Disposition: form-data; name=\"");
		builder.append(name);
		builder.append("\"; filename=\"");
		builder.append(fileName);
		builder.append("\"\r\nContent-Type: ");
		builder.append(contentType);
		builder.append("\r\n\r\n");
		return builder.toString().getBytes();
	}

	@Override
	public void close() throws IOException {
		if (buffer != null) {
			buffer.close();
			buffer = null;
		}
	}

	/**
	 * Copies in 1 KB chunks. The source stream is closed in every case, and a read error is logged
	 * and rethrown to the constructor.
	 */
	private void readStream(InputStream stream) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = stream.read(buffer, 0, buffer.length)) != -1) {
				appendBytes(buffer, length);
			}
			if (this.buffer != null) {
				this.buffer.flush();
			}
		} catch (IOException e) {
			Logger.error("Error reading binary data", e);
			throw e;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException {
		try {
			if (readError != null) {
				throw new IOException("Could not copy data from input stream", readError);
			}
			stream.write(buildHeader());
			if (buffer != null) {
				buffer.writeTo(stream);
			}
		} finally {
			// Closing drops the buffered data, so the content can be written only once and a
			// second call writes just the header. The target stream is flushed but left open for
			// later parts.
			close();
			stream.flush();
		}
	}

	@Override
	public long getLength() {
		return buildHeader().length + length;
	}

}
