/*
 * Adapts a toolkit CardReader to ZUAEIDReader. readBasicCardInfo refreshes mCardInfo with serial
 * numbers, while read fills mCardInfo and mPublicData and then disconnects, so connect must be
 * called again before the next read. Public data is requested with a fresh random request ID and
 * copied into a ZUAEIDCardPublicData, and the comma-separated names are split into first, middle
 * and family parts. Toolkit failures are printed instead of thrown, which leaves null or partly
 * filled results; clearData drops the cached results.
 */
package gallenex.devices.uaeid;

import ae.emiratesid.idcard.toolkit.CardReader;
import ae.emiratesid.idcard.toolkit.ToolkitException;
import ae.emiratesid.idcard.toolkit.datamodel.CardPublicData;

import java.security.SecureRandom;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Emirates ID Authentication Client
 */
public class ZUAEIDReaderImpl implements ZUAEIDReader {

	private CardReader mReader = null;

	private ZUAEIdCardInfo mCardInfo;

	private ZUAEIDCardPublicData mPublicData;

	public ZUAEIDReaderImpl(CardReader reader) {
		mReader = reader;
	}

	public boolean isConnected() {
		return mReader.isConnected();
	}

	/**
	 * A failure is only printed; callers such as the manager's poll check isConnected afterwards
	 * to tell whether a card is present.
	 */
	public void connect() {
		try {
			mReader.connect();
		} catch (ToolkitException e) {
			System.err.println("Cannot connect: not connected (no card)");
		}
	}

	public void readBasicCardInfo() {
		mCardInfo = getCardBasicInfo(mReader);
	}

	public void read(boolean loadPublicData, boolean loadPrivateData, boolean loadCardphoto) {

		// Without a connection the previously cached results are left as they are.
		if (!mReader.isConnected()) {
			System.err.println("Cannot read: not connected (no card)");
			return;
		}

		mCardInfo = new ZUAEIdCardInfo();
		// May be null when the reader is not connected.
		mCardInfo = getCardBasicInfo(mReader);

		// When public data is not requested, mPublicData becomes null, which also discards any
		// earlier result.
		mPublicData = loadPublicData ? loadPublicData(mReader, loadCardphoto) : null;

		try {
			// Disconnects after every read, even when reading public data failed, so each poll
			// reconnects first.
			mReader.disconnect();
		} catch (ToolkitException e) {
			System.out.println("Error disconnecting card reader!");
			e.printStackTrace();
		}
	}

	public void clearData() {
		mCardInfo = null;
		mPublicData = null;
	}

	public String getReaderName() {
		return mReader.getReaderName();
	}

	public ZUAEIdCardInfo getCardInfo() {
		return mCardInfo;
	}

	public ZUAEIDCardPublicData getPublicData() {
		return mPublicData;
	}

	/**
	 * Returns null when there is no reader or no connection. On a ToolkitException it returns the
	 * object with the fields set so far; if the first call fails, mCardSerialNumber stays null,
	 * which the manager treats as no card.
	 */
	private ZUAEIdCardInfo getCardBasicInfo(CardReader mReader) {
		if (mReader == null || !mReader.isConnected())
			return null;

		byte[] HexStrtoB = null;

		ZUAEIdCardInfo basicCardInfo = new ZUAEIdCardInfo();
		try {

			basicCardInfo.mCardSerialNumber = mReader.getCardSerialNumber();
			// mChipSerialNumber is filled from getReaderSerialNumber, mIssuerSerialNumber repeats
			// getCardSerialNumber, and the other fields are set to empty strings.
			basicCardInfo.mChipSerialNumber = mReader.getReaderSerialNumber();
			basicCardInfo.mCPLC0101 = "";
			basicCardInfo.mCPLC9F7F = "";
			basicCardInfo.mIssuerSerialNumber = mReader.getCardSerialNumber();
			basicCardInfo.mIssuerReferenceNumber = "";
			basicCardInfo.mCardVersion = "";
			basicCardInfo.mMaxFailedMatch = "";

		} catch (ToolkitException e) {
			System.err.println("Cannot read: not connected (no card)");
		}

		return basicCardInfo;
	}

	/**
	 * Draws 40 fresh random bytes per call from a new SecureRandom; Base64 turns them into 56
	 * characters, ending in "==" because 40 is one more than a multiple of 3.
	 */
	public static String generateRequestID() {

		byte[] bytes = new byte[40]; // 320-bit value
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		String requestID = DatatypeConverter.printBase64Binary(bytes);
		return requestID;
	}

