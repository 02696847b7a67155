/*
 * Reads characters one at a time from a current InputCharStream, tracking the line and column. It
 * keeps a one-character lookahead slot and a stack of enclosing streams that take over when the
 * current one ends. Callers can mark a position and later either rewind to it or release it. Marks
 * nest like a stack, so rewinding to or releasing one also drops every mark made after it. Every
 * stream held by the reader or by a mark carries a reference taken with addRef and given back with
 * delRef, so a stream closes once nothing holds it.
 */
package gallenex.zdek.parser;

import java.io.IOException;
import java.util.LinkedList;

import gallenex.zdek.ZDek;

public abstract class AbstractReader {
	/**
	 * Lookahead character already read from the stream, or -1 when none is pending; getCurrentChar
	 * fills it lazily.
	 */
	private int mCurrentChar;
	private int mCurrentLine;
    /**
     * Column counter starting at 1; getNextChar bumps it before checking for a newline, then
     * resets it to 1 after '\n'.
     */
    private int mCurrentIndexInLine;

	private InputCharStream mInputStream;
	/**
	 * Enclosing streams to resume, top at the head; getNextChar pops one when the current stream
	 * returns -1.
	 */
	private Stack<InputCharStream> mInputStreamStack;
	/**
	 * Created on the first markPosition, with the newest mark at the head.
	 */
	private Stack<Position> mMarkedPositions;

	public AbstractReader(InputCharStream inputStream) {
        mCurrentChar = -1;
		mCurrentLine = 1;
        mCurrentIndexInLine = 1;

        mInputStreamStack = new Stack<InputCharStream>();
		mInputStream = inputStream;
		// The reader owns one reference to its current stream; close and backToMark give it back.
		mInputStream.addRef();
	}
	
	public final String getName() {
		return mInputStream.getName();
	}
	
	public final int getCurrentLine() {
		return mCurrentLine;
	}
	
	public final int getCurrentIndexInLine() {
		return mCurrentIndexInLine;
	}

	/**
	 * Snapshots the counters, the current stream and every stacked stream, with each stream's
	 * opaque position, and takes an extra reference per stream so the mark keeps them open after
	 * the reader moves on.
	 */
	public final Position markPosition() {
		if (mMarkedPositions == null) {
			mMarkedPositions = new Stack<Position>();
		}
        Position position = new Position();
        position.mCurrentChar = mCurrentChar;
        position.mCurrentLine = mCurrentLine;
        position.mCurrentIndexInLine = mCurrentIndexInLine;
        position.mInputStream = mInputStream;
        position.mInputStreamPosition = mInputStream.getCurrentPos();
        position.mInputStreamStack = new Stack<InputCharStream>();
        position.mInputStreamPositionStack = new Stack<Object>();

        // add appends at the tail, so the snapshot keeps the live stack's order and backToMark can
        // pop positions in step with iteration.
        for (InputCharStream inputStream : mInputStreamStack) {
            position.mInputStreamStack.add(inputStream);
            position.mInputStreamPositionStack.add(inputStream.getCurrentPos());
            inputStream.addRef();
        }
		mInputStream.addRef();

		mMarkedPositions.push(position);
		return position;
	}

	/**
	 * Rewinds to a mark and consumes it: newer marks are released, and the reader's own stream
	 * references are dropped and replaced by the ones the mark held, so this mark needs no
	 * separate release and cannot be used again.
	 */
	public final void backToMark(Position position) {
		Position pos = null;
		// Drop every mark set after the requested one
		while (!mMarkedPositions.isEmpty()) {
			pos = mMarkedPositions.pop();
			if (pos == position) {
				break;
			}
            pos.release();
		}
		// Fails when the position was not among the live marks, e.g. one already released or
		// rewound to.
		ZDek.CHECK(pos == position);

        mInputStream.delRef();
        while (!mInputStreamStack.isEmpty()) {
            mInputStreamStack.pop().delRef();
        }

        mCurrentChar = position.mCurrentChar;
        mCurrentLine = position.mCurrentLine;
        mCurrentIndexInLine = position.mCurrentIndexInLine;
        mInputStream = position.mInputStream;
        // Each stream moves back to where it was when marked; FileInputCharStream only accepts
        // backward moves.
        mInputStream.setCurrentPos(position.mInputStreamPosition);
        for (InputCharStream inputStream : position.mInputStreamStack) {
            mInputStreamStack.add(inputStream);
            inputStream.setCurrentPos(position.mInputStreamPositionStack.pop());
        }
	}
	
