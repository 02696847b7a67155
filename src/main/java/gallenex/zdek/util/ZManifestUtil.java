/*
 * Reads version details for one module from the manifests visible to a class's loader.
 */
package gallenex.zdek.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import gallenex.zdek.ZApplicationComponent;

public class ZManifestUtil {

	/**
	 * Every META-INF/MANIFEST.MF on the loader is read, and each one whose Specification-Title
	 * equals title overwrites the result, so the last match wins; with no match the freshly
	 * constructed BasicVersionInfo is returned untouched.
	 */
	public static ZApplicationComponent.BasicVersionInfo getVersionDetails(Class<?> classType, String title) throws IOException {
		ZApplicationComponent.BasicVersionInfo result = new ZApplicationComponent.BasicVersionInfo();
		Enumeration<URL> resources = classType.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (resources.hasMoreElements()) {
			Attributes attributes;
			try (InputStream in = resources.nextElement().openStream()) {
				attributes = new Manifest(in).getMainAttributes();
			}
			String specTitle = attributes.getValue("Specification-Title");
			if (specTitle != null && specTitle.equals(title)) {
				// Specification-Version becomes the major version and Implementation-Version the
				// minor version.
				result.mModuleName = attributes.getValue("Specification-Title");
				result.mMajorVersion = attributes.getValue("Specification-Version");
				result.mMinorVersion = attributes.getValue("Implementation-Version");
				result.mBuildDate = attributes.getValue("Built-Date");
			}
		}
		return result;
	}
}
