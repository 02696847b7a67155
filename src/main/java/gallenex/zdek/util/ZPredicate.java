/*
 * Defines a one-method test on a subject and a library of static builders that create and combine
 * such tests. Combinators such as getAnd, getOr, getXOr and getNegation wrap the predicates passed
 * in and call their test methods on every evaluation, so a compound predicate's result follows the
 * live state of its parts. getCounter keeps a call count, which makes evaluation order and
 * short-circuiting visible in the result.
 */
package gallenex.zdek.util;

import gallenex.zdek.ZDek;
import gallenex.zdek.ZUtil;

/**
 * To use this effectively in a formulaic manner,
 * make use of static method imports:
 *
 * import static gallenex.zdek.util.ZPredicate.Utilities.*;
 *
 * ZPredicate<T> myCompoundPredicate =
 *	getAnd(
 *		getOr(getIsNotNull(), getNegation(getIsNull())),
 *		getXOr(getEquals(myString), ...)
 *	);
 *
 * etc.
 */
public interface ZPredicate<Subject>{
	
	public boolean test(Subject subject);
	
	public static class Utilities{

		public static <Subject> ZPredicate<Subject> getTrue(){
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					return true;
				}
			};
		}
		
		public static <Subject> ZPredicate<Subject> getFalse(){
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					return false;
				}
			};
		}
		
		/**
		 * The null check runs once, when the predicate is built, not on each test.
		 */
		public static <Subject> ZPredicate<Subject> getNegation (final ZPredicate<Subject> argument){
			ZDek.CHECK(argument != null);
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					return !argument.test(candidate);
				}
			};
		}
		
		//WARNING: arguments MIGHT be used again to test multiple different candidates in an infinite test.
		@SafeVarargs
		public static <Subject> ZPredicate<Subject> getAnd (final ZPredicate<? super Subject> ... arguments){
			// Each argument is checked when the predicate is built; with no arguments the
			// resulting predicate always returns true.
			for(ZPredicate<? super Subject> argument: arguments){
				ZDek.CHECK(argument != null);
			}
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					// Stops at the first failing argument, so later arguments are not evaluated
					// for that candidate.
					for(ZPredicate<? super Subject> argument: arguments){
						if(!argument.test(candidate)) return false;
					}
					return true;
				}
			};
		}
		
		//WARNING: arguments MIGHT be used again to test multiple different candidates in an infinite test.
		@SafeVarargs
		public static <Subject> ZPredicate<Subject> getOr (final ZPredicate<Subject> ... arguments){
			// With no arguments the resulting predicate always returns false.
			for(ZPredicate<Subject> argument: arguments){
				ZDek.CHECK(argument != null);
			}
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					// Stops at the first passing argument and leaves the rest unevaluated.
					for(ZPredicate<Subject> argument: arguments){
						if(argument.test(candidate)) return true;
					}
					return false;
				}
			};
		}
		
		/**
		 * Both arguments are tested on every call before the results are combined, so neither is
		 * skipped.
		 */
		public static <Subject> ZPredicate<Subject> getXOr (final ZPredicate<Subject> argument1, final ZPredicate<Subject> argument2){
			ZDek.CHECK(argument1 != null);
			ZDek.CHECK(argument2 != null);
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					return BooleanAlgebra.xor(argument1.test(candidate), argument2.test(candidate));
				}
			};
		}
		
		public static <Subject> ZPredicate<Subject> getImplication (final ZPredicate<Subject> argument1, final ZPredicate<Subject> argument2){
			ZDek.CHECK(argument1 != null);
			ZDek.CHECK(argument2 != null);
			// As with getXOr, both arguments run on every test.
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					return BooleanAlgebra.implies(argument1.test(candidate), argument2.test(candidate));
				}
			};
		}
		
		public static <Subject> ZPredicate<Subject> getEquivalence (final ZPredicate<Subject> argument1, final ZPredicate<Subject> argument2){
			ZDek.CHECK(argument1 != null);
			ZDek.CHECK(argument2 != null);
			return new ZPredicate<Subject>(){
				@Override
				public boolean test(Subject candidate){
					return BooleanAlgebra.ifAndOnlyIf(argument1.test(candidate), argument2.test(candidate));
				}
			};
		}
		
		/**
		 * The comparison is delegated to ZUtil.areEqual, with the candidate first and the target
		 * second.
		 */
		public static <T extends S, S> ZPredicate<S> getEquals(final T target){
			return new ZPredicate<S>(){
				@Override
				public boolean test(S candidate){
					return ZUtil.areEqual(candidate, target);
				}
			};
		}
		
		/**
		 * A null candidate matches only a null target, and a null target matches no non-null
		 * candidate; otherwise case is ignored.
		 */
		public static ZPredicate<String> getEqualsIgnoreCase(final String target){
			return new ZPredicate<String>(){
				@Override
				public boolean test(String candidate){
					if(candidate == null) return target == null;
					if(target == null) return false;
					return candidate.equalsIgnoreCase(target);
				}
			};
		}
		
		public static <T extends S, S> ZPredicate<S> getDoesNotEqual(final T target){
			return getNegation(getEquals(target));
		}
		
		/**
		 * A null collection makes every candidate fail, so getDoesNotContain with a null
		 * collection accepts everything; otherwise the collection is scanned in order on each
		 * test.
		 */
		public static <T> ZPredicate<T> getContains(final Iterable<? extends T> referenceCollection) {
			return new ZPredicate<T>() {
				@Override
				public boolean test(T value) {
					if (referenceCollection == null) {
						return false;
					}
					for (final T referenceValue : referenceCollection) {
						if (ZUtil.areEqual(referenceValue, value)) {
							return true;
						}
					}
					return false;
				}
			};
		}
		
		public static <T> ZPredicate<T> getDoesNotContain(final Iterable<? extends T> referenceCollection){
			return getNegation(
					getContains(referenceCollection));
		}
		
		public static <T> ZPredicate<T> getIsNull(){
			return new ZPredicate<T>(){
				@Override
				public boolean test(T candidate){
					return candidate == null;
				}
			};
		}
		
		public static <T> ZPredicate<T> getIsNotNull(){
			return new ZPredicate<T>(){
				@Override
				public boolean test(T candidate){
					return candidate != null;
				}
			};
		}
		
		/**
		 * The predicate passes for its first count calls and fails afterwards, whatever the
		 * candidate; with count 2 it gives true, true, false, false. Reusing it across compounds
		 * or candidates shares the one counter, and short-circuiting in getAnd or getOr changes
		 * how many calls it sees.
		 */
		public static <T> ZPredicate<T> getCounter(final int count){
			return new ZPredicate<T>(){
				private int mMyCount = 0;
				
				@Override
				public boolean test(T candidate){
					return mMyCount++ < count;
				}
			};
		}
		
		/**
		 * Each candidate is first converted by convertor, and subcontractor then tests the
		 * converted value.
		 */
		public static <T extends FromType_, ToType_, FromType_> ZPredicate<T> getPredicate(final Convertor<ToType_, FromType_> convertor, final ZPredicate<ToType_> subcontractor){
			return new ZPredicate<T>(){
				@Override
				public boolean test(T candidate){
					ToType_ convertedCandidate = convertor.convert(candidate);
					return subcontractor.test(convertedCandidate);
				}
			};
		}
		
		private Utilities(){
			//There's no need to instantiate this class.
		}
	}
	
	public static class ContainsSubstring{
		public static ZPredicate<String> get(final String string){
			return new ZPredicate<String>(){
				@Override
				public boolean test(String candidate){
					// The candidate must not be null, since indexOf is called on it.
					return (candidate.indexOf(string) != -1);
				}
			};
		}
	}
}
