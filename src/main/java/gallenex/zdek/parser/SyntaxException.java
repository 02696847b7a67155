/*
 * Carries a syntax error whose message starts with "Syntax Error", together with the input name,
 * line and index in line where it occurred. Each constructor keeps the plain description apart
 * from the formatted message.
 */
package gallenex.zdek.parser;

import gallenex.zdek.ZException;

public class SyntaxException extends ZException
{
	private static final long serialVersionUID = -1856724869194442901L;
	private String mInputName;
	private int mErrorLine;
	private int mErrorIndexInLine;
	private String mDescription;

	public SyntaxException(String description) {
		// No position is known here, so the line and index are -1 and the name is null.
		super(String.format("Syntax Error - %s", description), null, false);
		mDescription = description;
		setPosition(null, -1, -1);
	}

	public SyntaxException(String inputName, int errorLine, int errorIndexInLine, String description) {
		// The message puts the line number before the input name and places the description on an
		// indented second line.
		super(String.format("Syntax Error - %d - %s\n\t%s", errorLine, inputName, description), null, false);
		mDescription = description;
		setPosition(inputName, errorLine, errorIndexInLine);
	}

	public SyntaxException(AbstractReader reader, String description) {
		// The position is taken from the reader at construction, so it marks where reading stood
		// when the error was raised.
		super(String.format("Syntax Error - %d - %s\n\t%s", reader.getCurrentLine(), reader.getName(), description), null, false);
		mDescription = description;
		setPosition(reader.getName(), reader.getCurrentLine(), reader.getCurrentIndexInLine()); 
	}

	public String getInputName() {
		return mInputName;
	}

	public int getLine() {
		return mErrorLine;
	}

	public int getIndexInLine() {
		return mErrorIndexInLine;
	}

	/**
	 * This is public, so the position can be overwritten after construction.
	 */
	public void setPosition(String name, int line, int indexInLine) {
		mInputName = name;
		mErrorLine = line;
		mErrorIndexInLine = indexInLine;
	}

	public String getDescription() {
		return mDescription;
	}

}
