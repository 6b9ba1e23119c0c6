/*
 * Decides whether the installed app is older than the minimum or the suggested version held in
 * data.android. Each check splits the remote string on dots, turns the pieces into integers with
 * parseVersion, and passes them to aboveLocal, which compares them part by part against the fixed
 * local version "1.25.0". getStoreLink returns the store entry from the same Data object. Data and
 * PlatformVersion are immutable holders filled only through their constructors.
 */
package com.brilarel.android.classes;

import com.brilarel.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class APIVersion {

  private final Data data;

  public APIVersion(final Data data) {
    this.data = data;
  }

  public boolean isBelowMinimumVersion() {
    // data.android.minimum must be non-null, because split is called on it directly. The regex
    // "\\." splits on a literal dot.
    final List<Integer> requiredVersionParts = parseVersion(data.android.minimum.split("\\."));
    return aboveLocal(requiredVersionParts);
  }

  public boolean isBelowSuggestedVersion() {
    final List<Integer> requiredVersionParts = parseVersion(data.android.suggested.split("\\."));
    return aboveLocal(requiredVersionParts);
  }

  // True when the required version is newer than the installed app version
  private boolean aboveLocal(final List<Integer> requiredVersionParts) {
    // The local version is fixed here and parses to [1, 25, 0].
    final List<Integer> versionParts = parseVersion("1.25.0".split("\\."));
    boolean isAboveVersion = false;
    // Stops at the first part where the remote part is higher, or breaks at the first part where
    // it is lower. Remote "1.26" gives true at index 1 (26 > 25). Remote "1.24.9" breaks at index
    // 1, giving false. Remote "1.25" skips the missing third part, giving false.
    for (int i = 0, count = Math.max(versionParts.size(), requiredVersionParts.size()); i < count && !isAboveVersion; ++i) {
      final Integer localPart = i < versionParts.size() ? versionParts.get(i) : null;
      final Integer remotePart = i < requiredVersionParts.size() ? requiredVersionParts.get(i) : null;
      if (localPart == null && remotePart != null) {
        isAboveVersion = true;
        continue;
      }
      if (localPart == null || remotePart == null) continue;
      if (remotePart < localPart) break;
      // Equal parts reset the flag to false and the loop moves on to the next part.
      isAboveVersion = remotePart > localPart;
    }
    return isAboveVersion;
  }

  private List<Integer> parseVersion(final String[] parts) {
    final List<Integer> versionParts = new ArrayList<Integer>();
    // Non-numeric parts are logged and dropped, which shifts later parts left: "1.x.3" becomes [1,
    // 3].
    for (final String part : parts) {
      try {
        versionParts.add(Integer.parseInt(part));
      } catch (final NumberFormatException exception) {
        Utils.logwtf(getClass(), exception.getLocalizedMessage());
      }
    }
    return versionParts;
  }

  public String getStoreLink() {
    return data.android.store;
  }

  @SuppressWarnings("UnusedDeclaration")
  private static class Data {

    private final PlatformVersion android;

    public Data(final PlatformVersion android) {
      this.android = android;
    }

    private static class PlatformVersion {

      private final String minimum;
      private final String suggested;
      private final String store;

      public PlatformVersion(final String minimum, final String suggested, final String store) {
        this.minimum = minimum;
        this.suggested = suggested;
        this.store = store;
      }

    }

  }

}
