/*
 * Stand-in for the card reader SDK (ae.emiratesid.idcard.toolkit), which is not published.
 * The values printed on the card, each read from the card data file's line of the same name.
 */
package ae.emiratesid.idcard.toolkit.datamodel;

import java.util.Map;

public class NonModifiablePublicData {
	private final Map<String, String> mCard;

	NonModifiablePublicData(Map<String, String> card) {
		mCard = card;
	}

	public String getGender() {
		return mCard.get("Gender");
	}

	public String getDateOfBirth() {
		return mCard.get("DateOfBirth");
	}

	public String getIssueDate() {
		return mCard.get("IssueDate");
	}

	public String getExpiryDate() {
		return mCard.get("ExpiryDate");
	}

	public String getFullNameEnglish() {
		return mCard.get("FullNameEnglish");
	}

	public String getFullNameArabic() {
		return mCard.get("FullNameArabic");
	}

	public String getIDType() {
		return mCard.get("IDType");
	}

	public String getTitleEnglish() {
		return mCard.get("TitleEnglish");
	}

	public String getTitleArabic() {
		return mCard.get("TitleArabic");
	}

	public String getNationalityCode() {
		return mCard.get("NationalityCode");
	}

	public String getNationalityArabic() {
		return mCard.get("NationalityArabic");
	}
}
