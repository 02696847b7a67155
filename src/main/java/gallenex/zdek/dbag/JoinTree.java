package gallenex.zdek.dbag;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;


import gallenex.zdek.Reference;
import gallenex.zdek.ZDate;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;
import gallenex.zdek.zql.Sql.JoinType;
import gallenex.zdek.zql.ValueType;

/**
 * Builds an entity tree from a DBag by following a Definition of join nodes from its root. One
 * entity may appear under several tree nodes.
 */
public class JoinTree extends EntitySet.EntityTree {
	private Definition mDefinition;
	private DBag mDBag;
	
	/**
	 * Joins an outer alias and a table name with a double underscore. Either may be null, and then
	 * the other is returned alone. Example: "p" and "Visit" give "p__Visit".
	 */
	public static String combineAlias(String tblAlias, String tblName) {
		if (tblAlias == null)
			return tblName;
		
		if (tblName == null)
			return tblAlias;
		
		return tblAlias + "__" + tblName;
	}
	
	/**
	 * With no alias the bare Column is returned, so callers get either a Column or an aliased Sql
	 * node.
	 */
	public static Object getColumnWithAlias(String tblAlias, Column col){
		if(tblAlias == null)
			return col;
		else 
			return Sql.alias(tblAlias, col);
	}
	
	public static Object getColumnWithAlias(String tblAlias, String TblName, Column col){
		return getColumnWithAlias(combineAlias(tblAlias, TblName), col);
	}
	
	public JoinTree(Definition definition, DBag dbag, EntitySet.DBagGraph baseline) throws Exception {
		mDefinition = definition;
		mDBag = dbag;
		initializeTree(dbag, baseline);
	}
	
	/**
	 * Order matters here. The root walk fills entityMap first, so deleted entities reached later
	 * can reuse nodes already placed instead of getting new ones.
	 */
	private void initializeTree(DBag dbag, EntitySet.DBagGraph baseline) throws Exception {
		HashMap<Entity, LinkedList<TreeNode>> entityMap = new HashMap<>();
		
		{
			Table rootTable = mDefinition.mRoot.mTable;
			// Start with all entities that satisfy root node.
			for (Entity entity: dbag.getEntities(rootTable))
				addEntityToTree(entity, mDefinition.mRoot, null, null, false, entityMap);
		}
		
		// Keyed by EntityKey so that deleted entities can be found from baseline keys.
		HashMap<DBag.EntityKey, Entity> deletedMap = new HashMap<>();
		for (Entity entity: dbag.getDeletedEntities())
			deletedMap.put(new DBag.EntityKey(entity), entity);
		
		// If there are deleted entities in the db, we are not even looking for
		// them in the baseline, so we should probably complain loudly.
		if (!deletedMap.isEmpty() && baseline == null)
			throw new AssertionError("Some data that was deleted was not included when editing started");
		
		// If a deleted entity was fetched from the db using this tree, it will appear
		// in the entity set at this point. If not, we may still need to add it to the
		// tree, because it may have lead to other modified entities.
		for (Entity entity: dbag.getDeletedEntities()) {
			DBag.EntityKey key = new DBag.EntityKey(entity);
			
			// Every deleted entity must be present in the baseline.
			EntitySet.DBagGraph.Node baselineNode = baseline.mNodesTbl.get(key);
			if (baselineNode == null)
				throw new AssertionError("Some data that was deleted was not included when editing started");
			
			// Here the node is in baseline, but we don't have it yet. This happens because
			// the tree-fetch did not reach that far, we need to explicitly load the nodes
			// from baseline into the tree. These are likely to be just a parent or a child,
			// because there may be modified entities beyond that, and that's why we need to
			// add them here.
			linkEntityToCurrentTreeUsingBaseline(key, null, baseline, deletedMap, entityMap);
		}
	}
	
