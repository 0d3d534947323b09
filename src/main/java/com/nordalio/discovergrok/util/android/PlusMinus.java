/*
 * Compound view that inflates the plus_minus_box layout into itself and exposes its minus and plus
 * TextViews to callers. Both constructors run the same initialization, so the children are in
 * place as soon as construction returns.
 */
package com.nordalio.discovergrok.util.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nordalio.discovergrok.R;

public class PlusMinus extends TableLayout
{
    private TextView mMinus;
    private TextView mPlus;

    public PlusMinus(Context context)
    {
        super(context);
        initialize();
    }

    public PlusMinus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    private void initialize()
    {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plus_minus_box, this, true);

        // These lookups only work because the inflate call just above attaches the layout's views
        // to this TableLayout; each field is null if the layout lacks that id.
        mMinus = (TextView) findViewById(R.id.minus);
        mPlus  = (TextView) findViewById(R.id.plus);
    }

    public TextView getMinusTextView()
    {
        return mMinus;
    }

    public TextView getPlusTextView()
    {
        return mPlus;
    }
}
