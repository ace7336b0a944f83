/*
 * Filters launcher action strings. The known food, water, diary and meal actions pass through
 * unchanged, and anything else, including null, becomes null.
 */
package ru.ralvevio.diary;

final class LauncherAction {
  static String normalize(String action) {
    if (action == null) return null;
    switch (action) {
      case "food":
      case "water":
      case "diary":
      case "meal:breakfast":
      case "meal:lunch":
      case "meal:dinner":
      case "meal:snack":
        return action;
      default:
        return null;
    }
  }

  private LauncherAction() {}
}
