package gallenex.zdek.zql;

/**
 * Tells that a row was inserted ('I'), updated ('U') or deleted ('D'). It is encoded as the
 * operation, the table with its model, ':' and the id, for example "Uzdeksystem.SYS_User:12".
 */
public class SqlNotification
{
	public char mOperation;
	public Model.Table mTable;
	public long mId;

	public SqlNotification(char operation, Model.Table table, long id)
	{
		mOperation = operation;
		mTable = table;
		mId = id;
	}

	public SqlNotification(String encoded) throws Exception
	{
		this(encoded, 0, encoded.length());
	}

	/**
	 * Reads the notification that encoded holds from off up to the index end.
	 */
	public SqlNotification(String encoded, int off, int end) throws Exception
	{
		String text = encoded.substring(off, end);
		int dot = text.indexOf('.');
		int colon = text.lastIndexOf(':');
		Model model = Model.getModel(text.substring(1, dot));
		mOperation = text.charAt(0);
		mTable = (model == null) ? null : model.getTable(text.substring(dot + 1, colon));
		if (mTable == null)
			throw new Exception("Unknown table in notification: " + text);
		mId = Long.parseLong(text.substring(colon + 1));
	}

	public String encode()
	{
		return mOperation + mTable.getNameWithModel() + ':' + mId;
	}
}
