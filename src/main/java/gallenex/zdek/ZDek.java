/*
 * Starts and stops the application runtime and offers assertion and number-formatting helpers.
 * startProgram, or a startApplication overload, must run once before anything else: it names the
 * application, loads properties, starts the logger and reads the debug flag. The startServlet
 * variants do the first three steps from streams but leave the started and debug flags untouched.
 * loadPlugins then loads the classes listed in the zdek_plugins property, and terminate calls each
 * one's static terminate hook before stopping the logger. format and toUserString are
 * self-contained text formatters that read no shared state.
 */
package gallenex.zdek;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;

public class ZDek {

	/**
	 * Shared "ASSERT" domain logger that CHECK and terminate use to report failures.
	 */
	static ZLogger.DomainLogger smLogger = new MyLogger(); 

	private static boolean smApplicationStarted = false;
	private static LinkedList<Class<?>> smPluginList = new LinkedList<>();
	private static boolean smIsInDebug = false;
	
	private ZDek() {
	}
	
	/**
	 * Загрузка плагинов, основной контекст уже должен быть инициализирован 
	 * @throws ClassNotFoundException 
	 */
	public static void loadPlugins() throws ClassNotFoundException {
	    // Names are separated by ';'. An unknown class name throws ClassNotFoundException and
	    // leaves the classes before it already in the list.
	    String[] plugins = ZProperty.getStringListProperty("zdek_plugins", ";"); //$NON-NLS-1$ //$NON-NLS-2$
	    for (int i = 0; i < plugins.length; i++) {
            Class<?> klass = Class.forName(plugins[i]);
            smPluginList.add(klass);
        }		
	}
	
	public static void startProgram(String name, String propertiesFile, String alias) throws Exception {
		// A second start throws AssertionError, because the flag is set only at the end of a
		// successful start.
		CHECK(! smApplicationStarted);
		
		ApplicationContext.setApplicationName(name);
		if (alias != null) {
		    ApplicationContext.setApplicationAlias(alias);
		}

		ZProperty.initialize(propertiesFile);
		ZLogger.initialize("server_logger"); //$NON-NLS-1$
		ZProperty.logStart();

		// A missing or unreadable is_debug setting only logs a warning and leaves debug off, and
		// the start still completes.
		try {
            smIsInDebug = ZDekProperties.smProperties.mIsInDebug.get(false); 
        }
		catch (Exception e) {
            smLogger.logException(e, ZLogger.WARNING);
        }
		smApplicationStarted = true;
	}
	

	
	public static void startApplication(String name, String alias) throws Exception {
		startProgram(name, null, alias);
	}
	
	public static void startApplication(String name) throws Exception {
		startProgram(name, null, null);
	}	
	
	public static void startServlet(String name, String logSufix, InputStream property, InputStream psd) throws Exception {
		ApplicationContext.setApplicationName(name);

		ZProperty.initializeFromStream(property, psd);
		ZLogger.initialize(name + logSufix);
	}
	
	public static void startServlet(String name, InputStream property, InputStream psd) throws Exception {
	    ApplicationContext.setApplicationName(name);
	    
	    ZProperty.initializeFromStream(property, psd);
	    ZLogger.initialize("server_logger"); //$NON-NLS-1$
	}
	
