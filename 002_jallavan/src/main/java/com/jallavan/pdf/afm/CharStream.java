/*
 * Buffers characters from a Reader in a circular array for a tokenizer, and records each buffered
 * character's line and column in two parallel arrays. beginToken marks where a token starts and
 * readChar advances, calling fillBuffer when the data runs out. fillBuffer refills only space
 * outside the current token, either wrapping to index 0 or growing all three arrays by 2048.
 * backup rewinds so readChar replays characters, and getImage and the position getters read the
 * span from tokenStart to bufferPos.
 */
package com.jallavan.pdf.afm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A character stream for the tokenizer, where the stream is assumed to
 * contain only ASCII characters (without unicode processing).
 */
public class CharStream {
	
	public int bufferPos = -1;
			
	protected int[] lineNumbers;
	protected int[] columns;
	protected int column = 0;
	protected int line = 1;
	protected boolean prevCarriageReturn = false;
	protected boolean prevNewline = false;

	protected Reader reader;

	protected char[] buffer;
	int limit;

	protected int dataEnd = 0;

	/**
	 * Slot of the current token's first character; beginToken sets it to -1 before its read, so
	 * fillBuffer may wrap without keeping any token.
	 */
	int tokenStart;
	int expandBuffer;

	protected int backupCount = 0;
	
	/**
	 * Moves the current token to index 0 of arrays that are 2048 larger. With wrapAround, the
	 * token's tail [tokenStart, capacity) and head [0, bufferPos) are joined: capacity 4096,
	 * tokenStart 4000 and bufferPos 50 give bufferPos 96 + 50 = 146.
	 */
	protected void expandBuffer(boolean wrapAround) {
		char[] newBuffer = new char[expandBuffer + 2048];
		int[] newLineNumbers = new int[expandBuffer + 2048];
		int[] newColumns = new int[expandBuffer + 2048];
	
		try {
			if (wrapAround) {
				System.arraycopy(buffer, tokenStart, newBuffer, 0, expandBuffer - tokenStart);
				System.arraycopy(buffer, 0, newBuffer, expandBuffer - tokenStart, bufferPos);
				buffer = newBuffer;
		
				System.arraycopy(lineNumbers, tokenStart, newLineNumbers, 0, expandBuffer - tokenStart);
				System.arraycopy(lineNumbers, 0, newLineNumbers, expandBuffer - tokenStart, bufferPos);
				lineNumbers = newLineNumbers;
		
				System.arraycopy(columns, tokenStart, newColumns, 0, expandBuffer - tokenStart);
				System.arraycopy(columns, 0, newColumns, expandBuffer - tokenStart, bufferPos);
				columns = newColumns;
		
				dataEnd = bufferPos += (expandBuffer - tokenStart);
			} else {
				System.arraycopy(buffer, tokenStart, newBuffer, 0, expandBuffer - tokenStart);
				buffer = newBuffer;
		
				System.arraycopy(lineNumbers, tokenStart, newLineNumbers, 0, expandBuffer - tokenStart);
				lineNumbers = newLineNumbers;
		
				System.arraycopy(columns, tokenStart, newColumns, 0, expandBuffer - tokenStart);
				columns = newColumns;
		
				dataEnd = (bufferPos -= tokenStart);
			}
		} catch (Throwable t) {
			throw new Error(t.getMessage());
		}
		
		expandBuffer += 2048;
		limit = expandBuffer;
		tokenStart = 0;
	}

	protected void fillBuffer() throws IOException {
		// There is no room before limit. At the physical end, wrap to 0 when the token starts past
		// 2048 or none is open, and grow otherwise. After a wrap, free space up to the capacity if
		// the token starts below limit, grow with wrap if fewer than 2048 slots separate limit
		// from the token, and otherwise read up to the token.
		if (dataEnd == limit) {
			if (limit == expandBuffer) {
				if (tokenStart > 2048) {
					dataEnd = 0;
					bufferPos = 0;
					limit = tokenStart;
				}
				else if (tokenStart < 0) {
					dataEnd = 0;
					bufferPos = 0;
				}
				else {
					expandBuffer(false);
				}
			}
			else if (limit > tokenStart) {
				limit = expandBuffer;
			} else if (tokenStart - limit < 2048) {
				expandBuffer(true);
			} else {
				limit = tokenStart;
			}
		}
		int i;
		try {
			// End of input closes the reader and is raised as an IOException, which the catch
			// below handles like a read failure.
			if ((i = reader.read(buffer, dataEnd, limit - dataEnd)) == -1) {
				reader.close();

				throw new IOException();
			} else {
				dataEnd += i;
			}
		} catch (IOException e) {
			// Undoes readChar's advance, with backup(0) turning -1 into the last slot, and pins an
			// unset tokenStart there so getImage stays in range after the exception.
			bufferPos--;
			backup(0);
			if (tokenStart == -1) tokenStart = bufferPos;

			throw e;
		}
	}

