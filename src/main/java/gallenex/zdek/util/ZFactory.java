/*
 * Supplies values of one type on demand through a single generate method, and groups static
 * helpers that build such suppliers. The collection helpers hand back a new empty HashMap,
 * HashSet, LinkedList or TreeSet on each generate call, while the recycle helper hands back one
 * fixed object every time.
 */
package gallenex.zdek.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

public interface ZFactory<T>{	
	public T generate();
	
	public static class Utilities{
		public static <U> ZFactory<LinkedList<U>> getLinkedListFactory(){
			return new ZFactory<LinkedList<U>>(){
				@Override
				public LinkedList<U> generate(){
					return new LinkedList<U>();
				}
			};
		}

		public static <K,V> ZFactory<HashMap<K,V> > getHashMapFactory() {
			return new ZFactory<HashMap<K,V>> (){
				@Override
				public HashMap<K,V> generate(){
					return new HashMap<K,V>();
				}
			};
		}
		
		public static <T> ZFactory<HashSet<T> > getHashSetFactory() {
			return new ZFactory<HashSet<T>> (){
				@Override
				public HashSet<T> generate(){
					return new HashSet<T>();
				}
			};
		}

		/**
		 * The comparator is captured once and used by every set this factory creates; a null
		 * comparator makes TreeSet fall back to natural ordering.
		 */
		public static <T> ZFactory<TreeSet<T> > getTreeSetFactory(final Comparator<T> comparator) {
			return new ZFactory<TreeSet<T>> (){
				@Override
				public TreeSet<T> generate(){
					return new TreeSet<T>(comparator);
				}
			};
		}
		
		public static <T extends Comparable<T> > ZFactory<TreeSet<T> > getTreeSetFactory() {
			return new ZFactory<TreeSet<T>> (){
				@Override
				public TreeSet<T> generate(){
					return new TreeSet<T>();
				}
			};
		}

		/**
		 * Every generate call returns the very same recycled object, so all users share it and see
		 * one another's changes.
		 */
		public static <T> ZFactory<T> getRecycleFactory(final T recycled) {
			return new ZFactory<T>(){
				@Override
				public T generate(){
					return recycled;
				}
			};
		}
	}
}
