/*
 * Holds what a bag selects: an ordered list of items, each pairing an optional
 * MetaEntityDefinition with optional root entities. Items are kept in the order they are added,
 * and getSelectionItems returns the live list rather than a copy.
 */
package gallenex.zdek.dbag;

import java.util.Arrays;
import java.util.LinkedList;

import gallenex.zdek.zql.Model;

public class DBagSelection
{
	private LinkedList<DBagSelectionItem> mSelectionItems;



	// SelectionItems ==================================================================================================================================

	public static class DBagSelectionItem
	{
		private MetaEntityDefinition	mSubModel;
		/**
		 * Null when the item was built from a table alone.
		 */
		private Iterable<Entity>				mRootEntities;

		public DBagSelectionItem(MetaEntityDefinition iSubModel, Iterable<Entity> iRootEntities)
		{
			this.mSubModel = iSubModel;
			this.mRootEntities = iRootEntities;
		}

		public DBagSelectionItem(Iterable<Entity> iRootEntities)
		{
			this.mRootEntities = iRootEntities;
			this.mSubModel = null;
		}

		public DBagSelectionItem(MetaEntityDefinition iSubModel, Entity ... iRootEntities)
		{
			this.mSubModel = iSubModel;
			// The varargs array is copied into a new list, so later changes to the array do not
			// affect this item.
			this.mRootEntities = new LinkedList<Entity>(Arrays.asList(iRootEntities));
		}

		public DBagSelectionItem(Entity ... iRootEntities)
		{
			this.mRootEntities = new LinkedList<Entity>(Arrays.asList(iRootEntities));
			this.mSubModel = null;
		}
		public DBagSelectionItem(Model.Table iRootTable)
		{
			this.mRootEntities = null;
			// Only a definition for the table is created here; no root entities are given, so
			// getRootEntities returns null.
			this.mSubModel = new MetaEntityDefinition(iRootTable);
		}
		

		public MetaEntityDefinition getEntityDefintion()
		{
			return mSubModel;
		}
		
		public Iterable<Entity> getRootEntities()
		{
			return mRootEntities;
		}
	}



	// Methods ==================================================================================================================================

	public DBagSelection(Iterable<DBagSelectionItem> iSelectionItems)
	{
		mSelectionItems = new LinkedList<DBagSelectionItem>();
		// Adds the items one by one into a fresh list, so this selection does not share the
		// caller's collection.
		addSelectionItems(iSelectionItems);
	}

	public DBagSelection(DBagSelectionItem ... iSelectionItems)
	{
		// Copies the array, so later changes to it do not affect the selection.
		mSelectionItems = new LinkedList<DBagSelectionItem>(Arrays.asList(iSelectionItems));

	}


	public Iterable<DBagSelectionItem> getSelectionItems()
	{
		return mSelectionItems;
	}

	public void addSelectionItems(Iterable<DBagSelectionItem> iSelectionItems)
	{
		for (DBagSelectionItem selItem : iSelectionItems) mSelectionItems.add(selItem);
	}

	public void addSelectionItem(DBagSelectionItem iSelectionItem)
	{
		mSelectionItems.add(iSelectionItem);
	}


}
