/*
 * A RelativeLayout that fills itself with the bank button layout and exposes its price, currency
 * and overlay views as public fields for callers to set. Click listeners are attached to the
 * overlay image instead of the layout itself.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;

/**
 * A bank purchase button inflated from the ralnevan_bank_button layout; both constructors inflate
 * and look up the same three views.
 */
public class USBankItemButton extends RelativeLayout {

    /**
     * These fields are resolved by resource name at runtime through RalnevanResource. findViewById
     * returns null if the inflated layout has no view with that id.
     */
    public TextView priceView;
    public TextView currencyView;

    public ImageView imageView;

    public USBankItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(RalnevanResource.getResourceLayout("ralnevan_bank_button"), this);
        priceView = (TextView) findViewById(RalnevanResource.getResourceId("priceText"));
        // The currency field is bound to the view named "valueText", not to a currency-named id.
        currencyView = (TextView) findViewById(RalnevanResource.getResourceId("valueText"));
        imageView = (ImageView) findViewById(RalnevanResource.getResourceId("onClickOverlay"));

    }

    public USBankItemButton(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(RalnevanResource.getResourceLayout("ralnevan_bank_button"), this);
        priceView = (TextView) findViewById(RalnevanResource.getResourceId("priceText"));
        currencyView = (TextView) findViewById(RalnevanResource.getResourceId("valueText"));
        imageView = (ImageView) findViewById(RalnevanResource.getResourceId("onClickOverlay"));
    }

    /**
     * Redirects the listener to imageView, so it fires only when the overlay is clicked. This
     * relies on imageView being set, which both constructors do before any caller can reach this
     * method.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        imageView.setOnClickListener(l);
    }
}
