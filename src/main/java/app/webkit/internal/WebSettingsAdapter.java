package app.webkit.internal;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

/** The compat settings calls, made on the provider's settings object. */
public class WebSettingsAdapter {
  /**
   * The provider's settings boundary, with the call the published boundary interface lacks; the
   * provider matches it by name and parameter types.
   */
  public interface SettingsBoundary extends WebSettingsBoundaryInterface {
    /**
     * The method name and parameter types must stay exactly as they are, or the provider finds no
     * match.
     */
    void setAlgorithmicDarkeningAllowed(boolean allow);
  }

  private final SettingsBoundary boundary;

  public WebSettingsAdapter(SettingsBoundary boundary) {
    this.boundary = boundary;
  }

  public void setForceDark(int forceDarkMode) {
    boundary.setForceDark(forceDarkMode);
  }

  /**
   * The compat name "strategy" maps to the boundary's setForceDarkBehavior.
   */
  public void setForceDarkStrategy(int forceDarkBehavior) {
    boundary.setForceDarkBehavior(forceDarkBehavior);
  }

  public void setAlgorithmicDarkeningAllowed(boolean allow) {
    boundary.setAlgorithmicDarkeningAllowed(allow);
  }
}
