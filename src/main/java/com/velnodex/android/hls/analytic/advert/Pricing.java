/*
 * Holds an advert's VAST pricing as three strings, value, currency and pricing model, kept exactly
 * as given, with no parsing or checks, so any of them may be null.
 */
package com.velnodex.android.hls.analytic.advert;

/**
 * The VAST pricing of an advert.
 */
public class Pricing
{
    private final String mValue;
    private final String mCurrency;
    private final String mPricingModel;

    public Pricing(String value, String currency, String pricingModel)
    {
        mValue = value;
        mCurrency = currency;
        mPricingModel = pricingModel;
    }

    public String getValue()
    {
        return mValue;
    }

    public String getCurrency()
    {
        return mCurrency;
    }

    public String getPricingModel()
    {
        return mPricingModel;
    }
}
