package com.melnerex.driverassistancesystem.openCV;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Draws the tests' synthetic frames: dark squares (the vehicles) on a light ground. */
final class Frames {
    static final String MODEL = "src/test/resources/vehicle_cascade.xml";

    private Frames() {
    }

    /** squares holds x, y and side of each square. */
    static Mat frame(int type, int width, int height, int... squares) {
        Mat m = new Mat(height, width, type, new Scalar(200, 200, 200, 255));
        for (int i = 0; i < squares.length; i += 3) {
            Point from = new Point(squares[i], squares[i + 1]);
            Point to = new Point(squares[i] + squares[i + 2] - 1, squares[i + 1] + squares[i + 2] - 1);
            Imgproc.rectangle(m, from, to, new Scalar(40, 40, 40, 255), -1);
        }
        return m;
    }
}
