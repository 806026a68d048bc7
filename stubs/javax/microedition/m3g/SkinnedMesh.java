// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    public SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) { super(vertices, submeshes, appearances); }
    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {}
}
