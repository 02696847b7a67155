package gallenex.zdek.util;

import java.util.Comparator;

public class StringComparator implements Comparator<String>
{
    private static Comparator<String> sSingleton = null;

    /**
     * Created lazily without synchronization; concurrent first calls may each build a stateless
     * instance.
     */
    public static Comparator<String> instance()
    {
        if (sSingleton == null)
        {
            sSingleton = new StringComparator();
        }
        return sSingleton;
    }
    /**
     * Case-sensitive String order. A null s1 throws NullPointerException.
     */
    public int compare(String s1, String s2)
    {
        return s1.compareTo(s2);
    }

    private StringComparator()
    {
        // nothing to do, but make the constructor private, to inhibit instantiation.
    }
}
