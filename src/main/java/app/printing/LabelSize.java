package app.printing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Supported paper and label sizes. */
public enum LabelSize {
  K58,
  K76,
  K80,
  LABEL_50X30,
  LABEL_60X40;

  /**
   * Safely parses a string (case-insensitive) into a {@link LabelSize}.
   * Defaults to {@link #K80}.
   */
  @NonNull
  public static LabelSize fromName(@Nullable String name) {
    // A null name and any name that does not match a constant both give K80.
    if (name == null) return K80;
    String normalized = name.toUpperCase();
    // The short forms "50x30" and "60x40" are mapped by hand because they do not match the enum
    // constant names.
    if ("50X30".equals(normalized)) return LABEL_50X30;
    if ("60X40".equals(normalized)) return LABEL_60X40;
    
    try {
      return LabelSize.valueOf(normalized);
    } catch (IllegalArgumentException ignored) {
      return K80; // Default fallback
    }
  }
}