	/**
	 * This method is called when we need to add entities that were not fetched by tree using
	 * specified definition node (joinNode). They are likely to be parents or children of some
	 * modified entities, and they may link the modified entities with each other. Here, we
	 * can use the baseline graph and in-memory deleted entities (in Db may not exist at this
	 * point) and decide where to put the entity in the tree.
	 */
	private TreeNode linkEntityToCurrentTreeUsingBaseline(DBag.EntityKey key, JoinNode joinNode,
			EntitySet.DBagGraph baseline, HashMap<DBag.EntityKey, Entity> deletedMap, HashMap<Entity, LinkedList<TreeNode>> entityMap) throws Exception {

		// First, check if we can find entity w/ given key in database.
		Entity entity = mDBag.tryGetEntity(key.mTable, key.mEntityId, true);
		// The DBag is tried first. Only entities absent from it fall back to the pre-edit copy in
		// deletedMap, and an entity found in neither cannot be placed, so null is returned.
		if (entity == null) {
			// If the referenced entity does not exist in db, we should check if it
			// existed at the time editing started for each of the entity sets and
			// if it did, use the copy that baseline had (prior to local changes).
			entity = deletedMap.get(key);
			if (entity == null)
				return null;
		}
		
		// See if we already loaded this entity into the tree.
		LinkedList<TreeNode> nodeList = entityMap.get(entity);
		// A null joinNode accepts any existing placement, so the first registered node is
		// returned. Otherwise only a node for that exact join node counts.
		if (nodeList != null) {
			if (joinNode == null && ! nodeList.isEmpty())
				return nodeList.getFirst();
			
			for (TreeNode node: nodeList) {
				if (node.mDefinitionNode == joinNode)
					return node;
			}
		}
		
		Table table = entity.getTable();
		// Reaching the root ends the upward recursion, because a root placement needs no parent.
		if (mDefinition.mRoot.mTable == table && (joinNode == null || joinNode == mDefinition.mRoot)) {
			// Match for root join node. There's only one root node, so we can just go ahead
			// and match it.
			TreeNode node = addNode(entity, key, mDefinition.mRoot);
			registerEntityPosition(entity, node, entityMap);
			return node;
		}

		// If there is no baseline, then this entity must have been created after
		// editing started, so we will have to assume it has been added in previous step
		// and this method should not have been called to begin with.
		if (baseline == null)
			return null;
		
		// Must exist in baseline
		EntitySet.DBagGraph.Node baselineNode = baseline.mNodesTbl.get(key);
		if (baselineNode == null)
			return null;

		LinkedList<JoinNode> joinNodes = mDefinition.mTablePossibleNodes.get(table);
		if (joinNodes ==  null)
			return null;
		
		// Try each of the joinNodes that this table can match
		for (JoinNode jn: joinNodes) {
			// If we are trying to match a specific node, AND we are looking at a joinNode
			// that cannot match that specific node, move on.
			if (joinNode != null && jn != joinNode)
				continue;
			
			// Then, for the link from the parent, find the matching entity in baseline, then try
			// to load that entity. If that succeeds, then we can return success.
			JoinLink joinLink = jn.mLinkFromParent;
			
			// For a join node reached through a back link, the entity itself holds the link
			// column, so its parent is the target of its own outgoing baseline link. Otherwise the
			// parent is a baseline source entity that links to this one through the column.
			Column joinColumn = joinLink.mColumn;
			if (joinLink.mThroughBackLink) {
				// If there is any outgoing link in baseline, that has the same column as the
				// joinLink, then we will try to visit that target entity. If we cannot visit
				// that target entity we will try a different outgoing link.
				for (EntitySet.DBagGraph.Link link: baselineNode.mLinks) {
					// Columns are compared by reference, so only the very Column object on the
					// join link matches.
					if (link.mColumn != joinColumn)
						continue;
					
					// This recursive step places the parent first, under joinLink.mParent, and
					// climbs toward the root. The child node is only created once the parent has a
					// place, so nothing is added for this entity when no parent can be placed.
					TreeNode parentContext = linkEntityToCurrentTreeUsingBaseline(link.mTarget.mEntityKey,
							joinLink.mParent, baseline, deletedMap, entityMap);

					// If we successfully linked this node, return the node representing it, 
					if (parentContext != null) {
						// We've successfully created all the links, set the node that
						// represents this entity in the tree, and return the TreeNode.
						TreeNode newNode = this.addNode(entity, key, jn);
						registerEntityPosition(entity, newNode, entityMap);
						parentContext.addChildThroughBackLink(newNode, joinColumn);
						return newNode;
					}
				}
			}
			else {
				// If there is an incoming link in baseline, that has the same column as the
				// the joinLink, then we will try to visit that source entity. If we cannot visit
				// that source entity, only then we will continue to check other incoming links.
				for (Map.Entry<Column, ArrayList<EntitySet.DBagGraph.Node>> backLinks: baselineNode.mBackLinks.entrySet()) {
					if (backLinks.getKey() != joinColumn)
						continue;
					
					// Several sources may link here through the same column. The first one that
					// can be placed wins, and the rest are not tried.
					for (EntitySet.DBagGraph.Node sourceNode: backLinks.getValue()) {
						TreeNode parentContext = linkEntityToCurrentTreeUsingBaseline(sourceNode.mEntityKey,
								joinLink.mParent, baseline, deletedMap, entityMap);

						// If we successfully linked this node, return the node representing it, 
						if (parentContext != null) {
							// We've successfully created all the links, set the node that
							// represents this entity in the tree, and return the TreeNode.
							TreeNode newNode = this.addNode(entity, key, jn);
							registerEntityPosition(entity, newNode, entityMap);
							parentContext.addChildThroughLink(newNode, joinColumn, true);
							return newNode;
						}
					}
				}
			}
		}
		
		return null; // Could not locate the entity in tree using given joinNode.
	}
	
