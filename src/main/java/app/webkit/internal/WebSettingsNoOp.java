package app.webkit.internal;

/** Settings whose every call does nothing. */
public class WebSettingsNoOp extends WebSettingsAdapter {
  public WebSettingsNoOp() {
    // The null boundary is never read, because each of the three methods that would use it is
    // overridden below.
    super(null);
  }

  @Override
  public void setForceDark(int forceDarkMode) {}

  @Override
  public void setForceDarkStrategy(int forceDarkBehavior) {}

  @Override
  public void setAlgorithmicDarkeningAllowed(boolean allow) {}
}
