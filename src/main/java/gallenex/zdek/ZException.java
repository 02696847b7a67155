/*
 * Application exception that carries a message and an optional details text in its own fields and
 * by default logs a warning when constructed. Every constructor ends in the three-argument one,
 * which stores the texts and calls log unless told not to. The static helpers turn any Throwable
 * into the same message and details pair. They use the fields for a ZException and localized text
 * chosen by type for other exceptions, then join the pair with a newline or append the stack
 * trace. Group gathers several throwables under a lock and reports their combined message.
 */
package gallenex.zdek;

import java.io.FileNotFoundException;
import java.util.LinkedList;

public class ZException extends Exception {

	static ZLogger.DomainLogger smLogger = new MyLogger(); 
	private static final long serialVersionUID = -3071818541560328015L;
	
	/**
	 * getMessage and getLocalizedMessage return these texts in place of Throwable's own message,
	 * which super() leaves null.
	 */
	private String mMessage = ""; //$NON-NLS-1$
	private String mDetails = ""; //$NON-NLS-1$
	
	public ZException(String msg, String details) {
		this(msg, details, true);
	}
	
	public ZException(String msg, String details, boolean logit) {
		super();
		mMessage = msg;
		mDetails = details;
		if (logit)
			log();
	}
	
	public ZException(String msg, Exception ex) {
		// A null cause gives empty details; any other cause is flattened into text by the static
		// getMessageWithDetails and is not kept as the Throwable cause.
		this(msg, ex==null? "" : getMessageWithDetails(ex)); //$NON-NLS-1$
	}

	public ZException(String msg) {
		this(msg, ""); //$NON-NLS-1$
	}
	
