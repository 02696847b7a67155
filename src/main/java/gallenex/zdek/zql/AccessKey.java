/*
 * Holds an owner id, two group ids and a rights mask that packs four sets of R, W, D and K flags,
 * one 4-bit set each for the owner, group 1, group 2 and others.
 */
package gallenex.zdek.zql;

public class AccessKey
{
	public long mOwner;		/** Owner key */
	public long mGroup1;	/** Primary group */
	public long mGroup2;	/** Secondary group */
	public int mRightsMask;

	public static final int R = 1;
	public static final int W = 1 << 1;
	public static final int D = 1 << 2;
	public static final int K = 1 << 3;

	public static final int RW = R | W;
	public static final int RWD = R | W | D;
	public static final int RWDK = R | W | D | K;



	/**
	 * Each getter shifts its 4-bit set down to bits 0 to 3 and masks it, so the result is always
	 * between 0 and 15.
	 */
	public final static int getOwnerRights(int rightsMask)
	{
		return rightsMask & 0x0F;
	}


	static final int getGroup1Rights(int rightsMask)
	{
		return (rightsMask >> 4) & 0x0F;
	}


	static final int getGroup2Rights(int rightsMask)
	{
		return (rightsMask >> 8) & 0x0F;
	}


	static final int getOthersRights(int rightsMask)
	{
		return (rightsMask >> 12) & 0x0F;
	}


	/**
	 * Example: buildRightsMask(RWDK, RW, R, 0) = 15 | 3<<4 | 1<<8 = 0x13F, and
	 * getGroup1Rights(0x13F) gives back 3. Inputs above 15 spill into the next set.
	 */
	public final static int buildRightsMask(int ownerRights, int group1Rights, int group2Rights, int othersRights)
	{
		return (ownerRights | (group1Rights << 4) | (group2Rights << 8) | (othersRights << 12));
	}

	
	public AccessKey()
	{
	}


	public AccessKey(long owner, long group1, long group2, int rightsMask)
	{
		mOwner = owner;
		mGroup1 = group1;
		mGroup2 = group2;
		mRightsMask = rightsMask;
	}


	public static AccessKey getNoAccessKey()
	{
		return new AccessKey(0, 0, 0, 0);
	}
}
