/*
 * A string-to-string HashMap guarded by a single lock. It keeps a sorted key list that is built on
 * demand and cached until the next put or remove clears it. Null or empty keys and null values are
 * refused.
 */
package cl.mivavel.app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final public class LockedStringMap
{
  private final HashMap<String, String> map;

  private final ReentrantLock lock;

  private List<String> sortedKeys;

  public LockedStringMap( )
  {
    map = new HashMap<String, String>( );
    lock = new ReentrantLock( );
    sortedKeys = null;
  }

  final public String get(String key)
  {
    if(key == null || key.isEmpty())
      throw new NullPointerException("key is null or empty");
    lock.lock( );
    try { return map.get(key); }
    finally { lock.unlock( ); } 
  }

  final public void put(String key, String value)
  {
    if(key == null || key.isEmpty())
      throw new NullPointerException("key is null or empty");
    if(value == null)
      throw new NullPointerException("value is null");
    lock.lock( );
    try /* creating new entry */
    {
      map.put(key, value);
      sortedKeys = null;
    }
    finally { lock.unlock( ); } 
  }

  final public void remove(String key)
  {
    if(key == null || key.isEmpty())
      throw new NullPointerException("key is null or empty");
    lock.lock( );
    try /* removing the entry */
    {
      map.remove(key);
      sortedKeys = null;
    }
    finally { lock.unlock( ); } 
  }

  final public Collection<String> keys( )
  {
    List<String> keys;

    lock.lock( );
    try /* updating the keys */
    {
      if(sortedKeys == null)
      {
        // The list is rebuilt only after a change. Calls with no change in between receive the
        // same list instance.
        sortedKeys = new ArrayList<String>(map.keySet( ));
        Collections.sort(sortedKeys);
      }
      keys = sortedKeys;
    }
    finally { lock.unlock( ); } 
    return keys;
  }
}
