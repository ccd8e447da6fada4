// Stand-in for meldaria.crypt.CryptedOutputStream: the maker's protocol stream for requests sent to its remote
// servers (stand-ins here). It ciphers nothing: what is written is sent on as Base64 text when the stream closes.
package meldaria.crypt;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CryptedOutputStream extends FilterOutputStream {

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	private boolean closed;

	public CryptedOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		pending.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		pending.write(b, off, len);
	}

	/** Data goes out only on close, as one Base64 block. */
	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		out.write(Base64.encodeBytes(pending.toByteArray()).getBytes(StandardCharsets.US_ASCII));
		out.flush();
		out.close();
	}
}
