// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

/**
 * Keeps only the textures: the layer, compositing mode, fog, polygon mode and material given here
 * are dropped, while JSR-184 stores each of them.
 */
public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[4];
    public void setLayer(int layer) {} public void setCompositingMode(CompositingMode mode) {}
    public void setFog(Fog fog) {} public void setPolygonMode(PolygonMode mode) {} public void setMaterial(Material material) {}
    public void setTexture(int index, Texture2D texture) { textures[index] = texture; }
    public Texture2D getTexture(int index) { return textures[index]; }
}
