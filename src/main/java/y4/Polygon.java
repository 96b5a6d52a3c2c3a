package y4;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class Polygon extends MatOfPoint {
    public void setPoints(Point... points) {
        fromArray(points);
    }
}
