/*
 * Holder for a card's basic identifiers; the manager compares mCardSerialNumber between polls to
 * notice a new or removed card.
 */
package gallenex.devices.uaeid;

/**
 * Emirates ID Authentication Client
 */
public class ZUAEIdCardInfo {
	// Basic Card Info
	public String mCardSerialNumber;
	public String mChipSerialNumber;
	public String mCPLC0101;
	public String mCPLC9F7F;

	public String mIssuerSerialNumber;
	public String mIssuerReferenceNumber;

	public String mCardVersion;
	public String mMaxFailedMatch;

}
