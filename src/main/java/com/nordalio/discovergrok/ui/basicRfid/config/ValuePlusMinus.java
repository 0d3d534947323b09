/*
 * Drives a single bounded integer shown in a text view and stepped by a plus/minus pair. The
 * current value lives in mValue. The constructor clamps it, attaches a -1 and a +1 listener, and
 * draws once. Each click clamps the stepped value, and redrawValue then shows it, sets which
 * buttons are enabled and passes it to the subclass through updateValue.
 */
package com.nordalio.discovergrok.ui.basicRfid.config;

import static com.google.common.base.Preconditions.checkNotNull;

import android.view.View;
import android.widget.TextView;

import com.nordalio.discovergrok.util.android.LowerUpper;
import com.nordalio.discovergrok.util.android.PlusMinus;

public abstract class ValuePlusMinus {
    private final TextView mValueTextView;
    private final PlusMinus mPlusMinus;
    private final LowerUpper mBounds;
    
    /**
     * Within the bounds from construction on; only the listener and redrawValue change it.
     */
    private int mValue;
    
    public ValuePlusMinus(
            TextView valueTextView,
            PlusMinus plusMinus,
            int value,
            LowerUpper bounds) {
        mValueTextView = checkNotNull(valueTextView);
        mPlusMinus = checkNotNull(plusMinus);
        mBounds = checkNotNull(bounds);
        mValue = sanityCheck(value);
        
        mPlusMinus.getMinusTextView().setOnClickListener(new AdjustValueOnClickListener(-1));
        mPlusMinus.getPlusTextView().setOnClickListener(new AdjustValueOnClickListener(1));
        
        // This already calls updateValue before any subclass constructor body has run, so
        // implementations must not depend on fields the subclass sets in its own constructor.
        redrawValue();
    }
    
    /**
     * A button is disabled once the value reaches its bound; at 0 with bounds 0..10, minus is off
     * and plus is on. updateValue runs on every redraw, even when the value did not change.
     */
    private void redrawValue() {
        if (mValue <= mBounds.getLower()) {
            mValue = mBounds.getLower();
            mPlusMinus.getMinusTextView().setEnabled(false);
        } else {
            mPlusMinus.getMinusTextView().setEnabled(true);
        }
        
        if (mValue >= mBounds.getUpper()) {
            mValue = mBounds.getUpper();
            mPlusMinus.getPlusTextView().setEnabled(false);
        } else {
            mPlusMinus.getPlusTextView().setEnabled(true);
        }
        
        mValueTextView.setText(String.format("%d", mValue));
        updateValue(mValue);
    }
    
    /**
     * Clamps to [lower, upper]; with bounds 0..10, 11 becomes 10.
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
     * Subclass hook receiving the clamped value after each draw, including the first.
     */
    abstract void updateValue(int value);
    
    private class AdjustValueOnClickListener implements View.OnClickListener {
        private final int mAmount;
        
        public AdjustValueOnClickListener(int amount) {
            mAmount = amount;
        }

        @Override
        public void onClick(View v) {
            // Clamping here keeps mValue in range before it is shown and reported.
            mValue = sanityCheck(mValue + mAmount);
            redrawValue();
        }
        
    }
}