	public ZException() {
		this(Messages.getString("ZException.7"), ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public ZException(boolean logit) {
		this(Messages.getString("ZException.9"), "", logit); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getLocalizedMessage() {
		return mMessage;
	}
	
	@Override
	public String getMessage() {
		return getLocalizedMessage();
	}
	
	public String getDetails() {
		
		assert mDetails != null;
		
		return mDetails;
	}

	/**
	 * Runs in the constructor, before a subclass has set its fields, so it reads this class's own
	 * message and not the overridable one.
	 */
	public void log() {
		smLogger.warning(ApplicationContext.getCurrentContextName(), "Exception %s: %s is thrown", getClass().getName(), mMessage); //$NON-NLS-1$
	}

	/**
	 * Fills two out-parameters at once; the static getMessage below relies on it for ZException
	 * instances.
	 */
	public void getMessage(Reference<String> msg, Reference<String> details) {
		msg.mValue = mMessage;
		details.mValue = mDetails;
	}

	public String getMessageWithDetails() {
		return getMessageWithDetails(mMessage, mDetails);
	}

	public static String getMessageWithDetails(String msg, String details) {
		// For example, "Open failed" with details "no disk" becomes the two texts joined by a
		// newline; when ZUtil.isVoid(details) holds, the message is returned alone.
		if (ZUtil.isVoid(details))
			return msg;
		return msg + '\n' + details;
	}

	public static final void getMessage(Throwable ex, Reference<String> msg, Reference<String> details) {
		if (ex instanceof ZException)
			((ZException)ex).getMessage(msg, details);
		else {
			// NumberFormatException and FileNotFoundException get fixed texts; other types get a
			// resource pattern formatted with the class name.
			if (ex instanceof NumberFormatException)
				msg.mValue = Messages.getString("ZException.13"); //$NON-NLS-1$
			else if (ex instanceof FileNotFoundException)
				msg.mValue = Messages.getString("ZException.14"); //$NON-NLS-1$
			else
				msg.mValue = String.format(
						Messages.getString("ZException.15") //$NON-NLS-1$
						+ Messages.getString("ZException.16") //$NON-NLS-1$
						+ Messages.getString("ZException.17") //$NON-NLS-1$
						, ex.getClass().toString());
			// Details take ex.getMessage() and, when a cause exists, ':' plus the cause's
			// toString; a null message becomes the text "null" once the cause is appended.
			details.mValue = ex.getMessage();
			if (ex.getCause() != null) {
				details.mValue += ':';
				details.mValue += ex.getCause();
			}
		}		
	}
	
	public static final String getMessage(Throwable ex) {
		Reference<String> msg = new Reference<>();
		Reference<String> details = new Reference<>();
		
		getMessage(ex, msg, details);
		
		return msg.mValue;
	}
	
	public static final String getMessageWithDetails(Throwable ex) {
		Reference<String> msg = new Reference<>();
		Reference<String> details = new Reference<>();
		
		getMessage(ex, msg, details);
		
		return getMessageWithDetails(msg.mValue, details.mValue);
	}
	

	private static void getExceptionStack(StringBuilder sb, Throwable ex) {
		StackTraceElement[] row = ex.getStackTrace();
		for (StackTraceElement e: row) {
			sb.append(e.toString());
			sb.append('\n');
		}
	}
	
	public static final String getMessageWithStack(Throwable ex) {
		Reference<String> msg = new Reference<>();
		Reference<String> details = new Reference<>();
		
		getMessage(ex, msg, details);
		
		StringBuilder sb = new StringBuilder();
		sb.append(msg.mValue);
		if (!ZUtil.isVoid(details.mValue)) {
			sb.append('\n'); 
			sb.append(details.mValue);
			sb.append('\n');
			sb.append('\n');
		}
		sb.append("==== Call Stack ====\n"); //$NON-NLS-1$
		
		// Only the frames of ex itself are written, one per line; frames of its causes are not
		// included.
		getExceptionStack(sb, ex);
		
		return sb.toString();
	}

	public static final String getMessageDetailsWithStack(Throwable ex) {
		Reference<String> msg = new Reference<>();
		Reference<String> details = new Reference<>();
		
		getMessage(ex, msg, details);
		
		StringBuilder sb = new StringBuilder();
		if (!ZUtil.isVoid(details.mValue)) {
			sb.append(details.mValue);
			sb.append('\n');
			sb.append('\n');
		}
		sb.append("==== Call Stack ====\n"); //$NON-NLS-1$
		
		getExceptionStack(sb, ex);
		
		return sb.toString();
	}

	public static class MyLogger extends ZLogger.DomainLogger {
		
		private MyLogger() {
			super("Exception"); //$NON-NLS-1$
		} 
	}
	
	public static class Group extends ZException {
        /**
         * Each group has its own lock, and every access to mChildren below takes it through
         * try-with-resources, so the list is touched only while the lock is held.
         */
        private ZLock mLock = new ZLock("ZExceptionGroupLock", FunctionContext.TimeScale.MILLISECOND); //$NON-NLS-1$
		private static final long serialVersionUID = 4472870943310314864L;
		private LinkedList<Throwable> mChildren = new LinkedList<>();
		
		public void add(Throwable ex) {
			try (ZLocker l = new ZLocker(mLock)) {
				mChildren.add(ex);
			}
		}

		public boolean hasException() {
			try (ZLocker l = new ZLocker(mLock)) {
				return !mChildren.isEmpty();
			}
		}

		@Override
		public String getLocalizedMessage() {
			try (ZLocker l = new ZLocker(mLock)) {
				// Asking an empty group for its message throws AssertionError, so callers check
				// hasException first.
				if (mChildren.isEmpty())
					throw new AssertionError();
				
				// One child gives its message unchanged; two or more give one "- " line per child,
				// joined by newlines.
				if (mChildren.size() == 1)
					return mChildren.getFirst().getLocalizedMessage();
				
				StringBuilder sb = new StringBuilder();
				String nl = ""; //$NON-NLS-1$
				for (Throwable t: mChildren) {
					sb.append(nl);
					sb.append("- "); //$NON-NLS-1$
					sb.append(t.getLocalizedMessage());
					
					nl = "\n"; //$NON-NLS-1$
				}
				
				return sb.toString();				
			}
		}

		@Override
		public String getMessage() {
			return getLocalizedMessage();
		}
	}
	
}
