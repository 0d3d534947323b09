/*
 * Holds an initial value together with the range it must lie in, and is Serializable so it can be
 * stored or passed as a whole. Only the constructor enforces min <= initial <= max; the setters
 * assign without any check.
 */
package com.nordalio.discovergrok.util.android;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class InitialMinMax implements Serializable
{
    private static final long serialVersionUID = -858287345167366566L;
    private int mInitial;
    private int mMin;
    private int mMax;

    public InitialMinMax(int initial, int min, int max)
    {
        // Throws IllegalArgumentException unless min <= initial <= max, so (5, 0, 10) passes while
        // (11, 0, 10) fails with a message naming all three numbers.
        Preconditions.checkArgument(max >= min && initial >= min && initial <= max,
                      String.format("min <= initial <= max invalid for %d <= %d <= %d", min, initial, max));
        mInitial = initial;
        mMin = min;
        mMax = max;
    }

    public int getInitial()
    {
        return mInitial;
    }

    public int getMin()
    {
        return mMin;
    }

    public int getMax()
    {
        return mMax;
    }

    public void setInitial(int initial)
    {
        mInitial = initial;
    }

    public void setMin(int min)
    {
        mMin = min;
    }

    public void setMax(int max)
    {
        mMax = max;
    }
}
