package gallenex.zdek.fileconverter;

import java.io.InputStream;
import java.io.OutputStream;

import gallenex.zdek.ZException;

/**
 * Instances are created through a no-argument constructor and cached, so one instance serves every
 * call.
 */
public interface FileConverter
{
	/**
	 * <p>Converts an input stream to an output stream.
	 */
	public void convert(InputStream inputStream, OutputStream outputStream) throws ZException; 

}
