/*
 * Operations the manager uses to poll a reader, read a card and clear the results;
 * ZUAEIDReaderImpl and the simulator implement it.
 */
package gallenex.devices.uaeid;

/**
 * Emirates ID Authentication Client
 */
public interface ZUAEIDReader {
	public boolean isConnected();

	public void connect();

	public void readBasicCardInfo();

	public void read(boolean loadPublicData, boolean loadPrivateData, boolean loadCardphoto);

	public void clearData();

	public String getReaderName();

	public ZUAEIdCardInfo getCardInfo();

	public ZUAEIDCardPublicData getPublicData();
}
