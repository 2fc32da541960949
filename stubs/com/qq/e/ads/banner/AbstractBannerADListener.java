/*
 * Stand-in for the Tencent GDT ads SDK (com.qq.e.ads), which no registry serves: a plain stand-in;
 * it shows nothing and reports that no ad came.
 */
package com.qq.e.ads.banner;

/** Told whether a {@link BannerView} received an ad. */
public abstract class AbstractBannerADListener {

    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();
}
