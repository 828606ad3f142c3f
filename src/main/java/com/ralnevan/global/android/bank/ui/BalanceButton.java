package com.ralnevan.global.android.bank.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * A button that shows the user's balance. initialize sizes it and starts the first update; update
 * reads the balance again and redraws; getImage is the drawn picture.
 */
@PublicAPI
public abstract class BalanceButton extends ImageView {

    public BalanceButton(Context context) {
        super(context);
    }

    public BalanceButton(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public BalanceButton(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    public abstract void initialize(int width, int height);

    public abstract void update();

    public abstract Bitmap getImage();
}
