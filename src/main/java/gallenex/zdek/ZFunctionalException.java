/*
 * Subclass of ZException that only passes its domain and detail strings to the ZException
 * constructor.
 */
package gallenex.zdek;

public class ZFunctionalException extends ZException
{
   private static final long serialVersionUID = 1192508513816788973L;

   public ZFunctionalException(String domain, String detail)
   {
      super(domain, detail);
   }
}
