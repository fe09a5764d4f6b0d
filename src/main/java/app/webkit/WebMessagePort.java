package app.webkit;

/** One end of a message channel passed along with a {@link WebMessagePayload}. */
public abstract class WebMessagePort {
}
