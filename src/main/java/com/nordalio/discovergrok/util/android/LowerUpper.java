/*
 * Immutable pair of integer bounds; the constructor throws IllegalArgumentException when upper is
 * below lower, while equal bounds such as (3, 3) are accepted.
 */
package com.nordalio.discovergrok.util.android;

import com.google.common.base.Preconditions;

public class LowerUpper
{
    private final int mLowerBound;
    private final int mUpperBound;

    public LowerUpper(int lowerBound, int upperBound)
    {
        Preconditions.checkArgument(upperBound >= lowerBound, "Lower bound can't be larger than upper bound!");
        mLowerBound = lowerBound;
        mUpperBound = upperBound;
    }

    public int getLower()
    {
        return mLowerBound;
    }
    public int getUpper()
    {
        return mUpperBound;
    }
}
