/*
 * Records the version of each application module. Constructing a component registers it in a
 * static list held by Manager and stamps it with the product name current at that moment, so
 * Manager.setProduct must run before components are built if they are to carry that name. The two
 * getVersionString overloads render a registered component or a plain serializable
 * BasicVersionInfo in the same colon-separated form. getModulesVersions walks the registered
 * components in creation order.
 */
package gallenex.zdek;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class ZApplicationComponent  {

	public final String mModuleName;
	public final String mMajorVersion;
	public final String mMinorVersion;
	public final String mBuildNumber;
	public final String mBuildDate;
	/**
	 * Package-private and set only by Manager.registerModuleVersion, so a later setProduct call
	 * does not change components already built.
	 */
	String mProductName;
	
	public String getProduct() {
		return mProductName;
	}
	
	public ZApplicationComponent(
			String moduleName
			,String majorVersion
			,String minorVersion
			,String buildNumber
			,String buildDate
			) {
		mModuleName = moduleName;
		mMajorVersion = majorVersion;
		mMinorVersion = minorVersion;
		mBuildNumber = buildNumber;
		mBuildDate = buildDate;
		// Registration happens in the constructor, so every instance stays in the static list,
		// even a short-lived one.
		Manager.registerModuleVersion(this);
	}
	
	public static String getVersionString(ZApplicationComponent version) {
		StringBuilder builder = new StringBuilder();
		builder.append(version.mModuleName);
		builder.append(':');
		builder.append(version.mMajorVersion);
		builder.append(':');
		builder.append(version.mMinorVersion);
		builder.append(':');
		// Build date is written before build number, the reverse of the constructor's argument
		// order.
		builder.append(version.mBuildDate);
		builder.append(':');
		builder.append(version.mBuildNumber);
		return builder.toString();
	}
	
	public static String getVersionString(BasicVersionInfo version) {
		StringBuilder builder = new StringBuilder();
		builder.append(version.mModuleName);
		builder.append(':');
		builder.append(version.mMajorVersion);
		builder.append(':');
		builder.append(version.mMinorVersion);
		builder.append(':');
		builder.append(version.mBuildDate);
		builder.append(':');
		builder.append(version.mBuildNumber);
		return builder.toString();
	}
	
	public static class BasicVersionInfo implements Serializable {
		private static final long serialVersionUID = -1780654177297715898L;
		public String mModuleName;
		public String mMajorVersion;
		public String mMinorVersion;
		public String mBuildDate;
		public String mBuildNumber;
	}
	
	public static class Manager {
		private static LinkedList<ZApplicationComponent> smModuleVersions = new LinkedList<>();
		private static String smProductName = ""; //$NON-NLS-1$
		
		public static void setProduct(String name) {
			smProductName = name;
		}
		
		public static String getProduct() {
			return smProductName;
		}
		
		public static void registerModuleVersion(ZApplicationComponent version) {
			version.mProductName = smProductName;
			smModuleVersions.add(version);
		}

		public static Iterator<ZApplicationComponent> getModulesVersions() {
			return smModuleVersions.iterator();
		}
	}
	
}
