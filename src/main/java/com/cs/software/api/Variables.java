package com.cs.software.api;

public class Variables
{
  /** Name of the MySQL-protocol pool that was connected last. */
  public static String DS_MYSQL;
}
