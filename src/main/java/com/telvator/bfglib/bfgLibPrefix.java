/*
 * Packs a four-part library version into one int, one byte per part, with major in the top byte
 * and bugfix in the bottom. It defines a named constant for each release, and
 * BFGLIB_VERSION_CURRENT points at the newest one. Because the parts sit in descending byte
 * significance, comparing two packed values with < or > orders them by version as long as major
 * stays below 128, and every major used here is 6 or less.
 */
package com.telvator.bfglib;

public class bfgLibPrefix {

    /// Library Version Bit Packing Macro /////////////////

    private static int BFGLIB_VERSION_MAKER(int major, int minor, int maintenance, int bugfix) {
        // Each part is masked to its low 8 bits before shifting, so a value outside 0..255 wraps
        // instead of spilling into the neighbouring byte: 256 becomes 0 and -1 becomes 255.
        // Example: (6, 9, 3, 3) gives (6<<24) | (9<<16) | (3<<8) | 3 = 0x06090303 = 101253891.
        return ( (major & 0xFF) << 24) | ( (minor & 0xFF) << 16) | ( (maintenance & 0xFF) << 8) | (bugfix & 0xFF);
    }

    /// Public Version Defines ////////////////////////////

    public static final int BFGLIB_VERSION_6_9_3_3    = BFGLIB_VERSION_MAKER(6, 9, 3, 3);
    /**
     * These constants are computed by the static method during class initialization. The method
     * reads no static state, so declaration order does not change their values. Each name spells
     * out its parts, so BFGLIB_VERSION_6_9_3_2 packs to 0x06090302.
     */
    public static final int BFGLIB_VERSION_6_9_3_2    = BFGLIB_VERSION_MAKER(6, 9, 3, 2);
    public static final int BFGLIB_VERSION_6_9_3_1    = BFGLIB_VERSION_MAKER(6, 9, 3, 1);
    public static final int BFGLIB_VERSION_6_9_3_0    = BFGLIB_VERSION_MAKER(6, 9, 3, 0);
    public static final int BFGLIB_VERSION_6_9_2_1    = BFGLIB_VERSION_MAKER(6, 9, 2, 1);
    public static final int BFGLIB_VERSION_6_9_2_0    = BFGLIB_VERSION_MAKER(6, 9, 2, 0);
        public static final int BFGLIB_VERSION_6_9_1_0    = BFGLIB_VERSION_MAKER(6, 9, 1, 0);
    public static final int BFGLIB_VERSION_6_9_0_0    = BFGLIB_VERSION_MAKER(6, 9, 0, 0);
    public static final int BFGLIB_VERSION_6_8_0_0    = BFGLIB_VERSION_MAKER(6, 8, 0, 0);
	public static final int BFGLIB_VERSION_6_7_1_0 	  = BFGLIB_VERSION_MAKER(6, 7, 1, 0);
    public static final int BFGLIB_VERSION_6_7_0_0 	  = BFGLIB_VERSION_MAKER(6, 7, 0, 0);
    public static final int BFGLIB_VERSION_6_5_0_0	  = BFGLIB_VERSION_MAKER(6, 5, 0, 0);
    public static final int BFGLIB_VERSION_6_4_0_0    = BFGLIB_VERSION_MAKER(6, 4, 0, 0);
    public static final int BFGLIB_VERSION_6_3_1_0    = BFGLIB_VERSION_MAKER(6, 3, 1, 0);
    public static final int BFGLIB_VERSION_6_3_0_0    = BFGLIB_VERSION_MAKER(6, 3, 0, 0);
    public static final int BFGLIB_VERSION_6_2_0_5    = BFGLIB_VERSION_MAKER(6, 2, 0, 5);
    public static final int BFGLIB_VERSION_6_2_0_4    = BFGLIB_VERSION_MAKER(6, 2, 0, 4);
    public static final int BFGLIB_VERSION_6_2_0_3    = BFGLIB_VERSION_MAKER(6, 2, 0, 3);
    public static final int BFGLIB_VERSION_6_2_0_2    = BFGLIB_VERSION_MAKER(6, 2, 0, 2);
    public static final int BFGLIB_VERSION_6_2_0_1    = BFGLIB_VERSION_MAKER(6, 2, 0, 1);
    public static final int BFGLIB_VERSION_6_2_0_0    = BFGLIB_VERSION_MAKER(6, 2, 0, 0);
    public static final int BFGLIB_VERSION_6_1_0_3    = BFGLIB_VERSION_MAKER(6, 1, 0, 3);
    public static final int BFGLIB_VERSION_6_1_0_2    = BFGLIB_VERSION_MAKER(6, 1, 0, 2);
    public static final int BFGLIB_VERSION_6_1_0_1    = BFGLIB_VERSION_MAKER(6, 1, 0, 1);
    public static final int BFGLIB_VERSION_6_1_0_0    = BFGLIB_VERSION_MAKER(6, 1, 0, 0);
	public static final int BFGLIB_VERSION_6_0_5_0 	  = BFGLIB_VERSION_MAKER(6, 0, 5, 0);
	public static final int BFGLIB_VERSION_6_0_4_0	  = BFGLIB_VERSION_MAKER(6, 0, 4, 0);
    public static final int BFGLIB_VERSION_6_0_3_0    = BFGLIB_VERSION_MAKER(6, 0, 3, 0);
    public static final int BFGLIB_VERSION_6_0_2_0	  = BFGLIB_VERSION_MAKER(6, 0, 2, 0);
    public static final int BFGLIB_VERSION_6_0_1_0	  = BFGLIB_VERSION_MAKER(6, 0, 1, 0);
	public static final int BFGLIB_VERSION_6_0_0_0 	  = BFGLIB_VERSION_MAKER(6, 0, 0, 0);
	public static final int BFGLIB_VERSION_5_6_0_5 	  = BFGLIB_VERSION_MAKER(5, 6, 0, 5);
	public static final int BFGLIB_VERSION_5_6_0_4 	  = BFGLIB_VERSION_MAKER(5, 6, 0, 4);
	public static final int BFGLIB_VERSION_5_6_0_3 	  = BFGLIB_VERSION_MAKER(5, 6, 0, 3);
	public static final int BFGLIB_VERSION_5_6_0_2 	  = BFGLIB_VERSION_MAKER(5, 6, 0, 2);
	public static final int BFGLIB_VERSION_5_6_0_1 	  = BFGLIB_VERSION_MAKER(5, 6, 0, 1);
    public static final int BFGLIB_VERSION_5_6_0_0 	  = BFGLIB_VERSION_MAKER(5, 6, 0, 0);
	public static final int BFGLIB_VERSION_5_5_0_0 	  = BFGLIB_VERSION_MAKER(5, 5, 0, 0);
    public static final int BFGLIB_VERSION_5_4_0_0    = BFGLIB_VERSION_MAKER(5, 4, 0, 0);
    public static final int BFGLIB_VERSION_5_3_0_0    = BFGLIB_VERSION_MAKER(5, 3, 0, 0);
    public static final int BFGLIB_VERSION_5_2_1_0    = BFGLIB_VERSION_MAKER(5, 2, 1, 0);
    public static final int BFGLIB_VERSION_5_2_0_0    = BFGLIB_VERSION_MAKER(5, 2, 0, 0);
    public static final int BFGLIB_VERSION_5_1_0_1    = BFGLIB_VERSION_MAKER(5, 1, 0, 1);
    public static final int BFGLIB_VERSION_5_1_0_0	  = BFGLIB_VERSION_MAKER(5, 1, 0, 0);
    public static final int BFGLIB_VERSION_5_0_0_0	  = BFGLIB_VERSION_MAKER(5, 0, 0, 0);
    public static final int BFGLIB_VERSION_4_1_0_0    = BFGLIB_VERSION_MAKER(4, 1, 0, 0);
    public static final int BFGLIB_VERSION_4_0_0_0    = BFGLIB_VERSION_MAKER(4, 0, 0, 0);
    public static final int BFGLIB_VERSION_3_1_0_0    = BFGLIB_VERSION_MAKER(3, 1, 0, 0);
    public static final int BFGLIB_VERSION_3_0_0_0    = BFGLIB_VERSION_MAKER(3, 0, 0, 0);
    public static final int BFGLIB_VERSION_2_1_0_1    = BFGLIB_VERSION_MAKER(2, 1, 0, 1);
    public static final int BFGLIB_VERSION_2_2_1_0    = BFGLIB_VERSION_MAKER(2, 2, 1, 0);

	/**
	 * Holds 0x06090303. When a newer release constant is added above, this alias has to be moved
	 * to it so that code comparing against the current version sees the new value.
	 */
	public static final int BFGLIB_VERSION_CURRENT	  = BFGLIB_VERSION_6_9_3_3;
}
