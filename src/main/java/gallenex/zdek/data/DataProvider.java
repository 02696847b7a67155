package gallenex.zdek.data;

import gallenex.zdek.ZException;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.zql.Model;

/**
 * A data provider is in charge of providing information to a parser
 * or whatever uses a DataInterpretor: variables, entities, back links
 * ...
 * Every DataProvider should be constructed by a context which knows what to
 * look for when one of the method is called.
 */
public abstract class DataProvider {
  /**
   * Binds a variable for the interpretor. The variable name, thus
   * how the interpretor will look for it, is described by name.
   * The value of the variable is described by dataPiece.
   * @param name The variable name which has been used in query.
   * @param dataPiece The value of the variable (may be null).
   */
  abstract public void putVariable(String name, DataPiece dataPiece);

  /**
   * Tries to get the value associated to a particular variable name.
   * @param name The full name of the variable to look for.
   * @return The value of the variable if defined, null otherwise.
   * @throws Exception For any failure during the operation.
   */
  abstract public DataPiece tryGetVariableValue(String name) throws Exception;

  /**
   * Gets an entity by its identifier.
   * @param table The table where the entity should reside.
   * @param identifier The identifier of the entity.
   * @param loadIfNeeded Should the entity be loaded automatically if needed ? If this is true
   *        then if the entity is a ghost, it should then be loaded.
   * @return The pointed entity, or null if the entity seems to be empty (depends on data
   * provider's implementation).
   * @throws Exception If an error happened.
   */
  abstract public DataPiece getEntity(Model.Table table, long identifier, boolean loadIfNeeded) throws Exception;

  /**
   * Prepares a backlinked column. An entity can return lines of a table based on a link
   * column from an other table to this table.
   * @param entity The entity pointed by the query (on a row of this table, for instance),
   *        this entity will be used in constructs as "SELECT ... FROM table WHERE column = {entity}"
   * @param column The column describing the link from whatever table to this table.
   * @param loadIfNeeded Should the entity be loaded if needed.
   * @throws Exception If an error occurs.
   */
  abstract public void prepareBackLink(Entity entity, Model.Column column, boolean loadIfNeeded) throws Exception;

  /**
   * Tries to get the value of a variable. If the requested name can't be
   * found, an exception is raised.
   * @param name The name of the variable to look for.
   * @return The value associated to this variable.
   * @throws Exception An exception is raised if the variable can't be found (or if an error
   *        occurred).
   */
  public DataPiece getVariableValue(String name) throws Exception {
    // This is the strict form of tryGetVariableValue: a null result, meaning unbound, becomes an
    // exception. A variable therefore can never yield null here.
    DataPiece d = tryGetVariableValue(name);
    if (d == null) {
      // The message comes from the bundle key and is formatted with the variable name. If the key
      // is missing, Messages returns "!DataProvider.0!" and String.format ignores the extra name
      // argument.
      throw new ZException(String.format(Messages.getString("DataProvider.0"), name));
    }
    // Never null.
    return d;
  }
}
