/*
 * Sends text taken from pages as plain characters to any Appendable. The page callbacks write each
 * text unit's visible characters, runs of spaces and line breaks, with the line break string taken
 * from the configuration. Until setConfig is called, each page's own configuration is adopted at
 * startPage, so the line break can change from page to page.
 */
package com.jallavan.pdf;

import com.jallavan.pdf.layout.TextUnit;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.io.Writer;

public class OutputTarget extends OutputHandler {
	private static Log log = LoggingRegistry
			.getLog(com.jallavan.pdf.OutputTarget.class);

	protected final Appendable sink;

	private Configuration config;
	private boolean autoConfig;
	private String linebreak;

	/**
	 * Starts from the default configuration, with automatic adoption of page configurations
	 * switched on.
	 */
	public OutputTarget(Appendable sink) {
		config = Configuration.getDefault();
		autoConfig = true;
		linebreak = config.getLinebreakString();
		this.sink = sink;
	}

	public static OutputTarget forWriter(Writer w) {
		return new OutputTarget(w);
	}

	public static OutputTarget forBuffer(Appendable a) {
		return new OutputTarget(a);
	}

	public void write(CharSequence c) throws IOException {
		sink.append(c);
	}

	/**
	 * Appends the characters from off up to off+len one at a time; a len of 0 appends nothing.
	 */
	public void write(char cbuf[], int off, int len) throws IOException {
		for (int end = off + len; off < end; off++)
			sink.append(cbuf[off]);

	}

	public final void write(char cbuf[]) throws IOException {
		write(cbuf, 0, cbuf.length);
	}

	public void write(char c) throws IOException {
		sink.append(c);
	}

	public Appendable getObject() {
		return sink;
	}

	@Override
	public void textUnit(TextUnit tu)
	{
		try
		{
			// When the unit has no character sequence, its single char code is used and codes
			// below 32 are dropped; otherwise every non-whitespace character of the sequence is
			// written.
			char cs[] = tu.getCharacterSequence();
			if(cs == null)
			{
				int c = tu.getCharCode();
				if(c < 32)
				{
					return;
				} else
				{
					write((char)c);
					return;
				}
			}
			for(int i = 0; i < cs.length; i++)
				if(!Character.isWhitespace(cs[i]))
					write(cs[i]);

		}
		catch(IOException e)
		{
			log.error("Encountered IOException while writing text unit", e);
			// The callback declares no IOException, so a write failure surfaces as an unchecked
			// IllegalStateException carrying the message.
			throw new IllegalStateException((new StringBuilder()).append("Encountered IOException while writing textunit: ").append(
					e.getMessage()).toString());
		}
	}

	@Override
	public void spaces(int count)
	{
		try {
			// A count of zero or less writes nothing.
			for(int i = 0; i < count; i++)
				write(' ');

		} catch(IOException e) {
			log.error("Encountered IOException while writing whitespace", e);
			throw new IllegalStateException((new StringBuilder()).append("Encountered IOException while writing whitespace: ").append(
					e.getMessage()).toString());
		}
	}

	@Override
	public void linebreaks(int count)
	{
		try {
			for(int i = 0; i < count; i++)
				write(linebreak);

		} catch(IOException e) {
			log.error("Encountered IOException while writing line breaks", e);
			throw new IllegalStateException((new StringBuilder()).append("Encountered IOException while writing line breaks: ").append(
					e.getMessage()).toString());
		}
	}

	@Override
	public void startPage(Page p)
	{
		// The page's configuration is applied before the leading line break, so that break already
		// uses the page's own line break string.
		if(autoConfig)
			applyConfig(p.getConfig());
		linebreaks(1);
	}

	@Override
	public void endPage(Page page)
	{
	}

	public Configuration getConfig()
	{
		return config;
	}

	/**
	 * Pins the configuration so later pages no longer replace it; a null argument throws before
	 * the flag changes.
	 */
	public void setConfig(Configuration config)
	{
		applyConfig(config);
		autoConfig = false;
	}

	private final void applyConfig(Configuration config)
	{
		if(config == null)
			throw new NullPointerException("Cannot set null Configuration");
		this.config = config;
		linebreak = config.getLinebreakString();
	}
}
