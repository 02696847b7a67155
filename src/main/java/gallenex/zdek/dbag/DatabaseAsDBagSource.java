/*
 * Fills a DBag from a database connection on demand. getEntity loads one entity by primary key
 * when the bag lacks it or holds only a ghost of it, then reads the bag again. getBackLinkEntities
 * loads, through a join, the rows of the back-link column's table that point to an entity already
 * in the bag.
 */
package gallenex.zdek.dbag;

import static gallenex.zdek.zql.Sql.eq;
import static gallenex.zdek.zql.Sql.Join.inner;

import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql.Query;
import gallenex.zdek.zql.Sql.Selector;

/**
 * Source implementation where data is loaded from database using the 'logically deleted' rules
 */
public class DatabaseAsDBagSource implements DBag.Source {
    private DatabaseConnection mDatabaseConnection;

    public DatabaseAsDBagSource(DatabaseConnection dbc) {
        mDatabaseConnection = dbc;
    }

    @Override
    public Entity getEntity(Table table, long id, DBag dbag) throws Exception {
        // Returns null when the bag still has no entity with that id after the load.
        Entity e = dbag.tryGetEntity(table, id);
        if (e == null || e.isGhost()) {
            Query query = new Query(new Selector(table), eq(table.getPKColumn(), id));
            dbag.load(mDatabaseConnection, query);
            e = dbag.tryGetEntity(table, id);
        }

        return e;
    }

    @Override
    public void getBackLinkEntities(long id, Column backLinkColumn, DBag dbag) throws Exception {
        // The target entity must already be in the bag, since it is used without a null check.
        Entity e = dbag.tryGetEntity(backLinkColumn.getLinkTargetTable(), id);

        Column pkColumn = e.getTable().getPKColumn();
        Selector localSelector = null;

        Table sourceTable = backLinkColumn.getTable();
        boolean w_delete = sourceTable.hasLogicalDeletion();
        // When the table links to itself, the joined selector gets the alias PARENT so that the
        // two sides of the self-join can be told apart.
        if (e.getTable() == backLinkColumn.getTable())
            localSelector = new Selector(sourceTable, w_delete, "PARENT");
        else
            localSelector = new Selector(sourceTable, w_delete);

        // Selects the target's key filtered to this id and inner-joins through the back-link
        // column to the source selector, which carries the logical-deletion flag.
        Query q = new Query(
            new Selector(false, new Column[]{pkColumn}),
            eq(pkColumn, e.getId()),
            inner(backLinkColumn, localSelector));


        dbag.load(mDatabaseConnection, q);
    }
}
