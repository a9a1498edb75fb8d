/* Stand-in for the ad SDK's checked exception for data that can't be read. */
package com.google.ads;

public class ao extends Exception {
}
