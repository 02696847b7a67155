/*
 * Typed handles for named configuration keys that share one prefix; each handle reads its value
 * from the static ZProperty store whenever get is called. Constructing any handle registers it in
 * the owning instance's set, which getProperties exposes. Handles are inner classes, so they can
 * only be created through a ZProperties instance, and the protected constructor leaves the prefix
 * to be fixed by a subclass.
 */
package gallenex.zdek;

import java.util.HashSet;

public class ZProperties {
	public class IntProperty extends Property{

		public IntProperty(String name) {
			super(name);
		}

		public int get(){
			return ZProperty.getIntProperty(getFullName(), 0);
		}

		public int get(int defaultValue){
			return ZProperty.getIntProperty(getFullName(), defaultValue);
		}
	}

	public class StringProperty extends Property{

		public StringProperty(String name) {
			super(name);
		}

		public String get(){
			return ZProperty.getStringProperty(getFullName());
		}
	}

	public class LongProperty extends Property{

		public LongProperty(String name) {
			super(name);
		}
		
		public long get(){
			return ZProperty.getLongProperty(getFullName(), 0);
		}

		public long get(long defaultValue){
			return ZProperty.getLongProperty(getFullName(), defaultValue);
		}
		
	}

	public class BoolProperty extends Property {

		private boolean mDefaultValue;
		private boolean mHasDefaultValue = false;
		
		public BoolProperty(String name) {
			super(name);
		}

		public BoolProperty(String name, boolean defaultValue) {
			super(name);
			mDefaultValue = defaultValue;
			mHasDefaultValue = true;
		}

		/**
		 * Without a constructor default this throws AssertionError instead of assuming false, so
		 * handles built with the one-argument constructor must be read through get(boolean).
		 */
		public boolean get() throws Exception{
			if (mHasDefaultValue){
				return ZProperty.getBooleanProperty(getFullName(), mDefaultValue);
			}else{
				throw new AssertionError(String.format(Messages.getString("ZProperties.1"), getFullName())); //$NON-NLS-1$
			}
		}
		public boolean get(boolean defaultValue) throws Exception{
			return ZProperty.getBooleanProperty(getFullName(), defaultValue);
		}
	}

	public class StringListProperty extends Property {

		public StringListProperty(String name) {
			super(name);
		}

		public String[] get() {
			return ZProperty.getStringListProperty(getFullName(), ";"); //$NON-NLS-1$
		}
	}

	public abstract class Property{

		private String mName;
		private String mFullName;
		
		public Property(String name){
			mName = name;
			// Registration happens inside the constructor, before any subclass fields are
			// assigned.
			mProperties.add(this);
		}
		
		/**
		 * Built on first call and then cached: prefix "db" and name "port" give "db_port".
		 */
		public String getFullName(){
			if (mFullName == null){
				mFullName = mPrefixName + "_" + mName; //$NON-NLS-1$
			}
			return mFullName;
		}
		
	}
	
	private HashSet<Property> mProperties = new HashSet<Property>();
	public HashSet<Property> getProperties() {
		return mProperties;
	}
	
	private String mPrefixName;
	protected ZProperties(String prefixName){
		mPrefixName = prefixName;
	}

}
