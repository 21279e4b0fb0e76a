package com.telsavia.workbook.CustomView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The maths screen's writing pad: the same pad as DrawLineCanvas.
 */
public class MathDrawLineCanvas extends DrawLineCanvas {
    public MathDrawLineCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
