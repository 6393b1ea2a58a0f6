package org.velritor.extension.uglytapjoy;

// Wrapper for Resources (R) required for my extension
public final class R {
    public static final class string {
		public static final int coinsearned = 0x7f06002c;
		
		public static final int ok			= 0x7f06002d;
        
        public static final int ratingno	= 0x7f06002e;
        public static final int ratingyes	= 0x7f06002f;
        public static final int ratingprompt= 0x7f060030;
    }
}
