package app.image;

/** The result of loading an image. */
public interface ImageResult {
    /** The loaded image. */
    Object getValue();
}