	// Reading Public Data
	protected ZUAEIDCardPublicData loadPublicData(CardReader mReader, boolean loadCardPhoto) {

		System.out.println("loadPublicData");
		// Returns null without a connection. After a failed toolkit read it also returns null,
		// because zPublicData is created only once the read succeeds.
		if (mReader == null || !mReader.isConnected()) {
			return null;
		}

		CardPublicData publicData = null;
		ZUAEIDCardPublicData zPublicData = null;

		try {
			long start = new Date().getTime();
			publicData = mReader.readPublicData(generateRequestID(), true, true, true, true, false);

			long diff = new Date().getTime() - start;
			System.out.println("Reading Public Data In " + (diff / 1000.0) + " seconds");
			zPublicData = new ZUAEIDCardPublicData();
			// Fills zPublicData in place; if copying throws partway, the caller still receives the
			// partly filled object.
			getPublicData(publicData, zPublicData, loadCardPhoto);

		} catch (ToolkitException e) {
			System.err.println("Error occured when reading public data : " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Error occured when reading public data");
			e.printStackTrace();
		}

		return zPublicData;
	}

	/**
	 * Copies selected fields into zPublicData and returns that same object; fields not assigned
	 * here, such as mResidencyNumber, keep their initial values.
	 */
	private ZUAEIDCardPublicData getPublicData(CardPublicData publicData, ZUAEIDCardPublicData zPublicData, boolean loadCardPhoto) {

		zPublicData.mSex = PublicDataUtils.getSex(publicData.getNonModifiablePublicData().getGender());
		publicData.getModifiablePublicData().getOccupationEnglish();
		zPublicData.mMaritalStatus = PublicDataUtils.getMaritalStatus(publicData.getModifiablePublicData().getMaritalStatusCode());
		PublicDataUtils.getSponsorType(publicData.getModifiablePublicData().getSponsorTypeCode());
		PublicDataUtils.getResidencyType(publicData.getModifiablePublicData().getResidencyTypeCode());

		zPublicData.mDobValue = publicData.getNonModifiablePublicData().getDateOfBirth();
		zPublicData.mIssueDateValue = publicData.getNonModifiablePublicData().getIssueDate();
		zPublicData.mExpiryDateValue = publicData.getNonModifiablePublicData().getExpiryDate();
		publicData.getModifiablePublicData().getResidencyExpiryDate();

		String name = publicData.getNonModifiablePublicData().getFullNameEnglish();
		// mFullName has its commas removed, while setNames still receives the original
		// comma-separated text that it needs for splitting.
		zPublicData.mFullName = PublicDataUtils.removeCommas(name);
		setNames(zPublicData, name, false);
		zPublicData.mIdNumber = PublicDataUtils.removeCommas(publicData.getiDNumber());
		zPublicData.mCardNumber = PublicDataUtils.removeCommas(publicData.getCardNumber());

		publicData.getNonModifiablePublicData().getIDType();

		String nameArabic = publicData.getNonModifiablePublicData().getFullNameArabic();
		zPublicData.mArabicFullName = PublicDataUtils.removeCommas(nameArabic);
		setNames(zPublicData, nameArabic, true);

		publicData.getNonModifiablePublicData().getTitleEnglish();
		publicData.getNonModifiablePublicData().getTitleArabic();

		// mNationality holds the nationality code, while mArabicNationality holds the Arabic text.
		zPublicData.mNationality = publicData.getNonModifiablePublicData().getNationalityCode();
		zPublicData.mArabicNationality = publicData.getNonModifiablePublicData().getNationalityArabic();

		PublicDataUtils.removeCommas(publicData.getModifiablePublicData().getMotherFullNameEnglish());
		String mom = PublicDataUtils.removeCommas(publicData.getModifiablePublicData().getMotherFullNameEnglish());

		publicData.getModifiablePublicData().getFamilyID();
		publicData.getModifiablePublicData().getHusbandIDN();

		publicData.getModifiablePublicData().getSponsorUnifiedNumber();
		publicData.getModifiablePublicData().getSponsorName();

		publicData.getModifiablePublicData().getResidencyNumber();

		// The photo is copied only on request; otherwise mPhotoBlob stays null.
		if (loadCardPhoto)
			zPublicData.mPhotoBlob = publicData.getCardHolderPhoto();

		return zPublicData;
	}

	/**
	 * Returns the same text as getReaderName.
	 */
	public String toString() {
		return mReader.getReaderName();
	}

	private void setNames(ZUAEIDCardPublicData zPublicData, String name, boolean isArabicText) {
		// The -1 limit keeps trailing empty parts, so a trailing comma still counts. "JOHN,SMITH,"
		// gives ["JOHN","SMITH",""]; the family name then steps back to "SMITH", the first name is
		// "JOHN" and all middle names are "". A single part such as "ALI" becomes both first and
		// family name.
		String[] names = name.split(",", -1);

		// HACK: First and Family name may be separated by a "," which gets
		// removed here.

		// Get last name
		int last = names.length - 1;
		String familyName = names[last];
		// Steps back past empty trailing parts but never below index 0.
		while ((familyName == null || familyName.isEmpty()) && last > 0) {
			familyName = names[--last];
		}

		// Get first name
		int i = 0;
		String firstName = names[i];
		// Skips empty leading parts to find the first non-empty one.
		while ((firstName == null || firstName.isEmpty()) && i < names.length - 1) {
			firstName = names[++i];
		}

		// Get middle Names
		i++;

		if (isArabicText) {

			zPublicData.mArabicFirstName = firstName;
			// Middle names are taken only from positions strictly between the first and family
			// parts, at most three of them. In "A,B,C,D,E,F" that gives B, C and D, and E is
			// dropped. An empty inner part keeps its slot: "JOHN,,PAUL,SMITH" gives a second name
			// of "" and a third name of "PAUL".
			zPublicData.mArabicSecondName = (i < last) ? names[i++] : "";
			zPublicData.mArabicThirdName = (i < last) ? names[i++] : "";
			zPublicData.mArabicFourthName = (i < last) ? names[i++] : "";
			zPublicData.mArabicFamilyName = familyName;

		} else {

			zPublicData.mFirstName = firstName;
			zPublicData.mSecondName = (i < last) ? names[i++] : "";
			zPublicData.mThirdName = (i < last) ? names[i++] : "";
			zPublicData.mFourthName = (i < last) ? names[i++] : "";
			zPublicData.mFamilyName = familyName;
		}

	}
}
