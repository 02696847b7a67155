package gallenex.zdek.dbag;

import java.io.IOException;
import java.util.Vector;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.parser.AbstractReader;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;

/**
 * <p>
 * A meta-entity is a relational representation of a tree of entities.
 * </p>
 * 
 * <p>
 * Its syntax is MODEL.TABLE [AS alias] [[sub_node, [sub_node,...]]]
 * </p>
 * 
 * <p>
 * Each sub node is written column [AS alias] [[sub_node,...]] where the
 * column is a foreign key of the parent table. If the sub node is reached
 * through a back link, it is written table.column instead of column.
 * </p>
 * 
 * <p>
 * Examples:
 * </p>
 * <ul>
 * <li>MODEL.HORDE[user_fk] links HORDE to the table targeted by user_fk.</li>
 * </ul>
 * 
 * <p>
 * The parser can read either a String (with the parse method) or a stream
 * maintained by a parser (with the same name). This latter is useful for less
 * strict parsing where multiple meta-entities can be defined in a single line.
 * </p>
 * 
 *
 */
public class MetaEntityDefinition {

	/**
	 * The root node carries only its table. Its linking column stays null and it is not marked as
	 * a back link.
	 */
	Node mRootNode;

	public MetaEntityDefinition(Table rootTable) {
		mRootNode = new Node();
		mRootNode.mTable = rootTable;
	}

	public MetaEntityDefinition(Node rootNode) {
		super();
		this.mRootNode = rootNode;
	}

	public Node getRootNode() {
		return mRootNode;
	}

	public Table getRootTable() {
		return mRootNode.getTable();
	}

	public interface NodeNotification {

		void onNode(Node node);
	}

	public void map(NodeNotification notification) {
		map(notification, mRootNode);
	}

	/**
	 * Pre-order walk: a node is notified before its sub nodes, and sub nodes are visited in
	 * insertion order.
	 */
	void map(NodeNotification notification, Node cRoot) {
		notification.onNode(cRoot);
		for (final Node node : cRoot.getSubNodes()) {
			map(notification, node);
		}
	}

	public static MetaEntityDefinition parse(final String definition) throws Exception {
		try (final Reader reader = new Reader(new StringInputCharStream(definition))) {
			return parse(reader, false);
		}
	}

	/**
	 * When isNested is false, the whole input must be one definition. When true, parsing stops
	 * after the definition and leaves the rest of the stream to the caller.
	 */
	public static MetaEntityDefinition parse(final AbstractReader reader, boolean isNested) throws SyntaxException, IOException {
		final Lexer lexer = new Lexer(reader);

		/* We must have a valid model.table */
		final String modelName = lexer.tryGetCSymbol();
		if (modelName == null) {
			throw new SyntaxException(reader, Messages.getString("MetaEntityDefinition.0")); //$NON-NLS-1$
		}
		if (reader.getCurrentChar() != '.') {
			throw new SyntaxException(reader, "Table name should have the model name as prefix"); //$NON-NLS-1$
		}
		reader.consumeCurrentChar();
		final String tableName = lexer.tryGetCSymbol();
		if (tableName == null) {
			throw new SyntaxException(reader, "Invalid table name"); //$NON-NLS-1$
		}
		final Model model = Model.getModel(modelName);
		if (model == null) {
			throw new SyntaxException(reader, String.format("Model <%s> does not exist", modelName));
		}
		final Table table = model.getTable(tableName);
		if (table == null) {
			throw new SyntaxException(reader, String.format(Messages.getString("MetaEntityDefinition.1"), tableName)); //$NON-NLS-1$
		}
		final Node node = new Node();
		node.mTable = table;

		parseNodeInfo(node, lexer);

		if (!isNested) {
			// -1 is end of stream. Anything left over is rejected for a top level definition.
			if (reader.getCurrentChar() != -1) {
				throw new SyntaxException(reader, Messages.getString("MetaEntityDefinition.2")); //$NON-NLS-1$
			}
		}

		return new MetaEntityDefinition(node);
	}

