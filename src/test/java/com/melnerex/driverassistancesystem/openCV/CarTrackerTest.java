package com.melnerex.driverassistancesystem.openCV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SizeF;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nu.pattern.OpenCV;

@RunWith(RobolectricTestRunner.class)
public class CarTrackerTest {
    private static final Scalar GREEN = new Scalar(72, 159, 116, 255);

    private CarTracker tracker;

    @BeforeClass
    public static void loadOpenCV() {
        OpenCV.loadLocally();
    }

    @Before
    public void createTracker() {
        tracker = new CarTracker(RuntimeEnvironment.getApplication());
        tracker.loadModel(Frames.MODEL);
        tracker.setCameraParams(4, 320, 240, new SizeF(6, 1));
    }

    /** Runs the frames through processFrame and returns the last frame that it returns. */
    private Mat run(int frames, int... squares) {
        Mat out = null;
        for (int i = 0; i < frames; i++) {
            out = tracker.processFrame(Frames.frame(CvType.CV_8UC4, 320, 240, squares));
        }
        return out;
    }

    private static int count(Mat frame, Scalar color) {
        Mat mask = new Mat();
        Core.inRange(frame, color, color, mask);
        return Core.countNonZero(mask);
    }

    @Test
    public void activeModeDrawsTheBoxOfAVehicleInsideTheRegionOnly() {
        tracker.setActive(true);
        tracker.setFrameSize(320, 240);
        assertTrue(count(run(2, 140, 90, 40), GREEN) > 0);
        assertEquals(0, count(run(2, 140, 5, 40), GREEN));
    }
}
