package common.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A buffer for a response that is built before it is sent. It is written as an output stream,
 * kept in memory up to 1 MB and moved to a temporary file beyond that, and read back through
 * {@link #getInputStream()}. {@link #dispose()} releases it and deletes the temporary file.
 */
public class TempBuffer extends OutputStream {

	private static final int MEMORY_LIMIT = 1024 * 1024;

	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private File file;
	private OutputStream fileOut;
	private boolean disposed;

	public TempBuffer() {
	}

	@Override
	public void write(int b) throws IOException {
		target(1).write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		target(len).write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (fileOut != null) {
			fileOut.flush();
		}
	}

	/**
	 * Appends one named block: the name in modified UTF-8 with a 2-byte length (as
	 * DataOutputStream.writeUTF writes it), then the data's length as a 4-byte big-endian int, then
	 * the data. A null data is written as length 0.
	 */
	public void put(String name, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(this);
		out.writeUTF(name);
		out.writeInt(data == null ? 0 : data.length);
		if (data != null) {
			out.write(data);
		}
		out.flush();
	}

	/**
	 * @return a new stream over everything written so far
	 */
	public InputStream getInputStream() throws IOException {
		checkOpen();
		if (file != null) {
			fileOut.flush();
			return new FileInputStream(file);
		}
		return new ByteArrayInputStream(memory.toByteArray());
	}

	/**
	 * Drops the content and deletes the temporary file. The buffer can't be used afterwards;
	 * calling this again does nothing.
	 */
	public void dispose() {
		disposed = true;
		memory = null;
		if (fileOut != null) {
			try {
				fileOut.close();
			} catch (IOException e) {
				// the file is deleted below all the same
			}
			fileOut = null;
		}
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	// the stream that the next len bytes go to, moving the content to a file once it grows too big
	private OutputStream target(int len) throws IOException {
		checkOpen();
		if (fileOut == null && memory.size() + (long) len > MEMORY_LIMIT) {
			file = File.createTempFile("buffer", ".tmp");
			file.deleteOnExit();
			fileOut = new BufferedOutputStream(new FileOutputStream(file));
			memory.writeTo(fileOut);
			memory = new ByteArrayOutputStream(0);
		}
		return fileOut != null ? fileOut : memory;
	}

	private void checkOpen() throws IOException {
		if (disposed) {
			throw new IOException("The buffer was disposed");
		}
	}
}
