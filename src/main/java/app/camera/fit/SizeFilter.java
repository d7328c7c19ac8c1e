/*
 * Declares an empty interface with no methods.
 */
package app.camera.fit;

public interface SizeFilter {
}
