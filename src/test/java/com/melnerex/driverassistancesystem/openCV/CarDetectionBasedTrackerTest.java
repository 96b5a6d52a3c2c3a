/*
 * Tests the tracker alone on 200 x 120 grayscale frames of dark squares. It covers one vehicle's
 * run of types, distinct ids, the size bounds, the stopped state and a bad model path. A new
 * tracker is started before each test, and every detect call refills the three shared output Mats.
 */
package com.melnerex.driverassistancesystem.openCV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;

import nu.pattern.OpenCV;

public class CarDetectionBasedTrackerTest {
    private final MatOfRect boxes = new MatOfRect();
    private final MatOfInt ids = new MatOfInt();
    private final MatOfInt types = new MatOfInt();
    private CarDetectionBasedTracker tracker;

    @BeforeClass
    public static void loadOpenCV() {
        OpenCV.loadLocally();
    }

    @Before
    public void startTracker() {
        tracker = new CarDetectionBasedTracker(Frames.MODEL, 0);
        tracker.start();
    }

    /**
     * squares come in triples of x, y and side; passing none gives an empty frame.
     */
    private void detect(int... squares) {
        tracker.detect(Frames.frame(CvType.CV_8UC1, 200, 120, squares), boxes, ids, types);
    }

    @Test
    public void vehicleAppearsIsSeenAgainMissedAndGone() {
        detect(60, 30, 40);
        assertArrayEquals(new int[]{1}, ids.toArray());
        assertArrayEquals(new int[]{0}, types.toArray());
        // The square moves by (2, 1), so it still overlaps the old box and the same track matches.
        detect(62, 31, 40);
        assertArrayEquals(new int[]{1}, types.toArray());
        int lastX = boxes.toArray()[0].x;

        // Misses one to three stay within MAX_MISSES, so the track is shown at its last box.
        for (int miss = 1; miss <= 3; miss++) {
            detect();
            assertArrayEquals(new int[]{2}, types.toArray());
            assertEquals(lastX, boxes.toArray()[0].x);
        }
        // The fourth miss exceeds 3, so the track is reported once with type 3 and then dropped.
        detect();
        assertArrayEquals(new int[]{1}, ids.toArray());
        assertArrayEquals(new int[]{3}, types.toArray());
        detect();
        assertTrue(boxes.empty() && ids.empty());

        // nextId only grows, so the new track gets 2.
        detect(60, 30, 40);
        assertArrayEquals("ids are not reused", new int[]{2}, ids.toArray());
    }

    @Test
    public void twoVehiclesGetDifferentIds() {
        // Both squares are new in one frame, and each unclaimed box takes the next id.
        detect(10, 30, 40, 120, 30, 40);
        int[] found = ids.toArray();
        assertEquals(2, found.length);
        assertNotEquals(found[0], found[1]);
    }

    @Test
    public void sizeBoundsKeepVehiclesOut() {
        // A 60-pixel minimum keeps the 40-pixel square out, and so does a 40-pixel maximum; a
        // 60-pixel maximum lets it in.
        tracker.setMinSize(60);
        detect(60, 30, 40);
        assertTrue(boxes.empty());
        tracker.setMinSize(0);
        tracker.setMaxSize(40);
        detect(60, 30, 40);
        assertTrue(boxes.empty());
        tracker.setMaxSize(60);
        detect(60, 30, 40);
        assertEquals(1, boxes.toArray().length);
    }

    @Test
    public void nothingIsDetectedWhileStopped() {
        tracker.stop();
        detect(60, 30, 40);
        assertTrue(boxes.empty());
        tracker.start();
        detect(60, 30, 40);
        assertEquals(1, boxes.toArray().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingModelIsRefused() {
        new CarDetectionBasedTracker("no-such-model.xml", 0);
    }
}
