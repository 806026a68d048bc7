// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setColor(int argb) {} public void setImage(Image2D image) {} public void setImageMode(int modeX, int modeY) {}
    public void setCrop(int cropX, int cropY, int width, int height) {}
    public void setDepthClearEnable(boolean enable) {} public void setColorClearEnable(boolean enable) {}
}