	/**
	 * Handles "[AS alias] [[sub_node, ...]]" for one node. Each sub node goes through this method
	 * again, so trees of any depth are read.
	 */
	static void parseNodeInfo(Node node, Lexer lexer) throws SyntaxException, IOException {
		// Called recursively: each sub node can have its own alias and sub nodes
		try (final FunctionContext context = new FunctionContext(FunctionContext.Layer.DATA, FunctionContext.TimeScale.MICROSECOND)) {
			final Table table = node.getTable();
			//See if an alias is specified
			{
				final String aliasKeyword = lexer.tryGetCSymbol();
				if (aliasKeyword != null) {
					// "AS" is matched case-insensitively.
					if (aliasKeyword.equalsIgnoreCase("AS")) { //$NON-NLS-1$
						final String alias = lexer.tryGetCSymbol();
						if (alias == null) {
							throw new SyntaxException(lexer.getReader(), Messages.getString("MetaEntityDefinition.4")); //$NON-NLS-1$
						}
						node.mAlias = alias;
					} else {
						throw new SyntaxException(lexer.getReader(), String.format("Unexpected symbol <%s>, AS expected", aliasKeyword)); //$NON-NLS-1$
					}
				}
			}
			// With no '[', the node is a leaf.
			if (lexer.getCurrentChar() == '[') {
				//Ok we have subtrees !
				lexer.consumeCurrentChar();
				// A symbol is required before every ',' or ']', so "[]" and a trailing ',' both
				// throw.
				while (true) {
					final String name = lexer.tryGetCSymbol();
					if (name == null) {
						throw new SyntaxException(lexer.getReader(), Messages.getString("MetaEntityDefinition.5")); //$NON-NLS-1$
					}
					final boolean isBackLink;
					final Column column;
					//Is this a back link ?
					if (lexer.getCurrentChar() == '.') {
						isBackLink = true;
						lexer.consumeCurrentChar();
						column = getBackLink(table, name, lexer);
					} else {
						isBackLink = false;
						column = table.tryGetColumn(name);
						if (column == null) {
							throw new SyntaxException(lexer.getReader(), String.format(Messages.getString("MetaEntityDefinition.8"), //$NON-NLS-1$
									name, table.getName()));
						}
					}
					// The sub node's own alias and subtree are parsed completely before this list
					// looks for its ',' or ']'.
					parseNodeInfo(node.addSubNode(column, isBackLink), lexer);
					final int chr = lexer.getCurrentChar();
					if (chr == ']') {
						lexer.consumeCurrentChar();
						break;
					}
					if (chr != ',') {
						throw new SyntaxException(lexer.getReader(), Messages.getString("MetaEntityDefinition.9")); //$NON-NLS-1$
					}
					lexer.consumeCurrentChar();
				}
			}
		}
	}

	/**
	 * The lexer must be positioned just after the '.'. The name before the dot is compared
	 * case-insensitively with the table owning each back link column of table, and the column name
	 * with that column's name. The first match is returned.
	 */
	static Column getBackLink(Table table, String modelOrTableName,
			Lexer lexer) throws SyntaxException, IOException {
		//Now read the column
		final String columnName = lexer.tryGetCSymbol();
		if (columnName == null) {
			throw new SyntaxException(lexer.getReader(), Messages.getString("MetaEntityDefinition.6")); //$NON-NLS-1$
		}
		//Compute the reversal
		int index = table.getBackLinkColumnCount();
		Column col = null;
		Table t_ = null;
		for (int i = 0; i < index; ++i) {
			final Column col_ = table.getBackLinkColumn(i);
			if (modelOrTableName.equalsIgnoreCase(col_.getTable().getName())
					&& columnName.equalsIgnoreCase(col_.getName())) {
				t_ = col_.getTable();
				col = col_;
				break;
			}
		}
		// t_ stays null only when no back link column matched.
		if (t_ == null) {
			throw new SyntaxException(lexer.getReader(), String.format(Messages.getString("MetaEntityDefinition.7"), //$NON-NLS-1$
					modelOrTableName, columnName, table.getName()));
		}
		return col;
	}

	/**
	 * One node in the meta tree.
	 * 
	 */
	public static class Node {

		Table mTable;
		String mAlias;
		Node mParentNode;
		Column mColumn;
		boolean mIsBackLink;

		/**
		 * A Vector keeps insertion order, which getSubNodes and map rely on.
		 */
		Vector<Node> mSubNodes;

		public Node() {
			mSubNodes = new Vector<Node>();
		}

		/**
		 * A meta entity can link to a table either directly through a foreign
		 * key or with a back link.
		 * 
		 * @return the table of this node
		 */
		public Table getTable() {
			return mTable;
		}

		/**
		 * 
		 * @return the sub nodes in insertion order
		 */
		public Iterable<Node> getSubNodes() {
			return mSubNodes;
		}

		public int getSubNodeCount() {
			return mSubNodes.size();
		}

		/**
		 * 
		 * @return {@code true} if the linking column used is a back link
		 */
		public boolean isLinkedByBackLink() {
			return mIsBackLink;
		}

		/**
		 * Get the column of the parent that links to the current node, or
		 * null if none was set.
		 * 
		 * @return the linking column or null
		 */
		public Column getLinkingColumn() {
			return mColumn;
		}

		/**
		 * 
		 * @return the alias or null
		 */
		public String getAlias() {
			return mAlias;
		}

		public void setAlias(String alias) {
			this.mAlias = alias;
		}

		/**
		 * For a back link, the child's table is the table owning col. For a foreign key, it is the
		 * table col targets. The child keeps col as its linking column and this node as its
		 * parent.
		 */
		public Node addSubNode(Column col, boolean isBackLink) {
			final Node node = new Node();
			if (isBackLink) {
				node.mTable = col.getTable();
			} else {
				node.mTable = col.getLinkTargetTable();
			}
			node.mIsBackLink = isBackLink;
			node.mColumn = col;
			node.mParentNode = this;
			mSubNodes.add(node);
			return node;
		}

		public Node addSubNode(Column col) {
			return addSubNode(col, false);
		}
	}
}
