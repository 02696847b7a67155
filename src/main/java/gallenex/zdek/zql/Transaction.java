/*
 * Begins a transaction on construction and rolls it back on close unless commit() returned, so
 * try-with-resources undoes any block that exits early.
 */
package gallenex.zdek.zql;

public class Transaction implements AutoCloseable {
  private DatabaseConnection mDatabase;
  private boolean mShouldRollback = true;
  private int mTransactionId;

  public Transaction(DatabaseConnection p_database) throws Exception {
    mDatabase = p_database;
    mTransactionId = p_database.beginTrans();
  }

  public void commit() throws Exception {
    mDatabase.commitTrans(mTransactionId);
    // The flag is cleared only after commitTrans returns, so a commit that throws still leads to a
    // rollback in close().
    mShouldRollback = false;
  }

  public void keepAlive() throws Exception {
    mDatabase.keepTransactionAlive(mTransactionId);
  }

  @Override
  public void close() throws Exception {
    if (mShouldRollback) {
      mDatabase.rollbackTrans(mTransactionId);
    }
  }

  public int getTransactionId() {
    return mTransactionId;
  }
}
