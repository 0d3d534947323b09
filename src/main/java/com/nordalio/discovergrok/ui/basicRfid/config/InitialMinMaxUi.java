/*
 * Backs a three-value editor in which a shared InitialMinMax is changed only through six
 * plus/minus buttons. The constructor clamps each stored value into the bounds, attaches one
 * listener per button and draws all three rows. Every click then runs adjustValue, which clamps
 * the stepped value, moves the other two around it, redraws every row and finally calls the
 * subclass hook. All changes go back through the InitialMinMax setters, so whoever holds that
 * object reads the result there.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import static com.google.common.base.Preconditions.checkNotNull;

import android.view.View;
import android.widget.TextView;

import com.nordalio.discovergrok.util.android.InitialMinMax;
import com.nordalio.discovergrok.util.android.LowerUpper;
import com.nordalio.discovergrok.util.android.PlusMinus;

/*
 * Creates an adjuster with 3 configurable values: an initial value, a min and a max, all kept
 * within the given bounds.  Each value is stepped up or down by its own plus/minus control.
 * After a step the other values are pushed along as needed so that min <= initial <= max holds,
 * i.e. raising the initial above the max also raises the max, and lowering the max below the
 * initial or the min also lowers those.
 */
public abstract class InitialMinMaxUi {
    /**
     * Selects which of the three values a click, a redraw or a reconciliation works on.
     */
    public static enum InitialMinMaxType {
        Initial,
        Min,
        Max;
    }
    
    /**
     * Inclusive limits that every stored value is clamped to and at which the matching button is
     * disabled.
     */
    private final LowerUpper mBounds;
    /**
     * Holds the current three values, read and written through its getters and setters on every
     * step.
     */
    private final InitialMinMax mValues;
    
    private final TextView mInitialTextView;
    private final PlusMinus mInitialPlusMinus;
    
    private final TextView mMinTextView;
    private final PlusMinus mMinPlusMinus;
    
    private final TextView mMaxTextView;
    private final PlusMinus mMaxPlusMinus;
    
    /**
     * Package-private, so subclasses must live in this package. Values are only clamped here,
     * never reordered; reordering happens only in adjustValue. valuesChanged is not called during
     * construction.
     */
    InitialMinMaxUi(
            LowerUpper bounds,
            InitialMinMax values,
            TextView initialTextView,
            PlusMinus initialPlusMinus,
            TextView minTextView,
            PlusMinus minPlusMinus,
            TextView maxTextView,
            PlusMinus maxPlusMinus) {
        mBounds = checkNotNull(bounds);
        mValues = checkNotNull(values);
        
        mInitialTextView = checkNotNull(initialTextView);
        mInitialPlusMinus = checkNotNull(initialPlusMinus);
        
        mMinTextView = checkNotNull(minTextView);
        mMinPlusMinus = checkNotNull(minPlusMinus);
        
        mMaxTextView = checkNotNull(maxTextView);
        mMaxPlusMinus = checkNotNull(maxPlusMinus);
        
        // Clamping comes before the listeners and the first draw, so no button starts from an
        // out-of-range value.
        sanityCheckValues();
        
        // Each button gets its own listener carrying a fixed step of -1 or +1 and the row it
        // changes.
        mInitialPlusMinus.getMinusTextView().setOnClickListener(
                new AdjustValueOnClickListener(-1, InitialMinMaxType.Initial));
        mInitialPlusMinus.getPlusTextView().setOnClickListener(
                new AdjustValueOnClickListener(1, InitialMinMaxType.Initial));
        
        mMinPlusMinus.getMinusTextView().setOnClickListener(
                new AdjustValueOnClickListener(-1, InitialMinMaxType.Min));
        mMinPlusMinus.getPlusTextView().setOnClickListener(
                new AdjustValueOnClickListener(1, InitialMinMaxType.Min));
        
        mMaxPlusMinus.getMinusTextView().setOnClickListener(
                new AdjustValueOnClickListener(-1, InitialMinMaxType.Max));
        mMaxPlusMinus.getPlusTextView().setOnClickListener(
                new AdjustValueOnClickListener(1, InitialMinMaxType.Max));
        
        // Shows the starting values and sets which buttons are enabled; without it the rows would
        // not reflect the stored values until the first click.
        updateUi();
    }
    
