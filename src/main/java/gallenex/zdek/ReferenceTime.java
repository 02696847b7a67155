/*
 * Current time plus a settable millisecond offset (3600000 gives one hour ahead); both methods
 * lock the class.
 */
package gallenex.zdek;

public class ReferenceTime {

	private static long mMillisecondsToAdd = 0;

	public synchronized static void setMillisecondsToAdd (long aMillisecondsToAdd) {
		mMillisecondsToAdd = aMillisecondsToAdd;
	}
	
	public static synchronized ZDate getCurrentTime() {
		
		long aTime = ZDate.now().getTime() + mMillisecondsToAdd;
		return new ZDate (aTime);
	}
}
