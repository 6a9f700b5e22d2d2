// Stand-in for AdMob's ad error: carries nothing the app reads.
package com.google.android.gms.ads;

public class AdError {
}
