package gallenex.zdek.data;

import java.util.HashMap;

import gallenex.zdek.ZException;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

/**
 * This class is a default implementation of a data
 * provider. It accepts any kind of variables, and looks for
 * an entity within a database on getEntity calls. Variables
 * are just associated to whatever provided.
 */
public class GenericDataProvider extends DataProvider {
  private DatabaseConnection mDatabaseConnection;
  /**
   * Putting null removes the name, so the map never holds null. A null from get therefore always
   * means the variable is unbound.
   */
  private HashMap<String, DataPiece> mVariableTbl;
  /**
   * Entities loaded here stay in this bag, so later getEntity calls find them without a query.
   */
  private DBag mDBag;

  /**
   * Creates a provider that loads entities through the given connection.
   * @param conn the database connection to operate with
   */
  public GenericDataProvider(DatabaseConnection conn) {
    mVariableTbl = new HashMap<>();
    mDBag = new DBag();
    mDatabaseConnection = conn;
  }

  @Override
  public void putVariable(String name, DataPiece dataPiece) {
    if (dataPiece == null) {
      mVariableTbl.remove(name);
    } else {
      mVariableTbl.put(name, dataPiece);
    }
  }

  /**
   * Removes a variable from the variable name table. This does exactly the
   * same as calling putVariable(name, null) (it thus does not fail if name
   * was not associated with a value).
   * @param name The name of the variable to remove.
   */
  public void removeVariable(String name) {
    mVariableTbl.remove(name);
  }

  @Override
  public DataPiece tryGetVariableValue(String name) throws Exception {
    return mVariableTbl.get(name);
  }

  @Override
  public DataPiece getEntity(Model.Table table, long identifier, boolean loadIfNeeded) throws Exception {
    DataPiece dataPiece;
    Entity entity = mDBag.tryGetEntity(table, identifier);

    // The database is queried only when '!' was given and the entity is missing or still a ghost.
    // The query selects the row whose primary key equals the identifier.
    if (loadIfNeeded && (entity == null || entity.isGhost())) {
      Sql.Query query = new Sql.Query(new Sql.Selector(table), Sql.eq(table.getPKColumn(), identifier));
      mDBag.load(mDatabaseConnection, query);

      entity = mDBag.tryGetEntity(table, identifier);
    }

    // This implementation never returns null; a missing or ghost entity always raises an
    // exception.
    if (entity == null || entity.isGhost()) {
      throw new ZException(String.format(Messages.getString("GenericDataProvider.0"), table.getNameWithModel(), identifier));
    }

    dataPiece = new DataPiece(entity);
    return dataPiece;
  }

  @Override
  public void prepareBackLink(Entity entity, Model.Column column, boolean loadIfNeeded) throws Exception {
    // Without loadIfNeeded nothing is loaded and the call has no effect.
    if (loadIfNeeded) {
      // We load the selected entity with its links. The request becomes something like this :
      // SELECT table.pk FROM table
      //  INNER JOIN {column.table} ON table.pk = {column.table}.{column}
      // WHERE table.pk = {entity}
      Model.Column pkColumn = entity.getTable().getPKColumn();
      // Only the primary key is selected; the inner join on column brings in the rows that link to
      // this entity.
      Sql.Selector selector = new Sql.Selector(new Model.Column[] {pkColumn});
      Sql.Join join = Sql.Join.inner(column);

      mDBag.load(mDatabaseConnection, new Sql.Query(selector, Sql.eq(pkColumn, entity.getId()), join));
    }
  }
}
