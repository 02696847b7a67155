/*
 * Reads UTF-8 characters from a file and supports rewinding by buffering what is read while a
 * saved position may need it. With no buffer, getChar reads the file directly. getCurrentPos
 * switches on a growable buffer and returns the read index. setCurrentPos moves that index back
 * within the buffer. releasePos lets the buffer go once no position at index 0 is held and the
 * buffered characters are used up.
 */
package gallenex.zdek.parser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import gallenex.zdek.ZDek;

public class FileInputCharStream extends InputCharStream {
	
	static final int INITIAL_BUFFER_SIZE = 256;
	
	private InputStreamReader mFile;
	private char[] mCharBuffer = null;
	private int mBufferPos;
	private int mBufferFilledPos;
	private boolean mEofReached = false;
	/**
	 * Number of handed-out positions equal to 0; only these keep the buffer alive, because nonzero
	 * positions are not counted.
	 */
	private int mZeroPosCount = 0;
	private String mFileName;

	public FileInputCharStream(String inputFileName) throws IOException {
		super();
		mFile = new InputStreamReader(new FileInputStream(inputFileName), "UTF8");
		mFileName = inputFileName;
	}

	@Override
	public String getName() {
		return mFileName;
	}

	@Override
	public Object getCurrentPos() {
		// Start buffering read characters so the position can be restored
		if (mCharBuffer == null) {
			mCharBuffer = new char[INITIAL_BUFFER_SIZE];
			mBufferPos = mBufferFilledPos = 0;
		}
		if (mBufferPos == 0) {
			mZeroPosCount++;
		}
		return mBufferPos;
	}

	@Override
	public void setCurrentPos(Object state) {
		int bufferPos = (Integer) state;
		ZDek.CHECK(bufferPos <= mBufferPos);
		mBufferPos = bufferPos;
		// Clearing the flag lets rewound reads come from the buffer and then reach the file again
		// once past it.
		mEofReached = false;
	}

	@Override
	public void releasePos(Object state) {
		int bufferPos = (Integer) state;
		ZDek.CHECK(bufferPos <= mBufferPos);
		// Releasing the last held position 0 drops the buffer once its characters are read, so
		// reading goes straight to the file again.
		if (bufferPos == 0) {
			mZeroPosCount--;
			if (mZeroPosCount == 0 && mBufferPos >= mBufferFilledPos) {
				mCharBuffer = null;
			}
		}
	}

	@Override
	public int getChar() throws IOException {
		if (mCharBuffer == null) {
			return mFile.read();
		}
		if (mEofReached) {
			return -1;
		}
		if (mBufferPos >= mBufferFilledPos) {
			// Past the buffered data with no position 0 held, the buffer is dropped and reading
			// goes back to the file.
			if (mZeroPosCount == 0) {
				mCharBuffer = null;
				return mFile.read();
			}
			int curLength = mCharBuffer.length;
			if (mBufferFilledPos >= curLength) {
				assert(curLength > 4);
				// Grows by a quarter: 256 becomes 320, then 400.
				char[] charBuffer = new char[curLength + curLength / 4];
				System.arraycopy(mCharBuffer, 0, charBuffer, 0, curLength);
				mCharBuffer = charBuffer;
			}
			int c;
			if ((c = mFile.read()) == -1) {
				// Stays set until setCurrentPos, so later calls return -1 without touching the
				// file.
				mEofReached = true;
				return c;
			}
			mCharBuffer[mBufferFilledPos++] = (char)c;
		}
		return mCharBuffer[mBufferPos++];
	}

	@Override
	public void close() {
		try {
			mFile.close();
			mCharBuffer = null;
		} catch (IOException e) {
			assert(false);
		}
	}

}
