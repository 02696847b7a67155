/*
 * Supplies a FileConverter for a target format, and only PDF is supported. getConverter takes the
 * converter class name from properties or a built-in default. tryLoadConverter then finds that
 * class on the current classpath or, failing that, through a URLClassLoader built from the files
 * in a library folder named after the class's simple name. Created instances are cached per class
 * name in the singleton INSTANCE, so later requests reuse them.
 */
package gallenex.zdek.fileconverter;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import gallenex.zdek.Messages;
import gallenex.zdek.ZDekProperties;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLogger;
import gallenex.zdek.ZTechnicalMessage;

public class FileConverterFactory
{
    /**
     * Keyed by fully qualified class name; only successfully created instances are stored, so a
     * failed load is retried on the next request.
     */
    private HashMap<String, FileConverter> mLoadedConverters = new HashMap<>();

    public static final FileConverterFactory INSTANCE = new FileConverterFactory();

    private static ZLogger.DomainLogger smLogger = new MyLogger();

    public static class MyLogger extends ZLogger.DomainLogger
    {
        private MyLogger()
        {
            super("FileConverter");
        }
    }

    private static final String DEFAULT_LIB_PATH = "..\\ExternalLibraries\\lib\\PDF_CONVERTERS";
    private static final String DEFAULT_CONVERTER_CLASS = "gallenex.zdocx4jconverter.ZDocx4JConverter";

    private FileConverterFactory()
    {}

    private String getLibRootFolder()
	{
		// A configured root path wins; null or empty falls back to the relative default, which
		// resolves against the process working directory.
		String libRootFolder = ZDekProperties.smProperties.mPdfLibsRootPath.get();
		if (libRootFolder != null && !libRootFolder.isEmpty())
		{
			return libRootFolder;
		}

		return DEFAULT_LIB_PATH;
	}

    private void addUrlsFromPath(Set<URL> urlsReturned, Path path)
    {
        File libsFolder = new File(path.toString());
        File[] childFiles = libsFolder.listFiles();
        // listFiles returns null when the folder does not exist or is not a directory, leaving the
        // URL set empty.
        if (null == childFiles)
        {
            return;
        }

        for (File file : childFiles)
        {
            try
            {
                // Every child entry is added, not only jar files; an entry whose URL cannot be
                // formed is skipped.
                urlsReturned.add(Paths.get(file.getPath()).toUri().toURL());
            }
            catch (MalformedURLException e)
            {
                // ignore
            }
        }
    }

    private HashSet<URL> addLibs(String libName)
    {
        HashSet<URL> urls = new HashSet<>();

        addUrlsFromPath(urls, Paths.get(getLibRootFolder(), libName));

        return urls;
    }


    private FileConverter tryLoadConverter(String className)
    {
        // A cached class name returns its existing instance without loading again.
        if (!mLoadedConverters.containsKey(className))
        {
            Class<?> converterClass = getClassOnCurrentClasspath(className);
            if (converterClass == null)
            {
                converterClass = loadClassAndDependenciesDynamically(className);
            }

            if (converterClass != null)
            {
                try
                {
                    // Needs an accessible no-argument constructor; instantiation failures return
                    // null and cache nothing.
                    FileConverter converterInstance = (FileConverter) converterClass.newInstance();
                    mLoadedConverters.put(className,  converterInstance);
                }
                catch (InstantiationException | IllegalAccessException e)
                {
                    return null;
                }
            }
        }

        return mLoadedConverters.get(className);
    }

    public FileConverter getConverter(String sourceFormat, String targetFormat) throws ZException
    {
    	switch (targetFormat.toUpperCase())
    	{
    		case "PDF":
    		{
	    		String converterClass = ZDekProperties.smProperties.mPdfConversionLibClass.get();
	    		if (converterClass == null || converterClass.isEmpty())
	    			converterClass = DEFAULT_CONVERTER_CLASS;

	    		FileConverter fileConverter = tryLoadConverter(converterClass);

	    		// A configured class that fails to load falls back once to the default; if the
	    		// default was the configured one, no second attempt is made.
	    		if (fileConverter == null && !DEFAULT_CONVERTER_CLASS.equals(converterClass))
	    		{
	    			converterClass = DEFAULT_CONVERTER_CLASS;
	    			fileConverter = tryLoadConverter(converterClass);
	    		}

	    		if (fileConverter == null)
	    		{
	    			final String error = "Can't load converter class: " + converterClass;
	    			smLogger.warning("getConverter", error);
	    			throw new ZException(Messages.getString("ZTechnicalMessage.0"), error); //$NON-NLS-1$
	    		}

	    		return fileConverter;
    		}

    		default:
    		{
    			// Any target other than PDF, compared case-insensitively, ends here with an error
    			// naming both formats.
    			final String error = ZTechnicalMessage.message("docGenerate: cannot find converter from %s to %s", sourceFormat, targetFormat);
    			smLogger.warning("getConverter", error);
				throw new ZException(error);
    		}
    	}
    }

	private Class<?> getClassOnCurrentClasspath(String className)
	{
		Class<?> zdocx4jLoaderClass = null;
		try
		{
		    zdocx4jLoaderClass = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
		    zdocx4jLoaderClass = null;
		}
		return zdocx4jLoaderClass;
	}

	private Class<?> loadClassAndDependenciesDynamically(String className)
	{
		Class<?> zdocx4jLoaderClass = null;
		String[] classParts = className.split("\\.");
		// Libraries are taken from a folder named after the simple class name. For
		// "gallenex.zdocx4jconverter.ZDocx4JConverter" this is "<root>/ZDocx4JConverter".
		String libName = classParts[classParts.length - 1];
		URLClassLoader cl = null;
		try
		{
		    HashSet<URL> urls = addLibs(libName);
		    // The parent is this class's loader, so classes it can see, including FileConverter,
		    // are shared with the loaded converter.
		    cl =  new URLClassLoader(urls.toArray(new URL[0]), this.getClass().getClassLoader());
		    zdocx4jLoaderClass = Class.forName(className, true, cl);
		}
		catch (ClassNotFoundException e)
		{
		    zdocx4jLoaderClass = null;
		    // The loader is closed only when the class is not found; on success it stays open
		    // because the returned class depends on it.
		    if (cl != null)
		    {
		        try
		        {
		            cl.close();
		        }
		        catch (IOException ioe)
		        {
		            // ignore
		        }
		    }
		}
		return zdocx4jLoaderClass;
	}

}
