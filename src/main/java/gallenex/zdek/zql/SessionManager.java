/*
 * Holds the connection pool, the system password and an Encryptor built once from the given key,
 * to which encrypt and decrypt delegate. The limit on connection trials defaults to 3 and can be
 * changed through its getter and setter.
 */
package gallenex.zdek.zql;

import gallenex.zdek.util.Encryptor;

public final class SessionManager {
  public enum AccountStatus {
    NOT_FOUND,
    ENABLED,
    DISABLED,
    NEED_PASSWORD_CHANGE
  }

  private PhysicalConnectionPool mConnectionPool;
  private String mSystemPassword;
  private Encryptor mEncryptor;
  private String mEncryptionKey;

  private int nMaxConnectionTrials = 3;

  public SessionManager(PhysicalConnectionPool pConnectionPool, String pEncryptionKey, String pSystPassword) throws Exception {
    mConnectionPool = pConnectionPool;
    mEncryptionKey = pEncryptionKey;
    mSystemPassword = pSystPassword;

    mEncryptor = new Encryptor(mEncryptionKey);
  }

  public int getMaxConnectionTrials() {
    return nMaxConnectionTrials;
  }

  public void setMaxConnectionTrials(int nMaxConnectionTrials) {
    this.nMaxConnectionTrials = nMaxConnectionTrials;
  }

  public String encrypt(String p_value) throws Exception {
    return mEncryptor.encryptToString(p_value);
  }

  public String decrypt(String p_value) throws Exception {
    return mEncryptor.decrypt(p_value);
  }
}
