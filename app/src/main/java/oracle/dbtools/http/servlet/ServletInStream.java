/*
 * Adapts a plain InputStream to the servlet stream type, skipping the wrap when the stream already
 * is one. finished follows the last read, so it turns true only once a read has hit the end of the
 * stream.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A ServletInputStream over any InputStream; it is always ready, so reads may block.
 */
final class ServletInStream extends ServletInputStream {
	private final InputStream in;
	private boolean finished;

	private ServletInStream(InputStream in) {
		this.in = in;
	}

	static ServletInputStream servletStream(InputStream in) {
		return in instanceof ServletInputStream ? (ServletInputStream) in : new ServletInStream(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		finished = b < 0;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		finished = n < 0;
		return n;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener listener) {
		// The listener is called back at once: first data available, then all data read. An
		// IOException from either goes to onError.
		try {
			listener.onDataAvailable();
			listener.onAllDataRead();
		} catch (IOException e) {
			listener.onError(e);
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
