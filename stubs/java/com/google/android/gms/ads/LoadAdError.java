// Stand-in for AdMob's load error: given to onAdFailedToLoad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
