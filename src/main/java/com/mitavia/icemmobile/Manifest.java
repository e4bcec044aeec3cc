package com.mitavia.icemmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission value carries the application id, not this class's package name.
   */
  public static final class permission {
    /**
     * Permission to receive C2D messages from the registered parent.
     * <p>
     * Value: "com.accantosystems.icemmobile.permission.C2D_MESSAGE"
     */
    public static final String C2D_MESSAGE = "com.accantosystems.icemmobile.permission.C2D_MESSAGE";
  }
}
