/*
 * Carries one or more ParsingProblems as a single ZException, keeping them in insertion order. Its
 * message is taken from the first ERROR among them, or from the first problem when none is an
 * error.
 */
package gallenex.zdek.parser;

import java.util.Collection;
import java.util.LinkedList;

import gallenex.zdek.Reference;
import gallenex.zdek.ZException;

public class ParsingProblemException extends ZException {
	private static final long serialVersionUID = -6243497599995114504L;

	public ParsingProblemException(Collection<ParsingProblem> problems)
	{
		super(false);
		mProblems.addAll(problems);
	}
	
	public ParsingProblemException(ParsingProblem problem)
	{
		super(false);
		mProblems.add(problem);
	}
	
	public Iterable<ParsingProblem> getProblems()
	{ return mProblems; }
	
	/**
	 * LinkedList.getFirst throws NoSuchElementException when the exception was built from an empty
	 * collection.
	 */
	public ParsingProblem getFirstProblem()
	{ return mProblems.getFirst(); }
	
	public ParsingProblem getFirstError()
	{
		for (ParsingProblem p : mProblems)
			if (p.getType() == ParsingProblem.Type.ERROR)
				return p;
		return null;
	}

	public String getLocalizedMessage()
	{
		ParsingProblem p = getFirstError();
		if (p != null)
			return p.getMessage();
		else
			return getFirstProblem().getMessage();
	}
	
	@Override
	public void getMessage(Reference<String> msg, Reference<String> msg2)
	{
		super.getMessage(msg, msg2);
		// Replaces the base class's first message with the problem text, leaving msg2 as the base
		// set it.
		msg.mValue = getLocalizedMessage();
	}
	
	private LinkedList<ParsingProblem> mProblems = new LinkedList<ParsingProblem>();
}
