package y4;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class BoundingBox extends Rect {
    public BoundingBox(Rect r) {
        super(r.x, r.y, r.width, r.height);
    }

    public Point topLeft() {
        return tl();
    }

    public Point bottomRight() {
        return br();
    }
}
