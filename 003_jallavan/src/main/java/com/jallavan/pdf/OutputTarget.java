package com.jallavan.pdf;

import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.Writer;

/**
 * A ready-made implementation of OutputHandler that writes extracted text either to a
 * {@link java.io.Writer} or to a {@link java.lang.StringBuffer}. Use {@link #forBuffer(StringBuffer)}
 * or {@link #forWriter(Writer)} to obtain an instance.
 * <p>
 * Whitespace in output is <b>not</b> trimmed. No synchronization is done around the underlying
 * {@link StringBuffer} or {@link Writer}, so it should be assumed that {@code OutputTarget} instances
 * <b>are not</b> safe for use by multiple threads.
 */
public class OutputTarget extends OutputHandler {

    /**
     * One logger is shared by all instances. It is used only to report write failures before they
     * are rethrown.
     */
    private static Log log = LoggingRegistry.getLog(OutputTarget.class);
    /**
     * Set once by the constructor that was called. Every write goes through it, so the methods
     * above do not care whether the target is a Writer or a StringBuffer.
     */
    private final Proxy proxy;
    private Configuration config;
    /**
     * Stays true until setConfig is called. While it is true, each startPage replaces the config
     * and line break string with the page's own.
     */
    private boolean pageConfigEnabled;
    private String linebreakString;

    /**
     * Build an Output handler for a writer.
     */
    public OutputTarget(final Writer w) {
        super();
        config = Configuration.getDefault();
        pageConfigEnabled = true;
        linebreakString = config.getLinebreakString();
        proxy = new WriterProxy(w);
    }

    /**
     * Builds an Output handler for a StringBuffer.
     */
    public OutputTarget(final StringBuffer sb) {
        super();
        config = Configuration.getDefault();
        pageConfigEnabled = true;
        linebreakString = config.getLinebreakString();
        proxy = new BufferProxy(sb);
    }

    /**
     * Same as instantiating an OutputTarget for the given Writer.
     */
    public static OutputTarget forWriter(final Writer w) {
        return new OutputTarget(w);
    }

    /**
     * Same as instantiating an OutputTarget for the given StringBuffer.
     */
    public static OutputTarget forBuffer(final StringBuffer sb) {
        return new OutputTarget(sb);
    }

    /**
     * Writes the given string directly to this OutputTarget.
     */
    public void write(final String s) throws IOException {
        proxy.writeString(s);
    }

    /**
     * Writes the given buffer's contents directly to this OutputTarget.
     */
    public void write(final StringBuffer sb) throws IOException {
        proxy.writeBuffer(sb);
    }

    /**
     * Writes the given chars to this OutputTarget.
     */
    public void write(final char[] cs, final int off, final int len) throws IOException {
        proxy.writeChars(cs, off, len);
    }

    /**
     * Writes the given chars to this OutputTarget.
     */
    public final void write(final char cs[]) throws IOException {
        write(cs, 0, cs.length);
    }

    /**
     * Writes the given char to this OutputTarget.
     */
    public void write(final char c) throws IOException {
        proxy.writeChar(c);
    }

    /**
     * Just gets the underlying output target.
     */
    public Object getObject() {
        return proxy.getTarget();
    }

    /**
     * Overrides from OutputHandler.
     */
    public void textUnit(final TextUnit u) {
        try {
            if (u.getCharacterSequence() == null) {
                final int nc = u.getCharCode();
                // Only applies when the unit has no character sequence. Codes below 32 are dropped
                // silently instead of being written.
                if (nc < 32) {
                    return;
                }
                write((char) nc);
            } else {
                write(u.getCharacterSequence());
            }
        } catch (final IOException ioe) {
            log.error("Encountered IOException while writing text unit", ioe);
            // This override cannot throw a checked exception, so the failure is logged and
            // rethrown unchecked. Output stops at the first failed unit.
            throw new IllegalStateException("Encountered IOException while writing textunit: " + ioe.getMessage());
        }
    }

    public void spaces(final int n) {
        try {
            // A count of zero or less writes nothing.
            for (int x = 0; x < n; x++) {
                write(' ');
            }
        } catch (final IOException ioe) {
            log.error("Encountered IOException while writing whitespace", ioe);
            throw new IllegalStateException("Encountered IOException while writing whitespace: " + ioe.getMessage());
        }
    }

    public void linebreaks(final int n) {
        try {
            for (int x = 0; x < n; x++) {
                // Uses the line break string in force at call time, which startPage may have just
                // changed.
                write(linebreakString);
            }
        } catch (final IOException ioe) {
            log.error("Encountered IOException while writing line breaks", ioe);
            throw new IllegalStateException("Encountered IOException while writing line breaks: " + ioe.getMessage());
        }
    }

    public void startPage(final Page p) {
        if (pageConfigEnabled) {
            // The page config must be applied before the leading break so that break already uses
            // the page's line break string.
            applyConfig(p.getConfig());
        }
        linebreaks(1);
    }

    public void endPage(final Page p) {
        // When unlicensed, a notice built from the current config is appended after every page.
        // Write failures are swallowed so ending a page never throws.
        if (!PDFTextStream.licensed) {
            try {
                write(PDFTextStream.buildUnlicensedNotice(config));
            } catch (final IOException ioe) {
                // ignore
            }
        }
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * Output handler can manage its own config, or allow pages to set theirs.
     *
     * @param config the {@code Configuration} to use for this {@code OutputHandler}
     */
    public void setConfig(final Configuration config) {
        applyConfig(config);
        // A null config throws inside applyConfig before this flag changes, so a failed call
        // leaves per-page configs enabled.
        pageConfigEnabled = false;
    }

    /**
     * Applies configuration to this OutputHandler.
     */
    private final void applyConfig(final Configuration config) {
        // Rejecting null keeps config and linebreakString non-null. Both are always updated
        // together.
        if (config == null) {
            throw new NullPointerException("Cannot set null Configuration");
        }
        this.config = config;
        linebreakString = config.getLinebreakString();
    }

    private static abstract class Proxy {
        public abstract Object getTarget();

        public abstract void writeString(String s) throws IOException;

        public abstract void writeChar(char c) throws IOException;

        public abstract void writeBuffer(StringBuffer sb) throws IOException;

        public abstract void writeChars(char[] cs, int start, int len) throws IOException;
    }

    private static class WriterProxy extends Proxy {
        private final Writer writer;

        public WriterProxy(final Writer writer) {
            this.writer = writer;
        }

        @Override
        public Object getTarget() {
            return writer;
        }

        @Override
        public void writeString(final String s) throws IOException {
            writer.write(s);
        }

        @Override
        public void writeChar(final char c) throws IOException {
            writer.write(c);
        }

        @Override
        public void writeBuffer(final StringBuffer sb) throws IOException {
            // Copies one char at a time into the Writer.
            for (int x = 0, n = sb.length(); x < n; x++) {
                writer.write(sb.charAt(x));
            }
        }

        @Override
        public void writeChars(final char[] cs, final int start, final int len) throws IOException {
            writer.write(cs, start, len);
        }
    }


    private static class BufferProxy extends Proxy {
        private final StringBuffer buffer;

        public BufferProxy(final StringBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public Object getTarget() {
            return buffer;
        }

        @Override
        public void writeString(final String s) throws IOException {
            buffer.append(s);
        }

        @Override
        public void writeChar(final char c) {
            buffer.append(c);
        }

        @Override
        public void writeBuffer(final StringBuffer sb) throws IOException {
            buffer.append(sb);
        }

        @Override
        public void writeChars(final char[] cs, final int start, final int len) {
            buffer.append(cs, start, len);
        }
    }

}