	/**
	 * The EntityKey parameter is the key passed to the inherited addNode, despite its name.
	 */
	public TreeNode addNode(Entity entity, DBag.EntityKey definition, JoinNode context) {
		TreeNode node = new TreeNode(entity, context);
		addNode(node, definition);
		return node;
	}
	
	/**
	 * This appends rather than replaces, because one entity may sit at several tree positions, one
	 * per join node it matched.
	 */
	private void registerEntityPosition(Entity entity,
			TreeNode node, HashMap<Entity, LinkedList<TreeNode>> entityMap) {

		LinkedList<TreeNode> position = entityMap.get(entity);
		if (position == null) {
			position = new LinkedList<TreeNode>();
			entityMap.put(entity, position);
		}
		
		position.add(node);
	}

	/**
	 * Depth-first walk: the node is registered and linked to its parent before its children are
	 * visited, so every child's parentContext is already in the tree. Depth is bounded by the
	 * definition, since every join adds a fresh child node.
	 */
	private void addEntityToTree(Entity entity, JoinNode joinRef, TreeNode parentContext, Column backLinkColumn, boolean isBackLink, HashMap<Entity, LinkedList<TreeNode>> entityMap) throws Exception {
		DBag.EntityKey entityKey = new DBag.EntityKey(entity);
		
		// First add node, then add its children
		TreeNode current = addNode(entity, entityKey, joinRef);
		registerEntityPosition(entity, current, entityMap);

		// A null parent marks a root entity, which is recorded in mRootTbl under its key.
		if (parentContext == null) {
			// Add root value
			mRootTbl.put(entityKey, current);
		}
		else if (isBackLink)
			parentContext.addChildThroughBackLink(current, backLinkColumn);
		else
			parentContext.addChildThroughLink(current, backLinkColumn, false);
		
		for (JoinLink jc: joinRef.getLinksToChildren()) {
			Column column = jc.mColumn;
			if (jc.mThroughBackLink) {
				// Back-link children are all entities that reference this one through the column,
				// and each one gets its own subtree.
				for (Entity childEntity: entity.getBackLink(column.getBackLinkIndex()))
					addEntityToTree(childEntity, jc.mChild, current, column, true, entityMap);
			}
			else {
				int index = column.getIndex();
				// An unset link attribute means there is no child. A set link whose target is gone
				// derefs to null and is skipped.
				if (entity.attributeIsSet(index)) {
					// Entity may be missing because of delete
					Entity targetEntity = entity.derefLink(index);
					if (targetEntity != null)
						addEntityToTree(targetEntity, jc.mChild, current, column, false, entityMap);
				}
			}
		}
	}

