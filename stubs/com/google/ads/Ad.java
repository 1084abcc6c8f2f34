// Stand-in for the ad network SDK: an ad that reports to an AdListener.
package com.google.ads;

public interface Ad {
}
