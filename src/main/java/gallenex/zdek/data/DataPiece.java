/*
 * Wraps one value with a Type tag that says how to read it. Each typed constructor sets the tag
 * together with a value of the matching class, and each getValue accessor asserts the tag before
 * casting. With assertions disabled, a wrong accessor fails at the cast with ClassCastException
 * instead of at the assert. The comments on the Type constants give the Java class each tag pairs
 * with.
 */
package gallenex.zdek.data;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZMoney;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.zql.Model;

/**
 * Data piece may be either entities, lists of entities
 * or simple built-in values.
 * It has no link to the model, thus it assumes that the
 * caller knows what it will retrieve.
 */
public class DataPiece {
  private Type mType;
  private Object mValue;

  /**
   * Nothing checks that the value fits the type here, and a VOID piece is built this way with a
   * null value.
   */
  public DataPiece(Type type, Object value) {
    mType = type;
    mValue = value;
  }

  public DataPiece(boolean b) {
    mType = Type.BOOLEAN;
    mValue = b;
  }

  public DataPiece(long l) {
    mType = Type.LONG;
    mValue = l;
  }

  public DataPiece(double d) {
    mType = Type.DOUBLE;
    mValue = d;
  }

  public DataPiece(ZMoney money) {
    mType = Type.MONEY;
    mValue = money;
  }

  public DataPiece(ZDate date) {
    mType = Type.DATE;
    mValue = date;
  }

  public DataPiece(String string) {
    mType = Type.STRING;
    mValue = string;
  }

  public DataPiece(Entity entity) {
    mType = Type.ENTITY;
    mValue = entity;
  }

  public DataPiece(Model.Table table) {
    mType = Type.TABLE;
    mValue = table;
  }

  /**
   * Stores a new BackLink holding all three arguments, so getValue returns that holder and not the
   * entity itself.
   */
  public DataPiece(Entity entity, Model.Column backLinkColumn, boolean loadIfNeeded) {
    mType = Type.BACK_LINK;
    mValue = new BackLink(entity, backLinkColumn, loadIfNeeded);
  }

  public DataPiece(DBag dBag) {
    mType = Type.DBAG;
    mValue = dBag;
  }

  final public Type getType() {
    return mType;
  }

  /**
   * MONEY and DBAG values have no typed accessor and are read through this method with a cast.
   */
  final public Object getValue() {
    return mValue;
  }

  final public boolean getValueBoolean() {
    assert(mType == Type.BOOLEAN);
    // Unboxes the stored Boolean, so a null value stored through the generic constructor throws
    // NullPointerException here.
    return ((Boolean) mValue);
  }

  final public long getValueLong() {
    assert(mType == Type.LONG);
    return ((Long) mValue);
  }

  final public double getValueDouble() {
    assert(mType == Type.DOUBLE);
    return ((Double) mValue);
  }

  final public ZDate getValueDate() {
    assert(mType == Type.DATE);
    return (ZDate) mValue;
  }

  final public String getValueString() {
    assert(mType == Type.STRING);
    return (String) mValue;
  }

  final public Entity getValueEntity() {
    assert(mType == Type.ENTITY);
    return (Entity) mValue;
  }

  final public Model.Table getValueTable() {
    assert(mType == Type.TABLE);
    return (Model.Table) mValue;
  }

  final public BackLink getValueBackLink() {
    assert(mType == Type.BACK_LINK);
    return (BackLink) mValue;
  }

  public enum Type {
    VOID,     // mValue == null
    BOOLEAN,  // Boolean
    LONG,     // Long
    DOUBLE,   // Double
    MONEY,    // ZMoney
    DATE,     // ZDate
    STRING,   // String
    ENTITY,   // Entity
    TABLE,    // Model.Table
    BACK_LINK,// BackLink
    DBAG,     // DBag
  };

  public static class BackLink {
    public final Entity mEntity;
    public final Model.Column mBackLinkColumn;
    /**
     * Unlike the entity and column, this flag is not final and can be changed after the link is
     * built.
     */
    public boolean mLoadIfNeeded;

    public BackLink(Entity entity, Model.Column backLinkColumn, boolean loadIfNeeded) {
      mEntity = entity;
      mBackLinkColumn = backLinkColumn;
      mLoadIfNeeded = loadIfNeeded;
    }
  }
}
