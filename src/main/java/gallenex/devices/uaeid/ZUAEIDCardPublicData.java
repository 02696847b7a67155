/*
 * Plain holder for the public fields read from a card: ZUAEIDReaderImpl fills a fresh instance and
 * the manager hands it to comm.sendCardData. Every field is a String, dates and photo included,
 * and fields the reader does not assign stay null.
 */
package gallenex.devices.uaeid;

public class ZUAEIDCardPublicData {
	public String mCardNumber;
	public String mIdNumber;
	public String mIssueDateValue; // Date
	public String mExpiryDateValue; // Date

	public String mResidencyNumber;

	public String mFullName;
	public String mFirstName;
	public String mSecondName;
	public String mThirdName;
	public String mFourthName;
	public String mFamilyName;

	public String mArabicFullName;
	public String mArabicFirstName;
	public String mArabicSecondName;
	public String mArabicThirdName;
	public String mArabicFourthName;
	public String mArabicFamilyName;

	public String mSex;
	public String mDobValue;

	public String mNationality;
	public String mArabicNationality;

	public String mMaritalStatus;

	public String mPhotoBlob;

	public String mPhotoBlobId = null;
}
