/*
 * Stand-in for the card reader SDK (ae.emiratesid.idcard.toolkit), which is not published.
 * The values that may change over the card's life, each read from the card data file's line of the same name.
 */
package ae.emiratesid.idcard.toolkit.datamodel;

import java.util.Map;

public class ModifiablePublicData {
	private final Map<String, String> mCard;

	ModifiablePublicData(Map<String, String> card) {
		mCard = card;
	}

	public String getOccupationEnglish() {
		return mCard.get("OccupationEnglish");
	}

	public String getMaritalStatusCode() {
		return mCard.get("MaritalStatusCode");
	}

	public String getSponsorTypeCode() {
		return mCard.get("SponsorTypeCode");
	}

	public String getResidencyTypeCode() {
		return mCard.get("ResidencyTypeCode");
	}

	public String getResidencyExpiryDate() {
		return mCard.get("ResidencyExpiryDate");
	}

	public String getMotherFullNameEnglish() {
		return mCard.get("MotherFullNameEnglish");
	}

	public String getFamilyID() {
		return mCard.get("FamilyID");
	}

	public String getHusbandIDN() {
		return mCard.get("HusbandIDN");
	}

	public String getSponsorUnifiedNumber() {
		return mCard.get("SponsorUnifiedNumber");
	}

	public String getSponsorName() {
		return mCard.get("SponsorName");
	}

	public String getResidencyNumber() {
		return mCard.get("ResidencyNumber");
	}
}
