// Stand-in for FairBid's impression data: carries nothing the app reads.
package com.fyber.fairbid.ads;

public class ImpressionData {
}
