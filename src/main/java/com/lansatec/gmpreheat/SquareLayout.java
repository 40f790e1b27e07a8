/*
 * Forces its size to aspectRatio (width over height) by shrinking whichever side is too large,
 * then measures its children at that exact size.
 */
package com.lansatec.gmpreheat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public int aspectRatio = 1;

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With ratio 1, a 1000 by 400 space becomes 400 by 400, and a 300 by 800 space becomes 300
        // by 300.
        if(originalWidth>(int)(aspectRatio*originalHeight+0.5)) originalWidth = (int)(aspectRatio*originalHeight+0.5);
        else
            originalHeight = (int)(originalWidth/aspectRatio+0.5);

        super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
               MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));

    }
}
