/**
 * Caches strings by text id in TextCache's three parallel bucket arrays of keys, values and
 * per-entry flags, with each bucket holding its own small arrays. getText loads a missing text
 * with Screen.loadText and stores it, release clears only the value of one entry, and clearAll
 * empties every entry and discards the arrays. init sizes the table to 673 buckets and sets
 * bucketCount, which getText reuses to rebuild the arrays after clearAll.
 */
public final class TextStore {
	
	private static final int INITIAL_CAPACITY = 673;
	
	public static void init() {
		TextCache.keys = new int[INITIAL_CAPACITY][];
		TextCache.values = new Object[INITIAL_CAPACITY][];
		TextCache.entryFlags = new boolean[INITIAL_CAPACITY][];
		TextCache.bucketCount = INITIAL_CAPACITY;
	}
	
	public static String getText(int textID) {
		// Ids -1 and -2 are never cached: getText warns and returns null, and release ignores
		// them.
		if ( textID == -1 || textID == -2 ) {
			System.err.println("Warning: TID invalid or not included : " + textID + " (TextStore.get(int textID))");
			return null;
		}
		
		String res = (String) TextCache.get( textID );
		if ( res == null ) {
			if ( TextCache.get( textID ) == null ) {
				String text = Screen.loadText(textID);
				
				// Rebuilds empty arrays after clearAll, using the bucket count left by init.
				if ( TextCache.keys == null || TextCache.values == null || TextCache.entryFlags == null ) {
					TextCache.keys = new int[TextCache.bucketCount][];
					TextCache.values = new Object[TextCache.bucketCount][];
					TextCache.entryFlags = new boolean[TextCache.bucketCount][];
				}
				
				int g = TextCache.bucketOf( textID );
				int i = TextCache.indexOf( g, textID );
				
				// There are three insert cases. If indexOf finds the key, only its value is
				// replaced. If the bucket exists but indexOf missed, a linear scan updates a
				// match, or else the bucket is copied into arrays one entry longer with the new
				// entry last. If the bucket is empty, it gets one-entry arrays.
				if ( i != -1 ) {
					TextCache.values[g][i] = text;
				} else if ( TextCache.keys[g] != null ) {
					boolean found = false;
					for ( int j = 0; j < TextCache.keys[g].length; j++ ) {
						if ( TextCache.keys[g][j] == textID ) {
							TextCache.values[g][j] = text;
							TextCache.entryFlags[g][j] = true;
							found = true;
							break;
						}
					}
					
					if ( !found ) {
						// grow the bucket by one entry
						int[] keys = new int[TextCache.keys[g].length + 1];
						Object[] values = new Object[TextCache.values[g].length + 1];
						boolean[] flags = new boolean[TextCache.entryFlags[g].length + 1];
						for ( int j = 0; j < TextCache.keys[g].length; j++ ) {
							keys[j] = TextCache.keys[g][j];
							values[j] = TextCache.values[g][j];
							flags[j] = TextCache.entryFlags[g][j];
						}
						keys[keys.length - 1] = textID;
						values[values.length - 1] = text;
						flags[values.length - 1] = true;
						TextCache.keys[g] = keys;
						TextCache.values[g] = values;
						TextCache.entryFlags[g] = flags;
					}
				} else {
					TextCache.keys[g] = new int[1];
					TextCache.keys[g][0] = textID;
					TextCache.values[g] = new Object[1];
					TextCache.values[g][0] = text;
					TextCache.entryFlags[g] = new boolean[1];
					TextCache.entryFlags[g][0] = true;
				}
			}
			// Read back through TextCache.get so the caller receives what the cache now holds.
			res = (String) TextCache.get( textID );
		}

		return res;
	}
	
	public static void release(int textID, boolean finalRelease) {
		if ( textID == -1 || textID == -2 )
			return;
		
		if ( TextCache.values != null ) {
			int g = TextCache.bucketOf(textID);
			int i = TextCache.indexOf(g, textID);
			
			// Only the value is cleared; the key and its flag stay in the bucket.
			if ( i >= 0 ) {
				TextCache.values[g][i] = null;
			}
		}
	}
	
	public static void clearAll(boolean finalRelease) {
		// After each entry is cleared, all three arrays are dropped, so getText must rebuild them
		// before it can store again.
		if ( TextCache.values != null ) {
			for ( int g = 0; g < TextCache.keys.length; g++ )
				if ( TextCache.values[g] != null )
					for ( int i = 0; i < TextCache.values[g].length; i++ ) {
						TextCache.values[g][i] = null;
						TextCache.keys[g][i] = 0;
						TextCache.entryFlags[g][i] = true;
					}
			
			TextCache.values = null;
			TextCache.keys = null;
			TextCache.entryFlags = null;
		}
	}
}
