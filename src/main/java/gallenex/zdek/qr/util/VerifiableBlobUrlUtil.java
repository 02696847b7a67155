package gallenex.zdek.qr.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.FileSystems;
import java.security.Key;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VerifiableBlobUrlUtil {

    public enum VerifiableBLobStatus {
        VALID(0),
        CANCELED(1),
        REPLACED(2),
				TORENEW(3);
        private int count;

        private VerifiableBLobStatus(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public static VerifiableBLobStatus findByOrdinal(int count) {
            return VerifiableBLobStatus.values()[count];
        }
    }

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES";
    public static final int[] VERSIONS = {1};
    public static final int CurrentVersion = 1;
    private static final String KEY = "CHANGE-ME-16BYTE";

    public static long CheckSum(byte[] data){
        Checksum checksum = new CRC32();
        checksum.update(data, 0 , data.length);
        return checksum.getValue();
    }

    /// <summary>
    /// given a guid this function returns a partial link
    /// the returner link when appended to the base url will create 
    /// the full link of the associated verifiable blob 
    /// </summary>
    /// <param name="myguid">the guid of the verifiable blob</param>
    /// <param name="secretkey">the secret key, the default one is used if null or empty</param>
    /// <param name="version">the version to use to generate the link</param>
    /// <returns>the partial url of the verifiable blob, null if an error is occurred</returns>
    public static String getUrlPartFromVerifiedBlobGuid(String myguid, String secretkey, int version) {
        String partialurl = null;
        if(version <= 0) version = CurrentVersion; // current version

        try{
            switch (version){
                case 1:
                    // we use the version 1 of the encryption
                    byte[] keykey = (secretkey == null || secretkey.isEmpty())?KEY.getBytes():secretkey.getBytes();
                    Key key = new SecretKeySpec(keykey, ALGORITHM);
                    Cipher c = Cipher.getInstance(TRANSFORMATION);
                    c.init(Cipher.ENCRYPT_MODE, key);
                    long checksum = CheckSum(myguid.getBytes());
                    String pl = String.format("%s_%d",myguid, checksum);
                    byte[] encval = c.doFinal(pl.getBytes());
                    partialurl = Base64.getUrlEncoder().withoutPadding().encodeToString(encval); // URL-safe, as in Encryptor
                    // the last two digits gives the version
                    partialurl += String.format("%02d", version);
                    break;
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return partialurl;

    }

    /// <summary>
    /// given the partial url of verifiable blob returns the guid of it
    /// </summary>
    /// <param name="myurl">the partial url of the verifiable blob</param>
    /// <param name="secretkey">the secret key, the default one is used if null or empty</param>
    /// <returns>the guid of the verifiable blob, null if an error is occurred</returns>
    public static String getVerifiedBlobGuidFromUrlPart(String myurl, String secretkey) {
        String guidval = null;
        try {
            int version = Integer.parseInt(myurl.substring(myurl.length() - 2));
            switch (version){
                case 1: // in this case we have version 1
                    byte[] keykey = (secretkey == null || secretkey.isEmpty())?KEY.getBytes():secretkey.getBytes();
                    Key key = new SecretKeySpec(keykey, ALGORITHM);
                    Cipher c = Cipher.getInstance(TRANSFORMATION);
                    c.init(Cipher.DECRYPT_MODE, key);
                    String partialurl = myurl.substring(0, myurl.length() - 2); // remove the version embeded
                    byte[] decoded = Base64.getUrlDecoder().decode(partialurl);
                    byte[] decvalue = c.doFinal(decoded);
                    // we need to split the valus
                    String[] splitvalues = new String(decvalue).split("_");
                    // we need to validate the value
                    // we take the value before the first _
                    String val = splitvalues[0];
                    long checksumval = CheckSum(val.getBytes());
                    if(checksumval == Long.parseLong(splitvalues[1]))
                        guidval = val;
                    break;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return guidval;
    }

    /// <summary>
    /// gives the path location for the blob
    /// 
    /// </summary>
    /// <param name="pieBlobId">the id of the verifiable blob</param>
    /// <returns>the suffixed part of the verifiable blob path</returns>
    public static String getVerifiableBlobPathSuffix(long pieBlobId)
    {
        String path = String.join(File.separator, 
            Long.toString(pieBlobId % 100), 
            Long.toString(pieBlobId % 10000), 
            Long.toString(pieBlobId % 1000000), 
            Long.toString(pieBlobId));
        return path;
    }

    /// <summary>
    /// Generate a QRCode with the url given at the destination given
    /// </summary>
    /// <param name="url">url to embb in</param>
    /// <param name="width">width of the Qr code</param>
    /// <param name="height">height of the Qr code</param>
    /// <param name="fileName">path of the PNG file to write</param>
    /// <returns>True if we generate the code</returns>
    public static boolean GenerateQrWithUrl(String url, int width, int height, String fileName)
    {
        boolean result = false;
        try {
            QRCodeWriter qrc = new QRCodeWriter();
            BitMatrix qr = qrc.encode(url, BarcodeFormat.QR_CODE, width, height);
            MatrixToImageWriter.writeToPath(qr,
                    "PNG", FileSystems.getDefault().getPath(fileName));
            result = true;
        } catch (Exception e) {

        }
        return result;
    }

}
