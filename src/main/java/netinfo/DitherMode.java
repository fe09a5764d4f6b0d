/*
 * Enumerates two modes, Dithering and Threshold, as plain constants without fields.
 */
package netinfo;

public enum DitherMode {
    Dithering,
    Threshold;
}
