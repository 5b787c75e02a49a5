/*
 * An immutable catalog entry: id, display name, artwork and download URLs, sort order and enabled
 * flag, plus optional compatibility limits. The short constructor leaves the limits null and marks
 * the metadata as valid.
 */
package com.project.aio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CatalogApp {
  public final String id;
  public final String name;
  public final String artworkUrl;
  public final String downloadUrl;
  public final int order;
  public final boolean enabled;
  /** Optional catalog compatibility metadata; null when not declared. */
  public final Integer minSdk;
  /**
   * Null when the short constructor is used.
   */
  public final Integer minFireOs;
  /**
   * Null when not given; otherwise an unmodifiable copy of the caller's list.
   */
  public final List<String> supportedDeviceTypes;
  /** Whether the compatibility metadata is well-formed; true by default. */
  public final boolean compatibilityMetadataValid;

  public CatalogApp(String id, String name, String artworkUrl, String downloadUrl, int order, boolean enabled) {
    this(id, name, artworkUrl, downloadUrl, order, enabled,
        null, null, null, true);
  }

  public CatalogApp(
      String id,
      String name,
      String artworkUrl,
      String downloadUrl,
      int order,
      boolean enabled,
      Integer minSdk,
      Integer minFireOs,
      List<String> supportedDeviceTypes,
      boolean compatibilityMetadataValid) {
    this.id = id;
    this.name = name;
    this.artworkUrl = artworkUrl;
    this.downloadUrl = downloadUrl;
    this.order = order;
    this.enabled = enabled;
    this.minSdk = minSdk;
    this.minFireOs = minFireOs;
    // Copying the list before wrapping it means later changes to the caller's list do not show
    // through, and a null list stays null.
    this.supportedDeviceTypes = supportedDeviceTypes == null
        ? null
        : Collections.unmodifiableList(new ArrayList<>(supportedDeviceTypes));
    this.compatibilityMetadataValid = compatibilityMetadataValid;
  }
}
