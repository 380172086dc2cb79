/*
 * Marker qualifier annotation with no members, used to distinguish injection points.
 */
package com.cs.software.engine.datastore;

import javax.inject.Qualifier;

@Qualifier
public @interface DataStoreUtilTag
{
  
}
