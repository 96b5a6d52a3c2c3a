/*
 * Runs the whole CarTracker through processFrame on 320 x 240 four-channel frames of dark squares,
 * with a Robolectric application as its context. It checks the result by searching the returned
 * frame for exact colours. The tests cover the brake alert, day and night colours, the rear-mode
 * label for three focal lengths, the box kept while a vehicle is missed, and which part of the
 * frame each mode watches.
 */
package com.melnerex.driverassistancesystem.openCV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SizeF;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nu.pattern.OpenCV;

@RunWith(RobolectricTestRunner.class)
public class CarTrackerTest {
    /**
     * B, G, R, A order; drawn uses each colour as both inRange bounds, so pixels must match
     * exactly.
     */
    private static final Scalar GREEN = new Scalar(72, 159, 116, 255);
    private static final Scalar DARK_BLUE = new Scalar(100, 0, 0, 0);
    private static final Scalar WHITE = new Scalar(255, 255, 255, 255);
    private static final Scalar RED = new Scalar(0, 0, 255, 255);
    private static final Scalar DARK_RED = new Scalar(0, 0, 100, 255);
    private static final Scalar BLUE = new Scalar(255, 0, 0, 255);

    private CarTracker tracker;

    @BeforeClass
    public static void loadOpenCV() {
        OpenCV.loadLocally();
    }

    /** Starts a tracker as the app does; the distance is focalLength * 720000 / box height. */
    private void start(double focalLength, boolean rearMode) {
        tracker = new CarTracker(RuntimeEnvironment.getApplication());
        tracker.loadModel(Frames.MODEL);
        tracker.setCameraParams(focalLength, 320, 240, new SizeF(6, 1));
        if (rearMode) {
            tracker.setRearMode(true);
        } else {
            tracker.setActive(true);
        }
        tracker.setFrameSize(320, 240);
    }

    /** Runs the frames through processFrame and returns the last frame that it returns. */
    private Mat run(int frames, int... squares) {
        Mat out = null;
        for (int i = 0; i < frames; i++) {
            out = tracker.processFrame(Frames.frame(CvType.CV_8UC4, 320, 240, squares));
        }
        return out;
    }

    /**
     * For side 40 this gives (140, 100, 40), a square centred on (160, 120).
     */
    private static int[] centred(int side) {
        return new int[]{160 - side / 2, 120 - side / 2, side};
    }

    /** The bounds of the pixels of the frame in exactly that colour; empty when there are none. */
    private static Rect drawn(Mat frame, Scalar color) {
        Mat mask = new Mat();
        Core.inRange(frame, color, color, mask);
        return Imgproc.boundingRect(mask);
    }

    @Test
    public void activeModeRaisesTheBrakeAlertOnceWhenAVehicleClosesIn() {
        // If the box height matched the side, the distance would be 4 * 720000 / 40 = 72000 at
        // first and 48000 once the side reaches 60.
        start(4, false);
        run(4, centred(40));
        assertFalse(tracker.consumeBrakeAlert());

        for (int side : new int[]{44, 52, 60, 60, 60}) {
            run(1, centred(side));
        }
        assertTrue(tracker.consumeBrakeAlert());
        // Consuming clears the alert, so a second call returns false.
        assertFalse(tracker.consumeBrakeAlert());
    }

    @Test
    public void activeModeDrawsTheBoxAndDistanceInDayOrNightColours() {
        start(4, false);
        Mat day = run(2, centred(40));
        // At the centre, blue is 0.3 * 72 + 0.7 * 40 = 49.6, green 75.7 and red 62.8, which round
        // to 50, 76 and 63.
        Rect box = drawn(day, GREEN);
        // The fill is 0.3 GREEN over the dark body
        assertArrayEquals(new double[]{50, 76, 63, 255}, day.get(box.y + box.height / 2, box.x + box.width / 2), 0);
        assertFalse(drawn(day.rowRange(0, box.y), WHITE).empty());

        tracker.setNightMode(true);
        Mat night = run(1, centred(40));
        assertTrue(drawn(night, GREEN).empty());
        assertFalse(drawn(night, DARK_BLUE).empty());
    }

    @Test
    public void rearModeAdvisesFollowingAcceleratingOrBraking() {
        // At a 40-pixel box these give distances of 63000, 126000 and 18000; only the middle one
        // expects a red label.
        double[] focalLengths = {3.5, 7, 1};
        Scalar[] labels = {RED, BLUE, BLUE};
        for (int i = 0; i < focalLengths.length; i++) {
            start(focalLengths[i], true);
            Mat out = run(2, centred(40));
            double[] fill = out.get(120, 160);
            assertTrue(fill[2] > fill[1] + 50);
            assertFalse(drawn(out.rowRange(230, 240), RED).empty());
            assertFalse(drawn(out.rowRange(200, 240), DARK_RED).empty());

            Mat label = out.rowRange(0, 60);
            assertFalse(drawn(label, labels[i]).empty());
            assertTrue(drawn(label, labels[i] == RED ? BLUE : RED).empty());
        }
    }

    @Test
    public void rearModeDrawsTheLastBoxWhileTheVehicleIsMissed() {
        start(3.5, true);
        run(2, centred(40));
        // One empty frame is a miss, yet the fill stays red at the old box. Four more make five
        // misses in a row, and then no red is left.
        double[] fill = run(1).get(120, 160);
        assertTrue(fill[2] > fill[1] + 50);
        assertTrue(drawn(run(4), RED).empty());
    }

    @Test
    public void rearModeWatchesTheMiddleOnly() {
        // In active mode a square at the left edge gets a green box, while one near the top middle
        // gets none. After the switch to rear mode, the left square is not drawn in red.
        start(4, false);
        assertFalse(drawn(run(2, 10, 100, 40), GREEN).empty());
        assertTrue(drawn(run(2, 140, 5, 40), GREEN).empty());

        tracker.setRearMode(true);
        tracker.setFrameSize(320, 240);
        assertTrue(drawn(run(2, 10, 100, 40), RED).empty());
    }
}