	public static void terminate() {
		for (Class<?> klass: smPluginList) {
			try {
				// getMethod finds public methods only. A plugin without a public static
				// no-argument void terminate is skipped, and an exception thrown by the hook is
				// logged so the remaining plugins still run.
				Method m = klass.getMethod("terminate"); //$NON-NLS-1$
				if (m == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || !m.getReturnType().equals(void.class)) 
					continue;
				try {
					m.invoke(null);
				}
				catch (Exception e) {
					smLogger.error("terminate", "error invoking terminate for plugin %s: %s", klass.getName(), e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			catch (NoSuchMethodException | SecurityException ignore) {}
		}
		
		ZLogger.stop();
	}
	
	public static void CHECK(boolean cond) {
		if (!cond)
			throw new AssertionError();
	}

	public static void CHECK(boolean cond, String msg, Object... params) {
		if (!cond) {
			String s = String.format(msg, params);
			smLogger.error(null, "Assertion failed: %s", s); //$NON-NLS-1$
			throw new AssertionError(s);
		}
	}

    public static String asSharedString(String s) {
        return s.intern();
    }
	
	/**
	 * Formats using %[0][width][.[0]precision] followed by d, f, X, s or %.
	 */
	public static String format(String pattern, Object... vars) {
			
		StringBuilder sb = new StringBuilder();
		String saux;
		boolean lzeros;
		boolean plzeros;
		int width;
		int precision;
		int i = 0;
		int len = pattern.length();
			
		int narg = 0;
		// Scans the pattern once; narg advances one argument per d, f, s or X directive, so vars
		// must hold at least that many entries or an ArrayIndexOutOfBoundsException follows.
		while (i < len) {
			char ch = pattern.charAt(i);
			if (ch == '%') {
				// Each CHECK(++i < len) makes a directive cut off at the end of the pattern fail
				// with AssertionError.
				CHECK(++i < len);
				ch = pattern.charAt(i);
				if (Character.isDigit(ch)) {
					// A leading 0 on the width selects zero padding; with no digits, width stays
					// -1 and no padding is done.
					lzeros = ch == '0';
					width = 0;
					while (true) {
						width = 10 * width + ch - '0';
						CHECK(++i < len);
						ch = pattern.charAt(i);
						if (!Character.isDigit(ch))
							break;
					}
				}
				else {
					lzeros = false;
					width = -1;
				}
				plzeros = false;
				precision = -1;
				if (ch == '.') {
					CHECK(++i < len);
					ch = pattern.charAt(i);
					if (Character.isDigit(ch)) {
						plzeros = ch == '0';
						precision = 0;
						while (true) {
							precision = 10 * precision + ch - '0';
							CHECK(++i < len);
							ch = pattern.charAt(i);
							if (!Character.isDigit(ch))
								break;
						}
					}
				}
				switch (ch) {
				case 'd':
					Object vi =vars[narg++];
					int a;
					// Float and Double are rounded to the nearest int and Long is truncated by the
					// cast; any other type is cast to Integer and throws ClassCastException if it
					// is not one.
					if (vi instanceof Integer) {
						a = ((Integer)vi).intValue();
					}
					else if (vi instanceof Long) {
						a = (int) (((Long)vi).longValue());
					}
					else if (vi instanceof Float) {
						a = Math.round(((Float)vi).floatValue());
					}
					else if (vi instanceof Double) {
						a = (int) Math.round(((Double)vi).doubleValue());
					}
					else
						a = ((Integer)vi).intValue();
						
					saux = Integer.toString(a);
					if (width > 0) {
						char p = lzeros ? '0' : ' ';
						for (int j = width - saux.length(); j > 0; j--)
							sb.append(p);
					}
					sb.append(saux);
					break;
				case 'f':
					Object v = vars[narg++];
					double d;
					if (v instanceof Integer)
						d = ((Integer)v).doubleValue();
					else if (v instanceof Long)
						d = ((Long)v).doubleValue();
					else if (v instanceof Double)
						d = ((Double)v).doubleValue();
					else if (v instanceof Float)
						d = ((Float)v).doubleValue();
					else
						d = ((Double)v).doubleValue();

					// Rounds half up through BigDecimal to precision places, or to 0 places when
					// none was given, so the plain string has a point only when precision is
					// positive.
					saux = new BigDecimal(d).setScale(Math.max(0, precision), RoundingMode.HALF_UP).toPlainString();
					int k = (int)saux.indexOf('.');
					String entera;
					String frac = ""; //$NON-NLS-1$
							
					if (k == -1)
						entera = saux;
					else {
						entera = saux.substring(0, k);
						// An all-zero fraction becomes empty, so 5.0 with %.2f prints "5" while
						// %.02f prints "5.00".
						frac = clearAllZeros(saux.substring(k + 1));
					}
					// Width pads the integer part only: with %05.2f, 3.14159 gives "3.14", then
					// "00003" plus ".14", so "00003.14".
					if (width > 0) {
						char p = lzeros ? '0' : ' ';
						for (int j = width - entera.length(); j > 0; j--)
							sb.append(p);
					}
					sb.append(entera);
					if (precision > 0) {
						char p = plzeros ? '0' : ' ';
						if (frac.isEmpty()) {
							if (plzeros) {
								sb.append('.');
								for (int j = precision; j > 0; j--)
									sb.append(p);
							}
							// This break leaves the switch and skips the fraction output; the
							// shared i++ below still runs.
							break;
						}
						sb.append('.');
						
						if (frac.length() >= precision)
							sb.append(frac.substring(0,  precision));
						else {
							sb.append(frac);
							for (int j = precision - frac.length(); j > 0; j--)
								sb.append(p);
						}
					}
					else if (!frac.isEmpty()) {
						sb.append('.');
						sb.append(frac);
					}
					break;
				case '%':
					// %% takes no width, so %5% fails the check.
					CHECK(width == -1);
					sb.append('%');
					break;
				case 's':
					vi = vars[narg++];
					sb.append(vi == null? "null" : vi.toString()); //$NON-NLS-1$
					break;
				case 'X':
					vi =vars[narg++];
					// Unlike %d, Float and Double are truncated rather than rounded, and
					// Integer.toHexString writes lowercase digits, with negatives shown as 32-bit
					// two's complement.
					if (vi instanceof Integer) {
						a = ((Integer)vi).intValue();
					}
					else if (vi instanceof Long) {
						a = (int) (((Long)vi).longValue());
					}
					else if (vi instanceof Float) {
						a = (int) (((Float)vi).floatValue());
					}
					else if (vi instanceof Double) {
						a = (int) (((Double)vi).doubleValue());
					}
					else
						a = ((Integer)vi).intValue();
					saux = Integer.toHexString(a);
					if (width > 0) {
						char p = lzeros ? '0' : ' ';
						for (int j = width - saux.length(); j > 0; j--)
							sb.append(p);
					}
					sb.append(saux);
					break;
				default:
					throw new AssertionError(Messages.getString("ZDek.7")); //$NON-NLS-1$
				}
			}
			else {
				sb.append(ch);
			}
			i++;
		}

		return sb.toString();	
	}
	
	/**
	 * Rounds d to six significant digits and drops trailing zeros. It prints plain decimals for
	 * magnitudes from 1 to just under 10^6, and for small values that need at most four digits
	 * after the point; anything else is printed as a mantissa with an E exponent.
	 */
	public static String toUserString(double d) {
		if (d == 0.0)
			return "0";
		if (Double.isNaN(d))
			return "NaN"; //$NON-NLS-1$
		
		StringBuilder sb = new StringBuilder();			
		if (d < 0.0) {
			sb.append('-');
			d = -d;
		}
		// dec is chosen so that d / 10^dec lies in [100000, 1000000), giving l six digits; for
		// 1234.5678, dec is -2 and l is 123457.
		int dec = (int) (Math.floor(Math.log10(d)) - 5.0);
		long l = (long) Math.round(d / Math.pow(10.0, dec));
		if (l >= 1000000L) {
			// The rounding carried into a seventh digit.
			l /= 10L;
			dec++;
		}
		// i counts the trailing zeros of l; l is at least about 100000 here, so the loop ends.
		int i = 0;
		for (long lx = l; lx % 10L == 0L; lx = lx / 10L)
			i++;
		String s = Long.toString(l);		
		
		// For 1234.5678, dec becomes 2, so intp is 4 and decp is 2, and "1234" plus ".57" makes
		// "1234.57".
		if (dec <= 0 && dec >= -5) {
			dec = -dec;
			int intp = 6 - dec;
			int decp = dec - i;
			if (decp < 0)
				decp = 0;
				
			sb.append(s.substring(0, intp));
			if (decp > 0) {
				sb.append('.');			
				sb.append(s.substring(intp, intp + decp));
			}
		}
		else if (dec <= -6 && -dec - i <= 4) {
			int p = -dec - 6;
			int p2 = 6 - i;
				
			sb.append("0."); //$NON-NLS-1$
			sb.append("000".substring(0, p)); //$NON-NLS-1$
			sb.append(s.substring(0, p2));
		}
		else {
			// Scientific form: 0.00123 would need five fractional digits and prints "1.23E-3";
			// 10^7 prints "1E7".
			sb.append(s.charAt(0));
			if (i < 5) {
				sb.append('.');
				sb.append(s.substring(1, 6 - i));
			}
			sb.append('E');
			sb.append(String.valueOf(dec + 5));
		}
			
		return sb.toString();
	}		
	
	/**
	 * Returns empty when s is empty or made only of zeros, otherwise s unchanged, even with
	 * trailing zeros such as "50".
	 */
	private static String clearAllZeros(String s) {
		int nzeros = 0;
		int len = s.length();
		for (int i = 0; i < len; i++)
			if (s.charAt(i) == '0')
				nzeros++;
		return nzeros == len? "" : s ; //$NON-NLS-1$
	}
	
	
	public static class MyLogger extends ZLogger.DomainLogger {
		
		private MyLogger() {
			super("ASSERT"); //$NON-NLS-1$
		} 
	}
	
	/**
	 * Reflects only what startProgram read; the servlet starts leave it false.
	 */
	public static boolean isInDebug() {
	    return smIsInDebug;
	}
	
	public static boolean isInGWT() {
	    return false;
	}

}
