// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

/**
 * Ignores the image, so a null image or one with sizes that are not powers of two passes here,
 * while JSR-184 rejects both.
 */
public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208, FILTER_NEAREST = 210, FUNC_REPLACE = 228, WRAP_REPEAT = 241;
    public Texture2D(Image2D image) {}
    public void setFiltering(int levelFilter, int imageFilter) {} public void setWrapping(int wrapS, int wrapT) {}
    public void setImage(Image2D image) {} public void setBlending(int func) {} public void setBlendColor(int rgb) {}
}
