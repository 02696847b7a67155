/*
 * Holds named conceptual models, each a set of conceptual tables whose columns are paths through
 * the physical model, with a small expression tree used as conditions on those paths. Models are
 * loaded once from the configured model path by initialize(), which the static lookups, the
 * constructor and the table getters call first; each model registers itself by name in a shared
 * table. After tables are added, computeColumnReferences() turns columns' referenced table names
 * into tables. A ConceptualEntity walks a column's path forward from its root entity with map(),
 * and getBackLink() walks paths in reverse to find the entities whose columns reach it.
 */
package gallenex.zdek.dbag;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import gallenex.zdek.Reference;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;
import gallenex.zdek.ZMoney;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.script.ScriptData;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ValueType;

public class ConceptualModel {
    /**
     * Registry of all models keyed by exact name; a later model with the same name replaces the
     * earlier one.
     */
    private static HashMap<String, ConceptualModel> smModelTbl = new HashMap<String, ConceptualModel>();
    public static ConceptualModelProperties smProperties = new ConceptualModelProperties();
    static boolean isInitialized = false;

    static synchronized void initialize() throws Exception {
        if (isInitialized) {
            return;
        }

        // The flag is set before loading, so a call to initialize() made while a model file is
        // being loaded returns at once, and a failed load is not tried again on later calls.
        isInitialized = true;

        try {
            String[] models_path_elem 	= smProperties.mModelPath.get();
            String[] models 			= smProperties.mModels.get();
            // Each model file is looked for in the path directories in order and only the first
            // existing copy is loaded; for a path of {a, b} and model m, a/m is tried, then b/m,
            // and if neither exists initialization fails with a ZException.
            for (int i = 0; i < models.length; i++) {
                boolean found = false;
                for (int j = 0; j < models_path_elem.length && !found; j++) {
                    String filepath = models_path_elem[j] + File.separator + models[i];
                    if (new File(filepath).exists()) {
                        found = true;
                        new ConceptualModelLoader().loadModelFromFile(filepath);
                    }
                }

                if (!found) {
                    throw new ZException(String.format(Messages.getString("ConceptualModel.0"), models[i])); //$NON-NLS-1$
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private String mName;
    private String mVersion;
    private HashMap<String, ConceptualTable> mTableTbl = new HashMap<String, ConceptualTable>();

    public String getName() {
        return mName;
    }

    public String getVersion() {
        return mVersion;
    }

    public void addTable(ConceptualTable definition) {
        definition.mModel = this;
        // Table names are stored upper-cased, so getTable finds them in any letter case; adding a
        // second table with the same name replaces the first.
        mTableTbl.put(definition.mName.toUpperCase(), definition);
    }

    public ConceptualModel(String name, String version) throws Exception {
        initialize();

        mName 		= name;
        mVersion 	= version;

        smModelTbl.put(mName, this);
    }

    public static ConceptualModel getModel(String name) throws Exception {
        initialize();
        return smModelTbl.get(name);
    }

    public static Collection<ConceptualModel> getAllModels() throws Exception {
        initialize();
        return smModelTbl.values();
    }

    public ConceptualTable getTable(String name) throws Exception {
        initialize();
        return mTableTbl.get(name.toUpperCase());
    }

    public Collection<ConceptualTable> getAllTables() throws Exception {
        initialize();
        return mTableTbl.values();
    }

    /**
     * Must run after every table a column refers to has been added to its referenced model; an
     * unknown name raises a SyntaxException, leaving columns checked before it already resolved.
     */
    public void computeColumnReferences() throws Exception {
        for (ConceptualTable table: mTableTbl.values()) {
            for (ConceptualColumn column: table.mColumnTbl.values()) {
                if (column.mReferencedTableName != null) {
                    column.mReferencedTable = column.mReferencedModel.getTable(column.mReferencedTableName);
                    if (column.mReferencedTable == null) {
                        throw new SyntaxException(String.format("<%s> is not a known conceptual table", column.mReferencedTableName));
                    }

                    // Clearing the name marks the column as resolved, so a repeated call skips it
                    // instead of looking it up again.
                    column.mReferencedTableName	= null;
                    column.mReferencedModel		= null;
                }
            }
        }
    }

    /**
     * One step of a conceptual column's path: ATTRIBUTE names a physical column, LINK follows a
     * link forward, BACK_LINK takes the first entity linking back that meets mCondition, and
     * BACK_LINK_FIRST takes the first entity linking back with no condition.
     */
    static class PathElement {
        enum Type { ATTRIBUTE, LINK, BACK_LINK, BACK_LINK_FIRST };
        Type mType;
        Model.Column mColumn;
        ExpressionNode mCondition;
    }

    /**
     * The six comparison nodes differ only in how they read the sign of applyCompare; for BOOL
     * columns that result is only 0 or 1, so Lt is never true, Le means equal and Gt means the
     * values differ.
     */
    static class ExpressionGe extends ExpressionImmediate {
        public ExpressionGe(Model.Column column, ScriptData data) {
            super(Operator.GE, column, data);
        }

        @Override
        boolean applyOn(Entity entity) {
            return applyCompare(entity) >= 0;
        }
    }

    static class ExpressionLe extends ExpressionImmediate {
        public ExpressionLe(Model.Column column, ScriptData data) {
            super(Operator.LE, column, data);
        }

        @Override
        boolean applyOn(Entity entity) {
            return applyCompare(entity) <= 0;
        }
    }

    static class ExpressionGt extends ExpressionImmediate {
        public ExpressionGt(Model.Column column, ScriptData data) {
            super(Operator.GT, column, data);
        }

        @Override
        boolean applyOn(Entity entity) {
            return applyCompare(entity) > 0;
        }
    }

    static class ExpressionLt extends ExpressionImmediate {
        public ExpressionLt(Model.Column column, ScriptData data) {
            super(Operator.LT, column, data);
        }

        @Override
        boolean applyOn(Entity entity) {
            return applyCompare(entity) < 0;
        }
    }

    static class ExpressionNe extends ExpressionImmediate {
        public ExpressionNe(Model.Column column, ScriptData data) {
            super(Operator.NE, column, data);
        }

        @Override
        boolean applyOn(Entity entity) {
            return applyCompare(entity) != 0;
        }
    }

    static class ExpressionEq extends ExpressionImmediate {
        public ExpressionEq(Model.Column column, ScriptData data) {
            super(Operator.EQ, column, data);
        }

        @Override
        boolean applyOn(Entity entity) {
            return applyCompare(entity) == 0;
        }
    }

    static class ExpressionNot extends ExpressionNode {
        private ExpressionNode mOperand;

        public ExpressionNot(ExpressionNode operand) {
            super(Operator.NOT);
            mOperand = operand;
        }

        @Override
        boolean applyOn(Entity entity) {
            return !mOperand.applyOn(entity);
        }
    }

    static class ExpressionOr extends ExpressionLogical {
        public ExpressionOr(ExpressionNode leftOperand, ExpressionNode rightOperand) {
            super(Operator.OR, leftOperand, rightOperand);
        }

        @Override
        boolean applyOn(Entity entity) {
            // The right operand is evaluated only when the left is false; ExpressionAnd likewise
            // evaluates it only when the left is true.
            return mLeftOperand.applyOn(entity) || mRightOperand.applyOn(entity);
        }
    }

    static class ExpressionAnd extends ExpressionLogical {
        public ExpressionAnd(ExpressionNode leftOperand, ExpressionNode rightOperand) {
            super(Operator.AND, leftOperand, rightOperand);
        }

        @Override
        boolean applyOn(Entity entity) {
            return mLeftOperand.applyOn(entity) && mRightOperand.applyOn(entity);
        }
    }

    static abstract class ExpressionLogical extends ExpressionNode {
        ExpressionNode mLeftOperand;
        ExpressionNode mRightOperand;
        public ExpressionLogical(Operator operator, ExpressionNode leftOperand, ExpressionNode rightOperand) {
            super(operator);
            mLeftOperand = leftOperand;
            mRightOperand = rightOperand;
        }
    }

    /**
     * Compares one attribute of an entity with a constant taken from script data.
     */
    static abstract class ExpressionImmediate extends ExpressionNode {
        Model.Column mColumn;
        ScriptData mValue;

        public ExpressionImmediate(Operator operator, Model.Column column, ScriptData value) {
            super(operator);
            mColumn 		= column;
            mValue 			= value;
        }

        protected int applyCompare(Entity entity) {
            // Expects the attribute to be set to a value of the column's own type, as each case
            // below casts it directly.
            Object value 	= entity.getAttributeValue(mColumn.getIndex());
            switch (mColumn.getValueType()) {
            case BOOL : {
                // Booleans have no order here: equal gives 0 and unequal gives 1, never a negative
                // result.
                return ((Boolean)value).booleanValue() == mValue.getValueBoolean() ? 0 : 1;
            }

            case LONG : {
                long lhs 	= (Long)value;
                long rhs 	= mValue.getValueLong();
                return Long.compare(lhs, rhs);
            }

            case FLOAT : {
                double lhs = (Double)value;
                double rhs = mValue.getValueDouble();
                // Sign of the difference: 1.5 against 2.0 gives -0.5 and so -1; if either side is
                // NaN the difference is NaN, which is neither below nor equal to zero, so the
                // result is 1.
                double result = lhs - rhs;
                return (result < 0) ? -1 : result == 0 ? 0 : 1;
            }

            case MONEY : {
                ZMoney lhs = (ZMoney)value;
                ZMoney rhs = mValue.getValueMoney();
                // Money values are ordered by the long form returned by toLong().
                return Long.compare(lhs.toLong(), rhs.toLong());
            }

            case STRING :
            case WSTRING : {
                String lhs = (String)value;
                String rhs = mValue.getValueString();
                return lhs.compareTo(rhs);
            }

            case DATE_TIME :
            case DATE : {
                ZDate lhs = (ZDate)value;
                ZDate rhs = mValue.getValueDate();
                return lhs.compareTo(rhs);
            }

            default:
                // Other value types, such as LINK, cannot be compared against a constant and end
                // in an AssertionError.
                throw new AssertionError();
            }
        }
    }

    static abstract class ExpressionNode {
        Operator mOperator;

        ExpressionNode(Operator operator) {
            mOperator = operator;
        }

        abstract boolean applyOn(Entity entity);
    }

    private static enum Operator {
        EQ, LT, GT, LE, GE, NE, AND, OR, NOT
    }

    /**
     * A view of one physical root entity as a row of a conceptual table; column values are reached
     * by walking each column's path from the root.
     */
    public static class ConceptualEntity {
        private ConceptualTable mDefinition;
        private Entity mRootEntity;

        public ConceptualEntity(ConceptualTable def, Entity rootEntity) {
            mDefinition 	= def;
            mRootEntity 	= rootEntity;
        }

        public ConceptualTable getTable() {
            return mDefinition;
        }

        public Entity getRootEntity() {
            return mRootEntity;
        }

        /**
         * Callback for map(): onLink or onBackLink is reported before a step is taken and onEntity
         * after it, starting with the root.
         */
        public interface Navigator {
            public void onEntity(Entity entity) throws Exception;
            public void onLink(Entity from, Model.Column throughLink) throws Exception;
            public void onBackLink(Entity from, Model.Column throughBacklink) throws Exception;
        }

        /**
         * onEntity is called after every step, even ATTRIBUTE steps that leave the entity
         * unchanged, and the walk stops right after reporting null when a link is unset or no
         * back-linked entity qualifies. For a path LINK a, ATTRIBUTE b the calls are
         * onEntity(root), onLink(root, a), onEntity(target), onEntity(target).
         */
        public void map(ConceptualColumn column, Navigator navigator) throws Exception {
            Entity entity = mRootEntity;
            navigator.onEntity(entity);
            for (PathElement elem: column.mPath) {
                switch (elem.mType) {
                case LINK : {
                    navigator.onLink(entity, elem.mColumn);
                    entity = entity.derefLink(elem.mColumn.getIndex());
                    break;
                }

                case BACK_LINK : {
                    navigator.onBackLink(entity, elem.mColumn);
                    entity = searchInBackLink(entity, elem.mColumn, elem.mCondition);
                    break;
                }

                case BACK_LINK_FIRST : {
                    navigator.onBackLink(entity, elem.mColumn);
                    entity = entity.getFirstBackLink(elem.mColumn.getBackLinkIndex());
                    break;
                }
                }

                navigator.onEntity(entity);

                if (entity == null) {
                    break;
                }
            }
        }

        /**
         * Returns the last entity map() reports: the entity holding the column's final attribute,
         * the root for an empty path, or null when a step found nothing.
         */
        public Entity getAttributeEntity(ConceptualColumn column) {
            final Reference<Entity> refEntity 	= new Reference<Entity>();
            refEntity.mValue 					= null;

            try {
                map(column, new Navigator() {
                    @Override
                    public void onLink(Entity from, Model.Column column) {
                    }

                    @Override
                    public void onEntity(Entity entity) {
                        refEntity.mValue = entity;
                    }

                    @Override
                    public void onBackLink(Entity from, Model.Column column) {
                    }
                });
            } catch (Exception e) {
                // This exception cannot be thrown
                throw new AssertionError();
            }

            return refEntity.mValue;
        }

        /**
         * Walks column's path backwards, from step index down to 0, starting at the entity the
         * path should end on; each branch that can be undone adds the entity reached before step 0
         * to the accumulator as a row of the column's table. Link steps fan out to every entity
         * linking to from, while back-link steps have one predecessor, kept only if the forward
         * step would land on from again.
         */
        private void findBackLinks(ConceptualEntity source, ConceptualColumn column, Entity from, PathElement[] path, int index, LinkedList<ConceptualEntity> accumulator) throws Exception {
            // Base case of recursion (condition of arrival)
            if (index < 0) {
                accumulator.add(new ConceptualEntity(column.getTable(), from));
                return;
            }

            PathElement link = path[index];
            switch (link.mType) {
            case BACK_LINK : {
                // from is the entity map() would select here only if it is the first back-linked
                // entity that meets the step's condition. Its link then leads back to the previous
                // entity.
                if (checkCondition(from, link.mCondition)) {
                    Entity entity = from.derefLink(link.mColumn.getIndex());
                    if (entity != null && searchInBackLink(entity, link.mColumn, link.mCondition) == from) {
                        findBackLinks(source, column, entity, path, index - 1, accumulator);
                    }
                }

                break;
            }

            case BACK_LINK_FIRST : {
                Entity entity = from.derefLink(link.mColumn.getIndex());
                if (entity != null) {
                    // Without a condition the forward step always takes the first back link, so
                    // from must be exactly that one.
                    if (entity.getFirstBackLink(link.mColumn.getBackLinkIndex()) == from) {
                        findBackLinks(source, column, entity, path, index - 1, accumulator);
                    }
                }

                break;
            }

            case LINK : {
                // A forward LINK into from could have started at any entity linking to it, so each
                // one is followed.
                for (Entity linked: from.getBackLink(link.mColumn.getBackLinkIndex())) {
                    findBackLinks(source, column, linked, path, index - 1, accumulator);
                }

                break;
            }

            case ATTRIBUTE : {
                // Must be a link attribute
                assert link.mColumn.getValueType() == ValueType.LINK;

                for (Entity linked: from.getBackLink(link.mColumn.getBackLinkIndex())) {
                    if (index == 0) {
                        // At step 0 the linked entity is a root, so it is added directly rather
                        // than by recursing to the base case.
                        accumulator.add(new ConceptualEntity(column.getTable(), linked));
                    } else {
                        findBackLinks(source, column, linked, path, index - 1, accumulator);
                    }
                }

                break;
            }

            default: {
                throw new AssertionError();
            }
            }
        }

        /**
         * Finds the rows of column's table whose column leads to this entity's root, so this
         * entity must belong to the table the column refers to.
         */
        public Iterable<ConceptualEntity> getBackLink(ConceptualColumn column) throws Exception {
            assert column.mReferencedTable == getTable();
            LinkedList<ConceptualEntity> accumulator = new LinkedList<ConceptualEntity>();

            findBackLinks(this, column, mRootEntity, column.mPath, column.mPath.length - 1, accumulator);

            return accumulator;
        }

        /**
         * Returns the first entity linking to from through backLink that meets condition, in the
         * back link's iteration order, or null if none does.
         */
        private Entity searchInBackLink(Entity from, Model.Column backLink, ExpressionNode condition) throws Exception {
            for (Entity entity: from.getBackLink(backLink.getBackLinkIndex())) {
                if (checkCondition(entity, condition)) {
                    return entity;
                }
            }
            return null;
        }

        private boolean checkCondition(Entity entity, ExpressionNode condition) {
            // The condition is applied as given, so each BACK_LINK step needs a condition set.
            return condition.applyOn(entity);
        }
    }

    /**
     * A column of a conceptual table, defined by a path of steps from the table's root entity; it
     * may refer to another conceptual table, either directly or by name until
     * computeColumnReferences resolves it.
     */
    public static class ConceptualColumn {
        private String mName;
        private ConceptualTable mTable;
        private PathElement[] mPath;
        private ConceptualTable mReferencedTable;
        private String mReferencedTableName;
        private ConceptualModel mReferencedModel;

        private void initialize(ConceptualTable table, String name, LinkedList<PathElement> path, ConceptualTable referencedTable, String referencedTableName, ConceptualModel referencedModel) {
            mName 					= name;
            // The list is copied into a fixed array so the path can be walked by index, as
            // findBackLinks does from the end.
            mPath 					= new PathElement[path.size()];
            mPath 					= path.toArray(mPath);

            mReferencedTable 		= referencedTable;
            mReferencedTableName	= referencedTableName;
            mReferencedModel 		= referencedModel;

            declareInTable(table);
        }

        private void declareInTable(ConceptualTable table) {
            mTable = table;
            if (mTable != null) {
                // Registered by upper-cased name for tryGetColumn and placed at the next free
                // slot, so the table's column array must have room; columns built with a null
                // table are not registered.
                mTable.mColumnTbl.put(mName.toUpperCase(), this);
                mTable.mColumns[mTable.mNColumn++] = this;
            }
        }

        ConceptualColumn(ConceptualTable table, String name, LinkedList<PathElement> path) {
            initialize(table, name, path, null, null, null);
        }

        /**
         * Refers to a table by name within relatedModel; the table itself stays null until
         * computeColumnReferences runs.
         */
        ConceptualColumn(ConceptualTable table, String name, LinkedList<PathElement> path, String relatedToTable, ConceptualModel relatedModel) {
            initialize(table, name, path, null, relatedToTable, relatedModel);
        }

        ConceptualColumn(ConceptualTable table, String name, LinkedList<PathElement> path, ConceptualTable relatedToTable) {
            initialize(table, name, path, relatedToTable, null, null);
        }

        public String getName() {
            return mName;
        }

        public ConceptualTable getTable() {
            return mTable;
        }

        /**
         * Only a path ending in an ATTRIBUTE step maps straight to a physical column; an empty
         * path or one ending in a link step gives null.
         */
        public Model.Column getPhysicalColumn() {
            if (mPath.length == 0) {
                return null;
            }
            PathElement last = mPath[mPath.length - 1];
            return last.mType == PathElement.Type.ATTRIBUTE ? last.mColumn : null;
        }

        public ConceptualTable getReferencedTable() {
            return mReferencedTable;
        }
    }

    /**
     * A named conceptual table tied to a meta-entity, holding its columns both in declaration
     * order and by upper-cased name.
     */
    public static class ConceptualTable {
        private ConceptualModel mModel;
        private String mName;
        private MetaEntityDefinition mMetaEntity;
        private int mNColumn = 0;
        private ConceptualColumn[] mColumns;
        private HashMap<String, ConceptualColumn> mColumnTbl = new HashMap<String, ConceptualColumn>();

        public MetaEntityDefinition getMetaEntity() {
            return mMetaEntity;
        }

        /**
         * Gives the array length fixed at construction or by declareColumns, not the number of
         * columns declared so far.
         */
        public int getColumnCount() {
            return mColumns.length;
        }

        public ConceptualColumn getColumn(int index) {
            assert index >= 0 && index < mColumns.length;
            return mColumns[index];
        }

        public ConceptualColumn tryGetColumn(String name) {
            return mColumnTbl.get(name.toUpperCase());
        }

        /**
         * Sizes the column array for nColumn columns, which then fill it by declaring themselves
         * through their constructors.
         */
        ConceptualTable(String name, MetaEntityDefinition metaEntity, int nColumn) {
            mName 					= name;
            mNColumn 				= 0;
            mColumns 				= new ConceptualColumn[nColumn];
            mMetaEntity				= metaEntity;
        }

        /**
         * Leaves the column array unset, so declareColumns must be called before columns are
         * counted or fetched by index.
         */
        ConceptualTable(String name, MetaEntityDefinition metaEntity) {
            mName 		= name;
            mMetaEntity = metaEntity;
        }

        public String getName() {
            return mName;
        }

        public ConceptualModel getModel() {
            return mModel;
        }

        /**
         * Sizes the array to the list and has each column register itself, which also sets the
         * column's table to this one.
         */
        void declareColumns(LinkedList<ConceptualColumn> columns) {
            mColumns = new ConceptualColumn[columns.size()];
            for (ConceptualColumn column: columns) {
                column.declareInTable(this);
            }
        }
    }
}