	public char beginToken() throws IOException {
		char c;

		tokenStart = -1;
		c = readChar();
		tokenStart = bufferPos;

		return c;
	}

	/**
	 * The line changes when the character after a break is read, so a CR LF pair counts once. A
	 * tab moves to the next multiple of 8 above the previous column: previous column 3 gives 8,
	 * and previous column 8 gives 16.
	 */
	protected void updateLineColumn(char c) {
		column++;
		
		if (prevNewline) {
			prevNewline = false;
			line += (column = 1);
		}
		else if (prevCarriageReturn) {
			prevCarriageReturn = false;
			if (c == '\n') {
				prevNewline = true;
			}
			else {
				line += (column = 1);
			} 
		}
		
		switch (c) {
			case '\r':
				prevCarriageReturn = true;
				break;
			case '\n':
				prevNewline = true;
				break;
			case '\t':
				column--;
				column += (8 - (column & 07));
				break;
			default:
				break;
		}

		lineNumbers[bufferPos] = line;
		columns[bufferPos] = column;
	}

	public char readChar() throws IOException {
		// Replayed characters keep the positions recorded on their first read.
		if (backupCount > 0) {
			backupCount--;
			if (++bufferPos == expandBuffer) bufferPos = 0;
			return buffer[bufferPos];
		}
		else if (++bufferPos >= dataEnd) {
			fillBuffer();
		}
		
		char c = buffer[bufferPos];
		updateLineColumn(c);
		return c;
	}

	public int getEndColumn() {
		return columns[bufferPos];
	}

	public int getEndLine() {
		return lineNumbers[bufferPos];
	}

	public int getBeginColumn() {
		return columns[tokenStart];
	}

	public int getBeginLine() {
		return lineNumbers[tokenStart];
	}

	/**
	 * Wraps around the ring: capacity 4096, bufferPos 2 and amount 5 give 4093.
	 */
	public void backup(int amount) {
		backupCount += amount;
		if ((bufferPos -= amount) < 0) bufferPos += expandBuffer;
	}

	public CharStream(Reader dstream, int startline, int startcolumn, int buffersize) {
		reader = dstream;
		line = startline;
		// One less than startcolumn, because updateLineColumn increments before recording, so the
		// first character gets startcolumn.
		column = startcolumn - 1;

		expandBuffer = buffersize;
		limit = buffersize;
		buffer = new char[buffersize];
		lineNumbers = new int[buffersize];
		columns = new int[buffersize];
	}

	public void reInit(Reader dstream, int startline, int startcolumn, int buffersize) {
		reader = dstream;
		line = startline;
		column = startcolumn - 1;

		if (buffer == null || buffersize != buffer.length) {
			expandBuffer = buffersize;
			limit = buffersize;
			buffer = new char[buffersize];
			lineNumbers = new int[buffersize];
			columns = new int[buffersize];
		}
		prevCarriageReturn = false;
		prevNewline = false;
		dataEnd = 0;
		backupCount = 0;
		tokenStart = 0;
		bufferPos = -1;
	}

	public void reInit(Reader dstream, int startline, int startcolumn) {
		reInit(dstream, startline, startcolumn, 4096);
	}

	public CharStream(InputStream dstream, int startline, int startcolumn, int buffersize) {
		this(new InputStreamReader(dstream), startline, startcolumn, 4096);
	}

	public CharStream(InputStream dstream, int startline, int startcolumn) {
		this(dstream, startline, startcolumn, 4096);
	}

	/**
	 * A token that runs past the array end is joined from its tail and head: capacity 4096,
	 * tokenStart 4094 and bufferPos 1 give 2 + 2 characters.
	 */
	public String getImage() {
		if (bufferPos >= tokenStart)
			return new String(buffer, tokenStart, bufferPos - tokenStart + 1);
		else
			return new String(buffer, tokenStart, expandBuffer - tokenStart) + new String(buffer, 0, bufferPos + 1);
	}

}
