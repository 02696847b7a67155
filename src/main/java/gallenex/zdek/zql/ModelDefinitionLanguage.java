/*
 * Declares empty marker types (value types, table and model bases, and qualifiers) used as
 * vocabulary for declaring models. None has fields or methods, and the flags constructor does not
 * keep its arguments.
 */
package gallenex.zdek.zql;

public class ModelDefinitionLanguage {
	// Types
	public interface BOOLEAN {
	}

	public interface INT {
	}

	public interface DOUBLE {
	}

	public interface MONEY {
	}

	public interface DATE {
	}

	public interface DATETIME {
	}

	public interface STRING {
	}

	public interface WSTRING {
	}

	/**
	 * A reference is typed as INT, with T bounded to TABLE subclasses.
	 */
	public interface REF<T extends TABLE> extends INT{
	}
	public interface REF_PK<T extends TABLE> extends INT {
	}

	public static class ENUM {
	}

	public static enum Flag {
		AUTO, PK, CHECKSUM, CRYPT, TO_CONTAINER, TO_CONTAINED, ACCESS_KEY_ID
	}
	// qualifiers

	public static class flags implements AUTO_PK, BOOLEAN, INT, DOUBLE, STRING, WSTRING, DATE, DATETIME {
		public flags(Flag... flags) {
		}
	}

	// table part, user should derive from
	public static class M_TABLE extends TABLE {
	}	

	public static class TABLE {
	}

	// Pre-defined qualifier or type
	public interface AUTO_PK {
	}
	public interface MONITOR_DELETE {
	}

	// Module definition statics types
	public static class MODEL {
	}
}
