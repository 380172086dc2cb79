/*
 * Makes an object from a class name through its no-argument constructor, loading each class once
 * into a static map that every ClassCache shares.
 */
package com.cs.software.engine.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassCache
{
  private static Map<String,Class<?>> classMap = new ConcurrentHashMap<String,Class<?>>();

  public Object generateObject( String aClassName ) throws Exception
  {
    Class<?> cls = classMap.get( aClassName );
    if( cls == null )
    {
      cls = Class.forName( aClassName );
      classMap.put( aClassName, cls );
    }
    return cls.getDeclaredConstructor().newInstance();
  }
}
