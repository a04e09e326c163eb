package models;

/**
 * A point in the plane for the visualizers' shapes; angle 0 points along +y.
 */
public class PolarPoint {
    public double x;
    public double y;

    public PolarPoint() {
    }

    public PolarPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    // The unit vector at the given angle (radians).
    public PolarPoint(double angle) {
        this(Math.sin(angle), Math.cos(angle));
    }

    public void setRadius(double radius) {
        double length = Math.hypot(x, y);
        if (length > 0) {
            x = x * radius / length;
            y = y * radius / length;
        }
    }

    // Rotates about the origin by the angle (radians).
    public void rotate(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double newX = x * cos - y * sin;
        y = x * sin + y * cos;
        x = newX;
    }

    public void add(PolarPoint p) {
        x += p.x;
        y += p.y;
    }

    public PolarPoint copy() {
        return new PolarPoint(x, y);
    }

    public static PolarPoint midpoint(PolarPoint a, PolarPoint b) {
        return new PolarPoint((a.x + b.x) / 2, (a.y + b.y) / 2);
    }
}
