/*
 * Finds vehicles in grayscale frames with a cascade classifier and follows them by matching each
 * known track to the new box it overlaps most. detect pairs the tracks first, then turns unclaimed
 * boxes into new tracks, and fills three parallel output Mats with boxes, ids and types. detect
 * only searches between start and stop; otherwise it just empties the outputs. Ids come from one
 * counter that start never resets.
 */
package com.melnerex.driverassistancesystem.openCV;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Finds vehicles with an OpenCV cascade and follows each from frame to frame by box overlap. Each
 * vehicle is reported with a type: 0 when first seen, 1 when detected again, 2 when missed and
 * shown at its last box, 3 once when missed for more than MAX_MISSES frames, after which it is
 * forgotten.
 */
class CarDetectionBasedTracker {
    /**
     * The check is misses > 3, so a track is dropped on its fourth missed frame in a row.
     */
    private static final int MAX_MISSES = 3;

    private CascadeClassifier classifier;
    private int minSize;
    /**
     * Stays 0 until setMaxSize is called; the tests still find 40-pixel squares with it at 0.
     */
    private int maxSize;
    private boolean running;
    private int nextId = 1;
    private final List<Track> tracks = new ArrayList<>();

    private static class Track {
        final int id;
        Rect box;
        /**
         * Missed frames in a row; any match sets it back to 0.
         */
        int misses;

        Track(int id, Rect box) {
            this.id = id;
            this.box = box;
        }
    }

    CarDetectionBasedTracker(String modelPath, int minSize) {
        classifier = new CascadeClassifier(modelPath);
        if (classifier.empty()) {
            throw new IllegalArgumentException("Cannot load the cascade model " + modelPath);
        }
        this.minSize = minSize;
    }

    void setMinSize(int size) {
        minSize = size;
    }

    void setMaxSize(int size) {
        maxSize = size;
    }

    void start() {
        tracks.clear();
        running = true;
    }

    void stop() {
        running = false;
    }

    void release() {
        stop();
        tracks.clear();
        classifier = null;
    }

    void detect(Mat gray, MatOfRect boxes, MatOfInt ids, MatOfInt types) {
        List<Rect> found = new ArrayList<>();
        List<Integer> foundIds = new ArrayList<>();
        List<Integer> foundTypes = new ArrayList<>();

        if (running) {
            MatOfRect rects = new MatOfRect();
            // Scale step 1.1 and 3 neighbouring hits; boxes outside the min and max sizes are
            // skipped.
            classifier.detectMultiScale(gray, rects, 1.1, 3, 0, new Size(minSize, minSize), new Size(maxSize, maxSize));
            // Copied into an ArrayList so that matched boxes can be taken out below.
            List<Rect> detected = new ArrayList<>(rects.toList());
            rects.release();

            // Greedy: tracks in list order each take the box of largest shared area, and that box
            // is removed so no later track can take it. Since best starts at 0, a track that
            // overlaps nothing gets no match.
            for (Iterator<Track> it = tracks.iterator(); it.hasNext(); ) {
                Track track = it.next();
                Rect match = null;
                double best = 0;
                for (Rect r : detected) {
                    double overlap = overlap(track.box, r);
                    if (overlap > best) {
                        best = overlap;
                        match = r;
                    }
                }

                int type;
                if (match != null) {
                    detected.remove(match);
                    track.box = match;
                    track.misses = 0;
                    type = 1;
                } else if (++track.misses > MAX_MISSES) {
                    // The track leaves the list but is still reported below, once, at its last box
                    // with type 3.
                    it.remove();
                    type = 3;
                } else {
                    type = 2;
                }
                found.add(track.box);
                foundIds.add(track.id);
                foundTypes.add(type);
            }

            // Boxes that no track claimed start new tracks, listed after the old ones with type 0.
            for (Rect r : detected) {
                Track track = new Track(nextId++, r);
                tracks.add(track);
                found.add(r);
                foundIds.add(track.id);
                foundTypes.add(0);
            }
        }

        // fromList leaves a Mat as it was when the list is empty, so each is emptied first.
        boxes.release();
        ids.release();
        types.release();
        boxes.fromList(found);
        ids.fromList(foundIds);
        types.fromList(foundTypes);
    }

    /** The area that the two boxes share. */
    private static double overlap(Rect a, Rect b) {
        // Example: (60,30,40,40) and (62,31,40,40) give w = 100 - 62 = 38 and h = 70 - 31 = 39, so
        // 1482. Boxes that only touch give w or h of 0 and return 0.
        int w = Math.min(a.x + a.width, b.x + b.width) - Math.max(a.x, b.x);
        int h = Math.min(a.y + a.height, b.y + b.height) - Math.max(a.y, b.y);
        return w > 0 && h > 0 ? (double) w * h : 0;
    }
}
