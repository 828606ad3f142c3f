/*
 * Builds a String-to-String map by pairing keys and values by position, stopping at the end of the
 * shorter list; if either list is null, the result is an empty map.
 */
package com.ralnevan.ww.android.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HashMapHelper
{
    public static HashMap<String, String>makeHashMapFromKeysAndValues( List<String> keys, List<String> values )
    {
        HashMap<String, String> returnMap;

        if ( ( keys == null ) || ( values == null ) )
        {
            returnMap = new HashMap<String, String>();
        }
        else
        {
            final int keysCount = keys.size();
            final int valuesCount = values.size();

            // Extra items in the longer list are ignored: 3 keys and 2 values give 2 pairs. A
            // repeated key keeps its last value, so the map can hold fewer than count entries.
            final int count = Math.min( keysCount, valuesCount );
            returnMap = new HashMap<String, String>( count );

            final Iterator<String> valuesIterator = ( values.iterator() );
            final Iterator<String> keysIterator = ( keys.iterator() );
            for ( int i = 0; i < count; ++i )
            {
                returnMap.put( keysIterator.next(), valuesIterator.next() );
            }
        }

        return returnMap;
    }
}
