// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) {}
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {}
    public void setNormals(VertexArray normals) {} public void setColors(VertexArray colors) {} public void setDefaultColor(int argb) {}
}
