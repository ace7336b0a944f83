/*
 * Deletes leftover model files and captured photos that match fixed name patterns in two named
 * subdirectories. It reports true only when both passes succeed, and it skips anything whose
 * canonical path differs from its absolute path.
 */
package ru.ralvevio.diary;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

final class LegacyClassifierCleanup {
  private static final Pattern MODEL_FILES = Pattern.compile(
      "(?:food-v1\\.tflite|food--?[0-9]+\\.partial|"
          + "siglip2-base-224-f4c05fa6\\.tflite|siglip2--?[0-9]+\\.partial)");
  private static final Pattern CAPTURE_FILES = Pattern.compile(
      "capture-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.jpg");

  static boolean removeKnownFiles(File modelRoot, File captureRoot) {
    // Both passes always run; the results are combined only afterwards.
    boolean models = removeNamedFiles(modelRoot, "food-vision", MODEL_FILES);
    boolean captures = removeNamedFiles(captureRoot, "food-camera", CAPTURE_FILES);
    return models && captures;
  }

  private static boolean removeNamedFiles(
      File root, String directoryName, Pattern pattern) {
    if (root == null) return false;
    try {
      File canonicalRoot = root.getCanonicalFile();
      File directory = new File(canonicalRoot, directoryName).getAbsoluteFile();
      // Rejects the directory if it resolves elsewhere, for example through a symbolic link.
      if (!directory.getCanonicalFile().equals(directory)) return false;
      // A missing directory means there is nothing to remove and counts as success.
      if (!directory.exists()) return true;
      if (!directory.isDirectory()) return false;
      String[] names = directory.list();
      if (names == null) return false;
      boolean removed = true;
      for (String name : names) {
        if (!pattern.matcher(name).matches()) continue;
        File file = new File(directory, name).getAbsoluteFile();
        // A matching name that resolves elsewhere or is not a regular file is left in place and
        // marks the pass as failed.
        if (!file.getCanonicalFile().equals(file) || !file.isFile()) {
          removed = false;
          continue;
        }
        // A failed delete counts as a failure only if the file still exists afterwards.
        if (!file.delete() && file.exists()) removed = false;
      }
      return removed;
    } catch (IOException | SecurityException ignored) {
      return false;
    }
  }

  private LegacyClassifierCleanup() {}
}
