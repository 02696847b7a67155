/*
 * Single shared holder for the zql property group: compiled models, sequences to allocate and the
 * database encryption key; the private constructor prevents other instances.
 */
package gallenex.zdek.zql;

import gallenex.zdek.ZProperties;

public class ZqlProperties extends ZProperties {
  public static ZqlProperties smProperties = new ZqlProperties();

  public StringListProperty mCompiledModels = new StringListProperty("compiled_models");
  public IntProperty mSequencesToAllocate = new IntProperty("sequences_to_allocate");
  public StringProperty mEncryptionKey = new StringProperty("db_encryption_key");

  private ZqlProperties() {
    super("zql");
  }
}
