/*
 * Abstract source of query result rows that may span several selects; subclasses supply columns,
 * row fetching and the move to the next select. The two inner iterators sit on top of those calls
 * and share the selector's state: rows come from whichever select is current, and advancing the
 * select iterator changes what the row iterator yields. Checked exceptions from the abstract calls
 * are rethrown as AssertionError, because Iterator methods cannot throw them.
 */
package gallenex.zdek.zql;

import java.util.Iterator;

import gallenex.zdek.ZDek;

public abstract class Selector implements AutoCloseable, Iterable<Object[]> {
  public abstract QueryColumn[] getColumns();
  public abstract Object[] fetchNextRow() throws Exception;

  public abstract boolean isSameAsPreviousValue(int p_iColumn);
  public abstract void close() throws Exception;
  public abstract boolean nextSelect() throws Exception;

  @Override
  public Iterator<Object[]> iterator() {
    return new RowIterator();
  }

  public Iterator<Selector> getAllSelects() {
    return new SelectIterator();
  }

  private class RowIterator implements Iterator<Object[]> {
    private boolean mNextChecked = false;
    private Object[] mCurrentRow;

    @Override
    public boolean hasNext() {
      if (!mNextChecked) {
        // Force fetching next row, which will be saved and used in next().
        try {
          // The fetched row is cached until next() takes it, so repeated hasNext() calls fetch
          // only once.
          mCurrentRow = fetchNextRow();
        } catch (Exception e) {
          throw new AssertionError(e);
        }
        mNextChecked = true;
      }

      // A null row from fetchNextRow marks the end of the rows.
      return mCurrentRow != null;
    }

    @Override
    public Object[] next() {
      ZDek.CHECK(hasNext(), Messages.getString("Selector.0")); //$NON-NLS-1$
      // Clearing the flag makes the following hasNext() fetch a fresh row; next() calls hasNext()
      // itself, so callers may skip hasNext().
      mNextChecked = false;
      return mCurrentRow;
    }
  }

  private class SelectIterator implements Iterator<Selector> {
    private boolean mIsFirstSelect = true;
    private boolean mNextChecked = false;
    private boolean mHasSelect = true;

    @Override
    public boolean hasNext() {
      if (mIsFirstSelect) {
        // The first select is already current, so the first hasNext() reports it without calling
        // nextSelect(); mHasSelect starts true for that reason.
        mIsFirstSelect = false;
        mNextChecked = true;
      } else if (!mNextChecked) {
        // Force moving to the next select, whose result is saved and used in next().
        try {
          mHasSelect = nextSelect();
        } catch (Exception e) {
          throw new AssertionError(e);
        }
        mNextChecked = true;
      }

      return mHasSelect;
    }

    @Override
    public Selector next() {
      ZDek.CHECK(hasNext(), Messages.getString("Selector.1")); //$NON-NLS-1$
      mNextChecked = false;
      return Selector.this;
    }
  }
}
