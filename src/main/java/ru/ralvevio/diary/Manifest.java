/*
 * Declares one permission-name string constant, nested the way Android's Manifest.permission class
 * is.
 */
package ru.ralvevio.diary;

public final class Manifest {
  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "ru.ralvevio.diary.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
