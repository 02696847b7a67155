/*
 * Holds two mutable values and compares them as an unordered pair, so equals and hashCode treat
 * (a, b) and (b, a) as the same.
 */
package gallenex.zdek.util;

public class ZPair<T1, T2> {
	private T1 mFirst;
	private T2 mSecond;
	
	public ZPair(T1 _first, T2 _second){
		mFirst = _first;
		mSecond = _second;
	}
	
	public T1 first(){
		return mFirst;
	}
	
	public T2 second(){
		return mSecond;
	}
	
	/**
	 * This is a shallow copy: the new pair refers to the same two objects.
	 */
	@Override
	public ZPair<T1, T2> clone(){
		return new ZPair<T1, T2>(mFirst, mSecond);
	}
	
	public void setFirst(T1 _first){
		mFirst = _first;
	}
	
	public void setSecond(T2 _second){
		mSecond = _second;
	}
	
	public void setValues(T1 _first, T2 _second){
		mFirst = _first;
		mSecond = _second;		
	}

	/**
	 * Null slots are matched against null slots, so (null, x) equals (x, null), and a pair of two
	 * nulls equals only another pair of two nulls. When both values are non-null and the firsts
	 * are equal, the seconds must match; otherwise the cross match is tried, so (a, b) equals (b,
	 * a).
	 */
	@Override
	public boolean equals(Object other){
		if(other == null) 
			return false;
		if(this == other) 
			return true;
		if(!(other instanceof ZPair)) 
			return false;
		ZPair otherPair = (ZPair)other;
		if(mFirst == null && mSecond == null){
			return (otherPair.mFirst == null && otherPair.mSecond == null);
		}
		if(otherPair.mFirst == null && otherPair.mSecond == null){
			return false;
		}
		
		//the order of the two values does not matter
		if(mFirst == null){
			if(otherPair.mFirst == null){
				return mSecond.equals(otherPair.mSecond);
			}
			if(otherPair.mSecond == null){
				return mSecond.equals(otherPair.mFirst);
			}
			return false;
		}
		if(mSecond == null){
			if(otherPair.mSecond == null){
				return mFirst.equals(otherPair.mFirst);
			}
			if(otherPair.mFirst == null){
				return mFirst.equals(otherPair.mSecond);
			}
			return false;
		}
		if(mFirst.equals(otherPair.mFirst)){
			return mSecond.equals(otherPair.mSecond);
		}
		if(mFirst.equals(otherPair.mSecond)){
			return mSecond.equals(otherPair.mFirst);
		}
		return false;
	}
	
	 /**
	  * Summing the hashes is order-independent, which gives swapped equal pairs the same hash; a
	  * setter changes the hash, so a pair held in a hash set should not be modified there.
	  */
	 @Override 
	 public int hashCode() { 
		 return (mFirst == null ? 0 : mFirst.hashCode()) + 
				 (mSecond == null ? 0 : mSecond.hashCode()); 
	 }
	
}
