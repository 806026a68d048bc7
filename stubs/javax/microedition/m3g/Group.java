// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Group extends Node {
    public void addChild(Node child) {}
}
