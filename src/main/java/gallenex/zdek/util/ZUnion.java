package gallenex.zdek.util;

/**
 * Union holding either a YIN or a YANG value.
 *
 * @param <YIN> type of the first alternative
 * @param <YANG> type of the second alternative
 */
public class ZUnion<YIN, YANG> {

	/**
	 * Each factory sets one field and leaves the other null, so the absent alternative reads as
	 * null. A stored null cannot be told apart from the other alternative.
	 */
	private YIN mYin = null;
	private YANG mYang = null;


	/**
	 * @param yin
	 * @return new union instance holding a yin value
	 */
	public static <YIN_, YANG_> ZUnion<YIN_, YANG_> createYinUnion(YIN_ yin)
	{
		ZUnion<YIN_, YANG_> union = new ZUnion<>();
		union.mYin = yin;
		return union;
	}


	/**
	 * @param Yang
	 * @return new union instance holding a Yang value
	 */
	public static <YIN_, YANG_> ZUnion<YIN_, YANG_> createYangUnion(YANG_ Yang)
	{
		ZUnion<YIN_, YANG_> union = new ZUnion<>();
		union.mYang = Yang;
		return union;
	}


	/**
	 * @return stored yin value (if yin value is stored)
	 */
	public YIN tryGetYin()
	{
		return mYin;
	}


	/**
	 * @return stored yang value (if yang value is stored)
	 */
	public YANG tryGetYang()
	{
		return mYang;
	}


	/**
	 * Private, so instances come only from the two factories.
	 */
	private ZUnion()
	{}
}
