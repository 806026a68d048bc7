// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class MorphingMesh extends Mesh {
    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets, IndexBuffer[] submeshes, Appearance[] appearances) { super(base, submeshes, appearances); }
    public void setWeights(float[] weights) {}
}
