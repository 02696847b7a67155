/*
 * Stand-in for the card reader SDK (ae.emiratesid.idcard.toolkit), which is not published.
 * Each getter gives the value of the card data file's line of the same name.
 */
package ae.emiratesid.idcard.toolkit.datamodel;

import java.util.Map;

public class CardPublicData {
	private final Map<String, String> mCard;

	public CardPublicData(Map<String, String> card) {
		mCard = card;
	}

	public NonModifiablePublicData getNonModifiablePublicData() {
		return new NonModifiablePublicData(mCard);
	}

	public ModifiablePublicData getModifiablePublicData() {
		return new ModifiablePublicData(mCard);
	}

	public String getiDNumber() {
		return mCard.get("IDNumber");
	}

	public String getCardNumber() {
		return mCard.get("CardNumber");
	}

	public String getCardHolderPhoto() {
		return mCard.get("CardHolderPhoto");
	}
}
