/*
 * Stand-in for the card vendor's Bluetooth reader library: MtuCard only declares a field of this type.
 */
package com.pradotec.sdk.bcrbtlib;

public class BCRBTLib {
}
