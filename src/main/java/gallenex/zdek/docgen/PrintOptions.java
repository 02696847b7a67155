/*
 * Holds print settings that are never changed after construction: a target conversion format, a
 * downloadable flag and a destination.
 */
package gallenex.zdek.docgen;

public class PrintOptions
{
	private String convertToFormat;
	private boolean downloadable;
	private String destination;

    public PrintOptions()
    {
        // Defaults are empty format and destination strings, with downloadable set to true.
        this("", true, "");
    }

    public PrintOptions(String convertToFormat, boolean downloadable, String destination)
	{
		this.convertToFormat = convertToFormat;
		this.downloadable = downloadable;
		this.destination = destination;
	}

	public String getConvertToFormat()
	{
		return convertToFormat;
	}

	public boolean isDownloadable()
	{
		return downloadable;
	}

	public String getDestination()
	{
		return destination;
	}
}
