package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.talend.transform.io.SaxWriterContext;
import org.talend.transform.io.SaxWriterException;

/**
 * Writes output to an output stream or a writer.
 * 
 */
public class FlatSaxWriterOutput {

    /**
     * Each constructor sets exactly one of these and leaves the other null. Every method checks
     * both.
     */
    private final OutputStream _outputStream;
    private final Writer _writer;

    /**
     * Configure output stream
     * 
     * @param outputStream
     */
    public FlatSaxWriterOutput(OutputStream outputStream) {
        _outputStream = outputStream;
        _writer = null;
    }

    /**
     * Configure writer
     * 
     * @param writer
     */
    public FlatSaxWriterOutput(Writer writer) {
        _outputStream = null;
        _writer = writer;
    }

    /**
     * Output a string
     * 
     * @param outString
     */
    public void writeString(String outString, FlatConfiguration config, SaxWriterContext context) {
        try {
            if (_outputStream != null) {
                // The encoding is looked up from the configuration on each call. An unknown name
                // surfaces as a SaxWriterException with the encoding message.
                _outputStream.write(outString.getBytes(config.getEncodingOrDefault()));
            }
            if (_writer != null) {
                _writer.append(outString);
            }
        } catch (UnsupportedEncodingException e) {
            // Checked I/O failures are rethrown unchecked, carrying the writer context.
            throw new SaxWriterException( Messages.getMessage("FlatSaxWriter.UnsupportedEncoding"), context, e); //$NON-NLS-1$
        }
        catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("FlatSaxWriter.IOException"), context, e); //$NON-NLS-1$
        }

    }
    
    /**
     * Output char array; on an output stream each char is truncated to a byte
     * 
     * @param chars
     * @param start
     * @param len
     */
    public void writeBinary(char[] chars, int start, int len, FlatConfiguration config, SaxWriterContext context) {
        try {
            if (_outputStream != null) {
                byte[] bytes = new byte[len];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) chars[i+start];
                }
                _outputStream.write(bytes);
            }
            if (_writer != null) {
                _writer.write(chars, start, len);
            }
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("FlatSaxWriter.IOException"), context, e); //$NON-NLS-1$
        }
    }

    /**
     * End of document, close the output stream or writer.
     * 
     * @param context
     */
    public void close(SaxWriterContext context) {
        // This closes the stream or writer handed to the constructor, so the caller cannot keep
        // using it afterwards.
        try {
            if (_outputStream != null) {
                _outputStream.close();
            }
            if (_writer != null) {
                _writer.close();
            }
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("FlatSaxWriter.IOException"), context, e); //$NON-NLS-1$
        }
    }

    public OutputStream getOutputStream() {
        return _outputStream;
    }

    public Writer getWriter() {
        return _writer;
    }

}