    /**
     * Applies one step in a fixed order: clamp the stepped value, push the other two to keep the
     * order, redraw all rows, then call valuesChanged so the hook sees final values. Example with
     * bounds 0..10 and initial 5, min 3, max 5: plus on Initial gives initial 6, then max
     * atLeast(6, 5) = 6 and min atMost(6, 3) = 3.
     */
    protected void adjustValue(InitialMinMaxType type, int amount) {
        switch(type) {
            case Initial:
                mValues.setInitial(sanityCheck(mValues.getInitial() + amount));
                break;
            case Max:
                mValues.setMax(sanityCheck(mValues.getMax() + amount));
                break;
            case Min:
                mValues.setMin(sanityCheck(mValues.getMin() + amount));
                break;
            default:
                //do nothing
        }
        
        // Must follow the clamp: the pushed values are set to the already-clamped value, so they
        // stay within bounds too.
        updateAllValues(type);
        updateUi();
        valuesChanged();
    }
    
    /**
     * Redraws all three rows, since one step may have moved any of them.
     */
    private void updateUi() {
        for (InitialMinMaxType type : InitialMinMaxType.values()) {
            redrawValue(type);
        }
    }
    
    /**
     * Minus is disabled when the value is at or below the lower bound, plus when it is at or above
     * the upper. The number is clamped for display only; the stored value is not written back
     * here.
     */
    private void redrawValue(InitialMinMaxType type) {
        TextView textView;
        int value;
        PlusMinus plusMinus;
        
        switch(type) {
            case Initial:
                textView = mInitialTextView;
                value = mValues.getInitial();
                plusMinus = mInitialPlusMinus;
                break;
            case Max:
                textView = mMaxTextView;
                value = mValues.getMax();
                plusMinus = mMaxPlusMinus;
                break;
            case Min:
                textView = mMinTextView;
                value = mValues.getMin();
                plusMinus = mMinPlusMinus;
                break;
            default:
                // Unreachable for the three current constants; a new constant would need its own
                // case here and in the other switches.
                throw new IllegalArgumentException("Not a valid Type: " + type);
        }
        
        if (value <= mBounds.getLower()) {
            value = mBounds.getLower();
            plusMinus.getMinusTextView().setEnabled(false);
        } else {
            plusMinus.getMinusTextView().setEnabled(true);
        }
        
        if (value >= mBounds.getUpper()) {
            value = mBounds.getUpper();
            plusMinus.getPlusTextView().setEnabled(false);
        } else {
            plusMinus.getPlusTextView().setEnabled(true);
        }
        
        textView.setText(String.format("%d", value));
    }
    
    /**
     * Each case compares both other values only against the one just changed, so its two lines
     * could be swapped. Example for Max: lowering max from 4 to 3 with min 4 and initial 4 gives
     * min 3 and initial 3.
     */
    private void updateAllValues(InitialMinMaxType type) {
        switch (type) {
            case Initial:
                mValues.setMax(atLeast(mValues.getInitial(), mValues.getMax()));
                mValues.setMin(atMost(mValues.getInitial(), mValues.getMin()));
                break;
            case Max:
                mValues.setMin(atMost(mValues.getMax(), mValues.getMin()));
                mValues.setInitial(atMost(mValues.getMax(), mValues.getInitial()));
                break;
            case Min:
                mValues.setMax(atLeast(mValues.getMin(), mValues.getMax()));
                mValues.setInitial(atLeast(mValues.getMin(), mValues.getInitial()));
                break;
            default:
                //do nothing
        }
    }
    
    /**
     * Clamps each stored value into the bounds on its own and saves it back; relative order is
     * left as it was.
     */
    private void sanityCheckValues() {
        mValues.setInitial(sanityCheck(mValues.getInitial()));
        mValues.setMax(sanityCheck(mValues.getMax()));
        mValues.setMin(sanityCheck(mValues.getMin()));
    }
    
    /**
     * Limits value to [lower, upper]; with bounds 0..10, -1 becomes 0 and 11 becomes 10.
     */
    private int sanityCheck(int value) {
        if (value < mBounds.getLower()) {
            return mBounds.getLower();
        } else if (value > mBounds.getUpper()) {
            return mBounds.getUpper();
        } else {
            return value;
        }
    }
    
    /**
     * Returns the larger of the two, for example atLeast(6, 5) = 6.
     */
    private int atLeast(int floor, int value) {
        return value >= floor ? value : floor;
    }
    
    /**
     * Returns the smaller of the two, for example atMost(6, 3) = 3.
     */
    private int atMost(int ceiling, int value) {
        return value <= ceiling ? value : ceiling;
    }
    
    /**
     * Subclass hook run after each click once values and display are updated; it is not run from
     * the constructor.
     */
    abstract void valuesChanged();
    
    /**
     * Inner class, so each click reaches the enclosing instance's adjustValue.
     */
    private class AdjustValueOnClickListener implements View.OnClickListener {
        private final int mAmount;
        private final InitialMinMaxType mType;
        
        public AdjustValueOnClickListener(int amount, InitialMinMaxType type) {
            mAmount = amount;
            mType = type;
        }

        @Override
        public void onClick(View v) {
            adjustValue(mType, mAmount);
        }
        
    }
}
