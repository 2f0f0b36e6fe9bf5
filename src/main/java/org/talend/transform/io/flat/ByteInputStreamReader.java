package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Gives each byte of an InputStream as one char from 0 to 255, for binary physical encoding.
 */
public class ByteInputStreamReader extends Reader {

    private final InputStream _input;

    public ByteInputStreamReader(InputStream input) {
        _input = input;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        byte[] bytes = new byte[len];
        int n = _input.read(bytes, 0, len);
        for (int i = 0; i < n; i++)
            cbuf[off + i] = (char) (bytes[i] & 0xFF);
        return n;
    }

    @Override
    public void close() throws IOException {
        _input.close();
    }
}