	/**
	 * Only the root table is compared, and aliases are not considered, so any entity of that table
	 * is accepted as root.
	 */
	@Override
	public Object acceptsRoot(Entity entity) throws Exception {
		// Root node can be any of those nodes for which tables match,
		if (entity.getTable() == mDefinition.mRoot.mTable)
			return mDefinition.mRoot;
		
		return null;
	}

	@Override
	public Object acceptsChild(Entity entity, Entity childEntity, Column backLinkColumn, boolean isBackLink,
			Object context) throws Exception {
		// context is the value returned by acceptsRoot or an earlier acceptsChild, which is a
		// JoinNode. Anything else is rejected.
		if (!(context instanceof JoinNode))
			throw new InvalidParameterException("The given parent context is not valid");
		
		JoinNode parentJn = (JoinNode) context;
		
		for (JoinLink jc: parentJn.getLinksToChildren()) {
			if (backLinkColumn != jc.mColumn || isBackLink != jc.mThroughBackLink)
				continue;
			
			if (isBackLink) {
				if (entity.getTable() == jc.mColumn.getLinkTargetTable())
					return jc.mChild;
			}
			else {
				if (entity.getTable() == jc.mColumn.getTable())
					return jc.mChild;
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * Membership is by EntityKey in the inherited node table, so a different Entity object with
	 * the same key also counts.
	 */
	@Override
	public boolean contains(Entity entity) throws Exception {
		DBag.EntityKey definition = new DBag.EntityKey(entity);
		if (mNodeTbl.containsKey(definition))
			return true;
		
		return false;
	}
	
	/**
	 * Pairs a tree node with the join node it matched. Existing placements are found by comparing
	 * this reference.
	 */
	protected static class TreeNode extends EntitySet.EntityTree.Node {
		public JoinNode mDefinitionNode;
		
		public TreeNode(Entity entity, JoinNode definitionNode) {
			super(entity);
			mDefinitionNode = definitionNode;
		}
	}
	
	/**
	 * Fluent builder for the join tree. root must be called first, each join attaches a new child
	 * to an existing node, and constraint applies to the node added last.
	 */
	static public class Definition {
		private JoinNode mRoot;
		/**
		 * Every node is listed under its table, including the root, so one table maps to several
		 * candidate nodes when it is joined more than once.
		 */
		private HashMap<Table, LinkedList<JoinNode>> mTablePossibleNodes = new HashMap<Table, LinkedList<JoinNode>>();
		// Node names must be unique, but we need to define them for all nodes. For links with table alias, the 
		// name would be the alias, otherwise it would be the table name.
		private HashMap<String, JoinNode> mNameToNodeTbl = new HashMap<>();
		/**
		 * The node added most recently, which constraint and eq attach to.
		 */
		private JoinNode mLastNode;

		public Table getRootTable() {
			return mRoot.mTable;
		}
		
		public Definition root(Table table) {
			return root(table, null);
		}
		
		public Definition root(Table table, String tableAlias) {
			mRoot = new JoinNode(table, tableAlias);
			addNode(mRoot);
			return this;
		}
		
		public JoinNode getRootNode() {
			return mRoot;
		}
		
		public JoinNode tryGetNode(String name) {
			return mNameToNodeTbl.get(name);
		}
		
		public JoinNode getNode(String name) {
			JoinNode result = tryGetNode(name);
			if (result == null)
				throw new AssertionError("There's no node with name: " + name);
			
			return result;
		}
		
		// Helper method to add nodes to tree.
		private void addNode(JoinNode node) {
			LinkedList<JoinNode> nodeList = mTablePossibleNodes.get(node.mTable);
			if (nodeList == null) {
				nodeList = new LinkedList<>();
				mTablePossibleNodes.put(node.mTable, nodeList);
			}
			
			nodeList.add(node);
			// A later node with the same name replaces the earlier one in the name table, while
			// both stay in the per-table list.
			mNameToNodeTbl.put(node.getName(), node);
			mLastNode = node;
		}

		/**
		 * A null isBackLink lets findJoinNode pick the direction from the matching node's table,
		 * while a non-null value forces it. Example: for a column Visit.patient pointing at
		 * Patient, joining from a Patient node is a back link and adds a Visit child. Joining from
		 * a Visit node is forward and adds a Patient child.
		 */
		public Definition join(JoinType joinType, String parentAlias, Column column, Boolean isBackLink, String tableAlias) throws Exception {
			// Find the best node we can join to, given alias and column.
			boolean isBackLinkTmp = false;
			boolean decideDirection = false;
			if (isBackLink != null) {
				isBackLinkTmp = isBackLink;
				decideDirection = true;
			}
			
			Reference<Boolean> decidedBackLink = new Reference<>();
			decidedBackLink.mValue = isBackLinkTmp;
			JoinNode parentNode = findJoinNode(parentAlias, column, decideDirection, decidedBackLink);
			if (parentNode == null)
				throw new InvalidParameterException("Could not find an entity to join to, through " + column.getNameWithTable());
			
			Table joinFromTable;
			// On a back link the child holds the column, so the child table is the column's own
			// table. On a forward link the child is the link target.
			if (decidedBackLink.mValue)
				joinFromTable = column.getTable();
			else
				joinFromTable = column.getLinkTargetTable();
				
			JoinNode child = new JoinNode(joinFromTable, tableAlias);
			JoinLink joinLink = new JoinLink ();
			joinLink.mChild = child;
			joinLink.mParent = parentNode;
			joinLink.mColumn = column;
			joinLink.mThroughBackLink = decidedBackLink.mValue;
			joinLink.mJoinType = joinType;
			
			parentNode.addChildLink(joinLink);
			child.mLinkFromParent = joinLink;
			addNode(child);
			return this;
		}
		
		public Definition joinWithCondition(JoinType joinType, String parentAlias, Column column1, String tableAlias, Column column2, JoinCondition joinCondition) throws Exception{
						
			// The parent is found by alias or by column1's table, and the child's table always
			// comes from column2.
			JoinNode parentNode = findJoinNode(parentAlias, column1);
			
			if (parentNode == null)
				throw new InvalidParameterException("Could not find node " + parentAlias);
			
			Table joinFromTable = column2.getTable();

			JoinNode child = new JoinNode(joinFromTable, tableAlias);
			JoinLink joinLink = new JoinLink ();
			joinLink.mChild = child;
			joinLink.mParent = parentNode;

			joinLink.mColumn = null;
			joinLink.mThroughBackLink = false;
			joinLink.mJoinType = joinType;
			// A null condition defaults to equality of column1 on the parent and column2 on the
			// child.
			if(joinCondition == null) {
				joinLink.mJoinCondition = new JoinEq(column1, column2);	
			}
			else {
				joinLink.mJoinCondition = joinCondition;
			}
			
			parentNode.addChildLink(joinLink);
			child.mLinkFromParent = joinLink;
			addNode(child);
			return this;
		}
		
		public Definition joinEq(JoinType joinType, String parentAlias, Column column1, String tableAlias, Column column2) throws Exception {
			return joinWithCondition(joinType, parentAlias, column1, tableAlias, column2, null);
		}

		public Definition innerJoin(Column column) throws Exception {
			return join(JoinType.INNER_JOIN, null, column, null, null);
		}

		public Definition innerJoin(String parentAlias, Column column) throws Exception {
			return join(JoinType.INNER_JOIN, parentAlias, column, null, null);
		}

		public Definition innerJoin(Column column, String tableAlias) throws Exception {
			return join(JoinType.INNER_JOIN, null, column, null, tableAlias);
		}

		public Definition innerJoin(String parentAlias, Column column, String tableAlias) throws Exception {
			return join(JoinType.INNER_JOIN, parentAlias, column, null, tableAlias);
		}

		public Definition innerJoin(String parentAlias, Column column, boolean isReverseLink, String tableAlias) throws Exception {
			return join(JoinType.INNER_JOIN, parentAlias, column, isReverseLink, tableAlias);
		}
		
		public Definition innerJoinEq(String parentAlias, Column column1, String alias2, Column column2) throws Exception {
			return joinEq(JoinType.INNER_JOIN, parentAlias, column1, alias2, column2);
		}
		
		public Definition innerJoin(String parentAlias, Column column1, String alias2, Column column2, JoinCondition joinCondition) throws Exception {
			return joinWithCondition(JoinType.INNER_JOIN, parentAlias, column1, alias2, column2, joinCondition);
		}
		
		public Definition leftOuterJoin(Column column) throws Exception {
			return join(JoinType.LEFT_OUTER_JOIN, null, column, null, null);
		}

		public Definition leftOuterJoin(String parentAlias, Column column) throws Exception {
			return join(JoinType.LEFT_OUTER_JOIN, parentAlias, column, null, null);
		}

		public Definition leftOuterJoin(Column column, String tableAlias) throws Exception {
			return join(JoinType.LEFT_OUTER_JOIN, null, column, null, tableAlias);
		}

		public Definition leftOuterJoin(String parentAlias, Column column, String tableAlias) throws Exception {
			return join(JoinType.LEFT_OUTER_JOIN, parentAlias, column, null, tableAlias);
		}

		public Definition leftOuterJoin(String parentAlias, Column column, boolean isReverseLink, String tableAlias) throws Exception {
			return join(JoinType.LEFT_OUTER_JOIN, parentAlias, column, isReverseLink, tableAlias);
		}
		
		public Definition leftOuterJoinEq(String parentAlias, Column column1, String alias2, Column column2) throws Exception{
			return joinEq(JoinType.LEFT_OUTER_JOIN, parentAlias, column1, alias2, column2); 
		}
		
		public Definition leftOuterJoin(String parentAlias, Column column1, String alias2, Column column2, JoinCondition joinCondition) throws Exception {
			return joinWithCondition(JoinType.LEFT_OUTER_JOIN, parentAlias, column1, alias2, column2, joinCondition);
		}
		
		public Definition seqJoin(Column column) throws Exception {
			return join(JoinType.SEQ_JOIN, null, column, null, null);
		}

		public Definition seqJoin(String parentAlias, Column column) throws Exception {
			return join(JoinType.SEQ_JOIN, parentAlias, column, null, null);
		}

		public Definition seqJoin(Column column, String tableAlias) throws Exception {
			return join(JoinType.SEQ_JOIN, null, column, null, tableAlias);
		}

		public Definition seqJoin(String parentAlias, Column column, String tableAlias) throws Exception {
			return join(JoinType.SEQ_JOIN, parentAlias, column, null, tableAlias);
		}

		public Definition seqJoin(String parentAlias, Column column, boolean isReverseLink, String tableAlias) throws Exception {
			return join(JoinType.SEQ_JOIN, parentAlias, column, isReverseLink, tableAlias);
		}
		
		public Definition seqJoinEq(String parentAlias, Column column1, String alias2, Column column2) throws Exception{
			return joinEq(JoinType.SEQ_JOIN, parentAlias, column1, alias2, column2); 
		}
		
		public Definition seqJoin(String parentAlias, Column column1, String alias2, Column column2, JoinCondition joinCondition) throws Exception {
			return joinWithCondition(JoinType.SEQ_JOIN, parentAlias, column1, alias2, column2, joinCondition);
		}

		void mapNodesLinear(EntitySet.ConsumerWithException<JoinNode> consumer) throws Exception {
			mapNodesLinearRecursive(mRoot, consumer);
		}
		
		/**
		 * Pre-order traversal: a node is visited before its children, which follow in the order
		 * their links were added.
		 */
		private void mapNodesLinearRecursive(JoinNode root, EntitySet.ConsumerWithException<JoinNode> consumer) throws Exception {
			consumer.accept(root);
			for(JoinLink jl: root.getLinksToChildren())
				mapNodesLinearRecursive(jl.mChild, consumer);
		}

		/**
		 * Without an alias, any node of the column's own table is a candidate. More than one
		 * candidate throws instead of picking one.
		 */
		private JoinNode findJoinNode(String parentAlias, Column column) throws Exception {
			final Reference<JoinNode> joinNode = new Reference<JoinNode>();
			final Table fromTable = column.getTable();
			
			mapNodesLinear(new EntitySet.ConsumerWithException<JoinNode>() {
				public void accept(JoinNode node) throws Exception {
					Table nodeTable = node.mTable;
					
					if (parentAlias != null && !parentAlias.equals(node.mAlias)) {
						// Table alias is defined, but does not match alias of the node, 
						// so we're not getting a match for this node.
						return;
					}


					if (parentAlias != null) {
						if (!parentAlias.equals(node.mAlias))
							return;
					}
					else {
						if (fromTable != node.mTable)
							return;
					}
					
					if (joinNode.mValue != null) {
						// We've already found one node, but we are looking at another valid one.
						// If we looked deep enough, we could eliminate the ambiguity; but by then
						// it would be too late and we would need to undo what modifying the joinNode.
						throw new InvalidParameterException("Ambiguous join through column " + 
								column.getNameWithTable() + "(" + joinNode.mValue.getName() + " or " + node.getName());
					}
					
					joinNode.mValue = node;
				}
			});
			
			return joinNode.mValue;
		}
		
		private JoinNode findJoinNode(String parentAlias, Column column, boolean decideBackLink, Reference<Boolean> isBackLink) throws Exception {
			// Only LINK columns have a target table, and direction resolution needs it.
			if (column.getValueType() != ValueType.LINK)
				throw new InvalidParameterException("Expected a LINK column");
			
			final Reference<JoinNode> joinNode = new Reference<JoinNode>();
			
			final Table fromTable = column.getTable();
			final Table toTable = column.getLinkTargetTable();
			mapNodesLinear(new EntitySet.ConsumerWithException<JoinNode>() {
				public void accept(JoinNode node) throws Exception {
					Table nodeTable = node.mTable;
					
					if (parentAlias != null && !parentAlias.equals(node.mAlias)) {
						// Table alias is defined, but does not match alias of the node, 
						// so we're not getting a match for this node.
						return;
					}
					
					boolean isCandidate = false;
					
					// Both checks run. For an undecided join on a self-referencing column, a node
					// matches either end and the second check leaves the back link set.
					if (fromTable == nodeTable && (!decideBackLink || !isBackLink.mValue)) {
						isBackLink.mValue = false;
						isCandidate = true;
					}
					
					if (toTable == nodeTable && (!decideBackLink || isBackLink.mValue)) {
						isBackLink.mValue = true;
						isCandidate = true;
					}
					
					if (isCandidate) {
						if (joinNode.mValue != null) {
							// We've already found one node, but we are looking at another valid one.
							// If we looked deep enough, we could eliminate the ambiguity; but by then
							// it would be too late and we would need to undo what modifying the joinNode.
							throw new InvalidParameterException("Ambiguous join through column " + 
									column.getNameWithTable() + "(" + joinNode.mValue.getName() + " or " + node.getName());
						}
						
						joinNode.mValue = node;
					}
				}
			});
			
			return joinNode.mValue;
		}
		
		/**
		 * Replaces any earlier constraint on the last added node, and throws if no node has been
		 * added yet.
		 */
		public Definition constraint(EntityConstraint constraint) {
			if (mLastNode == null)
				throw new InvalidParameterException("Constraint must be added to an existing node");
			
			mLastNode.mEntityConstraint = constraint;
			return this;
		}
		
		/**
		 * An unset attribute never satisfies. value must be the boxed type matching the column's
		 * value type, or the cast fails.
		 */
		public Definition eq(final Column col, final Object value) {
			return constraint(new EntityConstraint () {
				public boolean satisfies(Entity entity, JoinNode joinNode) {
					if (entity.getTable() != col.getTable())
						throw new AssertionError("Column does not match entity type");
					
					int index = col.getIndex();
					if (! entity.attributeIsSet(index))
						return false;
					
					try {
						switch (col.getValueType()) {
						case BOOL:
							return entity.getBoolAttribute(index) == (boolean) value;
						case LONG:
							return entity.getLongAttribute(index) == (long) value;
						case FLOAT:
							return entity.getDoubleAttribute(index) == (double) value;
						case WSTRING:
						case STRING:
							return entity.getStringAttribute(index).equals((String) value);
						case DATE:
							return entity.getDateAttribute(index).equals((ZDate) value);
						case DATE_TIME:
							return entity.getDateTimeAttribute(index).equals((ZDate) value);
						default:
							throw new UnsupportedOperationException();
						}
					}
					catch (Throwable e) {
						// Any failure, including a bad cast, a null attribute or an unsupported
						// type, surfaces as AssertionError.
						throw new AssertionError("Exception thrown: " + e.toString());
					}
				}
				
				// The column is qualified by the outer alias combined with the node's alias.
				// Example: "q" and "v" give "q__v".
				public Sql.Node getSql(String alias, JoinNode node) {
					return Sql.eq(getColumnWithAlias(alias, node.mAlias, col), value);
				}

				// Writes value into the entity. CREATED becomes MODIFIED, LOADED or MODIFIED
				// become LOADED, and any other state throws.
				public void letSatisfy(Entity entity, JoinNode joinNode) throws Exception {
					Entity.State state = entity.getState();
					Entity.State newState;
					
					switch (state) {
					case CREATED:
						newState = Entity.State.MODIFIED;
						break;
					case LOADED:
					case MODIFIED:
						newState = Entity.State.LOADED;
						break;
					default:
						throw new AssertionError("Unexpected state: " + state);
					}
					
					entity.setAttributeValue(col.getIndex(), value, newState);
				}
			});
		}
	}
	
	/**
	 * Edge between parent and child join nodes. Condition joins leave mColumn null and carry
	 * mJoinCondition instead.
	 */
	static public class JoinLink {
		public JoinNode mParent;
		public JoinNode mChild;
		public Column mColumn;
		public boolean mThroughBackLink;
		public JoinType mJoinType;
		public JoinCondition mJoinCondition;
	}

	static public class JoinEq implements JoinCondition {
		private Column mParentColumn;
		private Column mChildColumn;
		
		public JoinEq(Column col1, Column col2) {
			mParentColumn = col1;
			mChildColumn = col2;
		}
		
		public Sql.Node getSql(String parentAlias, String childAlias) {
			return Sql.eq(Sql.alias(parentAlias, mParentColumn),
					Sql.alias(childAlias, mChildColumn));
		}
	}
	
	public interface JoinCondition{
		public Sql.Node getSql(String parentAlias, String childAlias);		
	}
	
	static public class IndirectLink {
		EntityConstraint mConstraint;
	}
	
	static public class JoinNode {
		public Table mTable;
		public String mAlias;
		public LinkedList<JoinLink> mLinksToChildren;
		public JoinLink mLinkFromParent;
		public EntityConstraint mEntityConstraint;
		
		/**
		 * Shared by every leaf node so callers can iterate without null checks. Adding to it would
		 * affect all leaf nodes.
		 */
		private static LinkedList<JoinLink> smEmptyLinkList = new LinkedList<>();
		
		public JoinNode(Table table, String alias) {
			mTable = table;
			mAlias = alias;
		}
		
		public String getName() {
			// The alias when set, otherwise the table name. This name keys mNameToNodeTbl.
			return mAlias == null ? mTable.getName() : mAlias;
		}
		
		public String getNameWithAlias(String tblAlias) {
			return combineAlias(tblAlias, getName());
		}
		
		public LinkedList<JoinLink> getLinksToChildren() {
			return mLinksToChildren == null ? smEmptyLinkList:  mLinksToChildren;
		}
		
		public void addChildLink(JoinLink link) {
			if (mLinksToChildren == null)
				mLinksToChildren = new LinkedList<>();
			
			mLinksToChildren.add(link);
		}
	}
	
	static public abstract class EntityConstraint {
		public abstract boolean satisfies(Entity entity, JoinNode joinNode);
		public abstract Sql.Node getSql(String alias, JoinNode joinNode);
		public abstract void letSatisfy(Entity entity, JoinNode joinNode) throws Exception;
	}
}
