// Stand-in for the M3G API (JSR-184), not a renderer.
package javax.microedition.m3g;

public class Light extends Node {
    public void setAttenuation(float constant, float linear, float quadratic) {} public void setColor(int rgb) {}
    public void setMode(int mode) {} public void setIntensity(float intensity) {}
    public void setSpotAngle(float angle) {} public void setSpotExponent(float exponent) {}
}
