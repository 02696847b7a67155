/*
 * Records one error or warning found while parsing, with the input name and the line and column
 * where it occurred. It is built from explicit values, from an AbstractReader's current position,
 * or from a SyntaxException, which always becomes an ERROR. getMessage renders it as two lines of
 * text for display.
 */
package gallenex.zdek.parser;

import java.io.Serializable;

public class ParsingProblem implements Serializable {
	private static final long serialVersionUID = -5449182195454793566L;

	public static enum Type
	{
		ERROR,		// error
		WARNING		// warning
	}
	
	public ParsingProblem(Type type, String description, String inputName, int line, int indexInLine)
	{
		mType = type;
		mDescription = description;
		mInputName = inputName;
		mLine = line;
		mIndexInLine = indexInLine;
	}
	
	public ParsingProblem(Type type, String description, AbstractReader input)
	{
		// The reader's position is copied at construction, so later reads do not move the reported
		// location.
		this(type, description, input.getName(), input.getCurrentLine(), input.getCurrentIndexInLine());
	}
	
	public ParsingProblem(SyntaxException ex)
	{
		this(Type.ERROR, ex.getDescription(), ex.getInputName(), ex.getLine(), ex.getIndexInLine());
	}
	
	public Type getType()
	{ return mType; }
	
	public String getInputName()
	{ return mInputName; }
	
	public int getLine()
	{ return mLine; }
	
	public int getIndexInLine()
	{ return mIndexInLine; }
	
	public String getDescription()
	{ return mDescription; }

	public String getMessage()
	{
		String type = "";
		switch (mType)
		{
		case ERROR:
			type = "Syntax Error";
			break;
		case WARNING:
			type = "Warning";
			break;
		default:
			throw new AssertionError();
		}
		// Example: "Syntax Error - 12 - Foo.java" followed by a tab-indented description line;
		// indexInLine is kept but not printed.
		return String.format("%s - %d - %s\n\t%s", type, mLine, mInputName, mDescription);
	}
	
	private Type mType;
	private String mDescription;
	private String mInputName;
	private int mLine;
	private int mIndexInLine;
}
