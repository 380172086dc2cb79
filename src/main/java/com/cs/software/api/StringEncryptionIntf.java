package com.cs.software.api;

/** Implemented by the caller, named in the setup's EncryptClassName. */
public interface StringEncryptionIntf
{
  public String decryptString( String aValue ) throws Exception;
}
