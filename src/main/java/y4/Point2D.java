package y4;

import org.opencv.core.Point;

public class Point2D extends Point {
    public Point2D() {
    }

    public Point2D(double x, double y) {
        super(x, y);
    }
}
