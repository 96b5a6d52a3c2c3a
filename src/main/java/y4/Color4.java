package y4;

import org.opencv.core.Scalar;

public class Color4 extends Scalar {
    public Color4(double v0, double v1, double v2, double v3) {
        super(v0, v1, v2, v3);
    }
}