	/**
	 * Releases the given mark and every newer one, returning their positions and references to
	 * their streams; the reader's own state is unchanged.
	 */
	public final void releaseMark(Position position) {
		Position pos = null;
		while (!mMarkedPositions.isEmpty()) {
			pos = mMarkedPositions.pop();
            pos.release();
			if (pos == position) {
				break;
			}
		}
		ZDek.CHECK(pos == position);
	}

	public final int getCurrentChar() throws IOException {
        // An empty slot triggers a read, so at end of input each call reads again and keeps
        // returning -1.
        return mCurrentChar == -1 ? getNextChar() : mCurrentChar;
	}

	public final void consumeCurrentChar() {
        mCurrentChar = -1;
	}

    public final int getAndConsumeCurrentChar() throws IOException {
        int currentChar = getCurrentChar();
        consumeCurrentChar();
        return currentChar;
    }

    /**
     * Reads unconditionally, replacing any pending character. When the current stream ends and
     * enclosing ones exist, the reader switches to the popped stream and drops its reference to
     * the spent one; this call still returns -1.
     */
    public final int getNextChar() throws IOException {
        mCurrentChar = mInputStream.getChar();
        ++mCurrentIndexInLine;
        if (mCurrentChar == '\n') {
            ++mCurrentLine;
            mCurrentIndexInLine = 1;
        } else if (mCurrentChar == -1 && !mInputStreamStack.isEmpty()) {
            // Current stream is exhausted, fall back to the enclosing one
            InputCharStream inputStream = mInputStreamStack.pop();
            mInputStream.delRef();
            mInputStream = inputStream;
        }
        return mCurrentChar;
    }
	
	/**
	 * A null mInputStream marks a closed reader, so a second call returns at once. Marks are
	 * released from the head, newest first, before the stream references are dropped.
	 */
	public void close() {
		if (mInputStream == null) {
			return;
		}
        if (mMarkedPositions != null) {
            while (!mMarkedPositions.isEmpty()) {
                releaseMark(mMarkedPositions.getFirst());
            }
        }
		for (InputCharStream inputStream : mInputStreamStack) {
			inputStream.delRef();
		}
		mInputStreamStack.clear();
		mInputStream.delRef();
		mInputStream = null;
	}

    /**
     * LinkedList whose push and pop work at the head, so iteration runs from top to bottom while
     * add still appends at the tail.
     */
    private static class Stack<T> extends LinkedList<T> {
        private static final long serialVersionUID = 3991556320067340239L;

        @Override
        public T pop() {
            return removeFirst();
        }

        @Override
        public void push(T t) {
            addFirst(t);
        }
    }

    /**
     * Holds one reference to each stream it names until release or backToMark takes it over.
     */
    public final class Position {
        private int mCurrentChar;
        private int mCurrentLine;
        private int mCurrentIndexInLine;
        private InputCharStream mInputStream;
        private Object mInputStreamPosition;
        private Stack<InputCharStream> mInputStreamStack;
        private Stack<Object> mInputStreamPositionStack;

        private Position() {}

        /**
         * Hands each stream its saved position and reference back, draining the position stack in
         * the same order markPosition filled it.
         */
        private void release() {
            mInputStream.releasePos(mInputStreamPosition);
            mInputStream.delRef();
            mInputStream = null;
            for (InputCharStream inputStream : mInputStreamStack) {
                inputStream.releasePos(mInputStreamPositionStack.pop());
                inputStream.delRef();
            }
            mInputStreamStack.clear();
        }
    }
	
}
