package gallenex.zdek.dbag;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.dbag.MetaEntityDefinition.Node;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;

/**
 * An attribute path is written MODEL.TABLE:component:component...:column
 * (each component is a C-symbol). A component is either a foreign key column
 * or a back link written table.column.
 *
 * <p>
 * Examples:
 * </p>
 * <ul>
 * <li>"DEKAPP.A:B:C" designates the column 'C' of the table reached from 'A'
 * by the foreign key 'B'</li>
 * </ul>
 *
 *
 */
public class MetaAttributeDefinition {

	/**
	 * Root of the path. Each node has at most one sub node. The last node's mColumn holds the
	 * designated column, not a linking column.
	 */
	MetaEntityDefinition.Node mPathFromRoot;

	/**
	 * At least one ':' component is required, so "DEKAPP.A" alone is rejected. Parsing ends only
	 * when the stream ends right after a symbol.
	 */
	public static MetaAttributeDefinition parse(String definition) throws Exception {

		try (final Reader reader = new Reader(new StringInputCharStream(definition))) {
			final Lexer lexer = new Lexer(reader);

			/* We must have a valid model.table */
			final String modelName = lexer.tryGetCSymbol();
			if (modelName == null) {
				throw new SyntaxException(reader, "Expected table name for attribute definition"); //$NON-NLS-1$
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

			parseChain(node, lexer);

			final MetaAttributeDefinition ret = new MetaAttributeDefinition();
			ret.mPathFromRoot = node;
			return ret;
		}
	}

	/**
	 * Each pass reads ":symbol". A symbol at end of stream is the final column. Any other symbol
	 * adds a sub node, and the next component is resolved against that sub node's table.
	 */
	private static void parseChain(Node node, Lexer lexer) throws Exception {
		try (final FunctionContext context = new FunctionContext(FunctionContext.Layer.DATA, FunctionContext.TimeScale.MICROSECOND)) {
			while (true) {
				if (lexer.getCurrentChar() != ':') {
					throw new SyntaxException(lexer.getReader(),
							"':' was expected between components of attribute path"); //$NON-NLS-1$
				}
				lexer.consumeCurrentChar();
				final String name = lexer.tryGetCSymbol();
				if (name == null) {
					throw new SyntaxException(lexer.getReader(), "A symbol is expected after ':'"); //$NON-NLS-1$
				}

				final int chr = lexer.getCurrentChar();

				/*
				 * curr char is either END OF STREAM (the symbol is the final
				 * column), a '.' (back link) or anything else (foreign key
				 * column)
				 */
				if (chr == (-1)) {
					// EOS
					final Column column = node.getTable().tryGetColumn(name);
					if (column == null) {
						throw new SyntaxException(lexer.getReader(), String.format(Messages.getString("MetaEntityDefinition.8"), //$NON-NLS-1$
								name, node.getTable().getName()));
					}
					// The final column is stored on the last node itself. This is why that node's
					// mColumn designates the attribute rather than a link.
					node.mColumn = column;
					//End of stream, yea
					return;
				}
				final Column column;
				final boolean isBackLink;
				if (chr == '.') {
					//This is a back link
					isBackLink = true;
					// The '.' must be consumed first, because getBackLink reads the column name
					// that follows it. Here name is the table holding the column.
					lexer.consumeCurrentChar();
					column = MetaEntityDefinition.getBackLink(node.getTable(), name, lexer);
				} else {
					isBackLink = false;
					column = node.getTable().tryGetColumn(name);
					if (column == null) {
						throw new SyntaxException(lexer.getReader(), String.format(Messages.getString("MetaEntityDefinition.8"), //$NON-NLS-1$
								name, node.getTable().getName()));
					}
				}
				node = node.addSubNode(column, isBackLink);
			}
		}
	}
}
