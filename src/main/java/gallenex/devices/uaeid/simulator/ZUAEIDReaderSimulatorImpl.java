/*
 * Simulates an ID card reader by reading key-value lines from a UTF-8 text file instead of talking
 * to hardware; the file's path comes from the reader properties. Both readBasicCardInfo and read
 * open the file through getBufferedReader and first reset their own result field to null. They
 * then parse lines of the form key: value, skipping blank lines and lines starting with #.
 * readBasicCardInfo fills only the card serial number, while read fills the public data object.
 * The getters return whatever the last call left, and clearData resets both.
 */
package gallenex.devices.uaeid.simulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import gallenex.devices.uaeid.ZUAEIDCardPublicData;
import gallenex.devices.uaeid.ZUAEIDCardReaderProperties;
import gallenex.devices.uaeid.ZUAEIDReader;
import gallenex.devices.uaeid.ZUAEIdCardInfo;

public class ZUAEIDReaderSimulatorImpl implements ZUAEIDReader {
    /**
     * Set by readBasicCardInfo; stays null when the file is missing or has no CardSerialNumber
     * line.
     */
    private ZUAEIdCardInfo mCardInfo;
    /**
     * Set by read; null only when the data file could not be opened, otherwise it holds whatever
     * keys were found before the end of the file or an I/O error.
     */
    private ZUAEIDCardPublicData mPublicData;

    public ZUAEIDReaderSimulatorImpl() {
    }

    @Override
    public boolean isConnected() {
        // No device exists, so the simulator reports itself connected and connect has nothing to
        // do, letting callers read at any time.
        return true;
    }

    @Override
    public void connect() {
        // Do nothing...
    }

    @Override
    public void readBasicCardInfo() {
        // Cleared first so a missing file or a file without the serial line leaves no card info
        // from an earlier call.
        mCardInfo = null;
        BufferedReader br = getBufferedReader();
        if (br == null) {
            return;
        }


        String strLine;
        boolean isFirstLine = true;
        try {
            while ((strLine = br.readLine()) != null) {
                // Strip the UTF-8 BOM from the start of the file
                if (isFirstLine) {
                    // Removes a leading byte order mark so that a key at the very start of the
                    // file still compares equal to its plain name.
                    if (strLine.startsWith("\uFEFF")) {
                        strLine = strLine.substring(1);
                        isFirstLine = false;
                    }
                }
                // Skip empty lines and lines starting with #
                if (strLine.isEmpty() || strLine.startsWith("#")) {
                    continue;
                }

                // Without a limit, a value containing colons is cut at the first one:
                // "CardSerialNumber: 12:34" gives the tokens "CardSerialNumber", " 12" and "34".
                String[] lineTokens = strLine.split(":");
                if (lineTokens.length < 2) {
                    continue;
                }
                String key = lineTokens[0].trim();
                String value = lineTokens[1].trim();
                if (value != null && key.equals(new String("CardSerialNumber".getBytes("UTF-8"), "UTF-8"))) {
                    mCardInfo = new ZUAEIdCardInfo();
                    // The untrimmed token is stored, so the example above keeps the leading space
                    // as " 12"; the loop stops at the first matching line and ignores any later
                    // ones.
                    mCardInfo.mCardSerialNumber = lineTokens[1];
                    break;
                }
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void read(boolean ocr, boolean face, boolean photo) {
        // Only a missing or unopenable file leaves the public data null; once the reader opens, an
        // empty object is created even if no key in the file matches.
        mPublicData = null;
        BufferedReader br = getBufferedReader();
        if (br == null) {
            return;
        }


        mPublicData = new ZUAEIDCardPublicData();
        String strLine;
        boolean isFirstLine = true;
        try {
            while ((strLine = br.readLine()) != null) {
                // Strip the UTF-8 BOM from the start of the file
                if (isFirstLine) {
                    if (strLine.startsWith("\uFEFF")) {
                        strLine = strLine.substring(1);
                        isFirstLine = false;
                    }
                }
                // Skip empty lines and lines starting with #
                if (strLine.isEmpty() || strLine.startsWith("#")) {
                    continue;
                }

                // The limit of 2 keeps every colon after the first in the value, so "PhotoBlob:
                // a:b" yields the key PhotoBlob and the value "a:b".
                String[] lineTokens = strLine.split(":", 2);
                if (lineTokens.length < 2) {
                    continue;
                }
                String key = lineTokens[0].trim();
                String value = lineTokens[1].trim();

                // Keys are matched exactly and case-sensitively after trimming; unknown keys are
                // ignored, and a repeated key overwrites the earlier value.
                switch (key) {
                    case "CardNumber":
                        mPublicData.mCardNumber = value;
                        break;
                    case "IdNumber":
                        mPublicData.mIdNumber = value;
                        break;
                    case "IssueDateValue":
                        mPublicData.mIssueDateValue = value;
                        break;
                    case "ExpiryDateValue":
                        mPublicData.mExpiryDateValue = value;
                        break;
                    case "FullName":
                        mPublicData.mFullName = value;
                        break;
                    case "FirstName":
                        mPublicData.mFirstName = value;
                        break;
                    case "SecondName":
                        mPublicData.mSecondName = value;
                        break;
                    case "ThirdName":
                        mPublicData.mThirdName = value;
                        break;
                    case "FourthName":
                        mPublicData.mFourthName = value;
                        break;
                    case "FamilyName":
                        mPublicData.mFamilyName = value;
                        break;
                    case "ArabicFullName":
                        mPublicData.mArabicFullName = value;
                        break;
                    case "ArabicFirstName":
                        mPublicData.mArabicFirstName = value;
                        break;
                    case "ArabicSecondName":
                        mPublicData.mArabicSecondName = value;
                        break;
                    case "ArabicThirdName":
                        mPublicData.mArabicThirdName = value;
                        break;
                    case "ArabicFourthName":
                        mPublicData.mArabicFourthName = value;
                        break;
                    case "ArabicFamilyName":
                        mPublicData.mArabicFamilyName = value;
                        break;
                    case "Sex":
                        mPublicData.mSex = value;
                        break;
                    case "DateOfBirth":
                        mPublicData.mDobValue = value;
                        break;
                    case "Nationality":
                        mPublicData.mNationality = value;
                        break;
                    case "ArabicNationality":
                        mPublicData.mArabicNationality = value;
                        break;
                    case "MaritalStatus":
                        mPublicData.mMaritalStatus = value;
                        break;
                    case "PhotoBlob":
                        mPublicData.mPhotoBlob = value;
                        break;
                }
            }
        } catch (IOException ex) {
            // An I/O error ends parsing but keeps the fields already filled in mPublicData.
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clearData() {
        // Resets both results so getCardInfo and getPublicData return null until the next read.
        mCardInfo = null;
        mPublicData = null;
    }

    @Override
    public String getReaderName() {
        return "ID Card Reader Simulator";
    }

    // ==========> UAE ID Card Information <==========
    @Override
    public ZUAEIdCardInfo getCardInfo() {
        return mCardInfo;
    }

    @Override
    public ZUAEIDCardPublicData getPublicData() {
        return mPublicData;
    }

    @Override
    public String toString() {
        return getReaderName();
    }

    private BufferedReader getBufferedReader() {
        // The path is looked up on every call, so a changed property takes effect at the next
        // read.
        File file = new File(ZUAEIDCardReaderProperties.smProperties.getSimCardDataFile());
        // A missing path or a directory yields null, which both readers treat as no data.
        if (!file.exists() || file.isDirectory()) {
            return null;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        // Also null when opening fails, because the exceptions are only printed here.
        return br;
    }
}
