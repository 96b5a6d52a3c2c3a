/*
 * Draws driving aids onto camera frames from vehicle detections, in one of two modes that share a
 * region of interest, a detector and a list of past detections. Each frame passes through
 * processFrame, which crops the region, converts it to gray, runs the detector and estimates a
 * distance from each box height. In active mode each detection with an id goes to recordDetection,
 * which keeps up to five distances per vehicle id, shades the box with its distance and may raise
 * a brake alert. In rear mode processDetection follows one vehicle id and draws guide lines, an
 * arrow and a follow, accelerate or brake hint. loadModel must run before setFrameSize and
 * processFrame, and the mode must be chosen before setFrameSize because the region depends on it.
 */
package com.melnerex.driverassistancesystem.openCV;

import android.content.Context;
import android.content.res.Resources;
import android.util.SizeF;

import com.melnerex.driverassistancesystem.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CarTracker {
    private final Context context;

    /**
     * Created by loadModel. setFrameSize starts it, and release stops and frees it.
     */
    private CarDetectionBasedTracker tracker;
    /**
     * processFrame replaces this with each incoming frame. Lines and arrows are drawn here in
     * full-frame coordinates.
     */
    private Mat frame;
    /**
     * A submat view of frame, so drawing or blending into it changes the frame that processFrame
     * returns.
     */
    private Mat roiFrame;
    private Mat grayFrame;
    /**
     * Receives a copy of roiFrame plus filled boxes, then is blended back at 30% to give a
     * translucent fill.
     */
    private Mat overlay;

    /**
     * Region of interest in full-frame pixels, set by setFrameSize. Adding roiLeft and roiTop maps
     * detector boxes onto the full frame.
     */
    private int roiLeft, roiRight, roiTop, roiBottom;
    private int frameHeight, frameWidth;
    /**
     * These camera values feed only the distance estimate in processFrame and are set by
     * setCameraParams.
     */
    private double focalLength;
    private SizeF sensorSize;

    /**
     * setActive clears rearMode, and setRearMode(true) clears active. With neither flag set,
     * processFrame only stores and returns the frame.
     */
    private boolean active;
    private boolean rearMode;
    private boolean nightMode;
    /**
     * Set by recordDetection. Cleared by consumeBrakeAlert or setActive(true).
     */
    private boolean brakeAlert;

    private static final Scalar DARK_BLUE = new Scalar(100, 0, 0, 0);
    private static final Scalar GRAY = new Scalar(100, 100, 100, 0);
    private static final Scalar RED = new Scalar(0, 0, 255, 255);
    private static final Scalar DARK_RED = new Scalar(0, 0, 100, 255);
    private static final Scalar BLUE = new Scalar(255, 0, 0, 255);
    private static final Scalar GREEN = new Scalar(72, 159, 116, 255);
    private static final Scalar WHITE = new Scalar(255, 255, 255, 255);

    /**
     * Zero means the detector size bounds have not been set yet.
     */
    private int minSize = 0;
    /**
     * In active mode this holds entries for many ids with any type. In rear mode it holds at most
     * five entries, all for trackedId.
     */
    private final List<TrackedVehicle> history = new ArrayList<>();
    /**
     * Scratch list used by recordDetection to reorder one vehicle's entries. It is emptied before
     * that method draws.
     */
    private final List<TrackedVehicle> pending = new ArrayList<>();
    /**
     * Zero means no vehicle is followed in rear mode, which turns off all rear-mode drawing.
     */
    private int trackedId;
    /**
     * Set only by a type-2 detection in rear mode. While it stays 0, the three-second checks
     * always fail.
     */
    private long lastTimestamp = 0;

    /**
     * Scratch points and polygon reused on every frame. Each one is overwritten before it is
     * drawn.
     */
    Point pointA = new Point();
    Point pointB = new Point();
    Point pointC = new Point();
    Point pointD = new Point();
    List<MatOfPoint> polygons = new ArrayList<>();
    MatOfPoint polygon = new MatOfPoint();

    /**
     * Passed to the tracker's detect and then read by index, so boxes, ids and types line up.
     */
    MatOfRect detections = new MatOfRect();
    MatOfInt detectionIds = new MatOfInt();
    MatOfInt detectionTypes = new MatOfInt();

    public CarTracker(Context context) {
        this.context = context;
    }

    /**
     * Updates the vehicle's entries in history according to its type. Type 1 also draws the shaded
     * box and distance. Then the vehicle's type-1 distances are checked for a closing trend.
     */
    private void recordDetection(TrackedVehicle tv, Rect pBox) {
        if (tv.id == 0)
            return;

        boolean missedAgain = false;

        // Type 3 drops every entry for this id, which then leaves no distances for the trend
        // check.
        if (tv.type == 3) {
            for (int i = history.size() - 1; i >= 0; i--) {
                if (tv.id == history.get(i).id) {
                    history.remove(i);
                }
            }
        } else if (tv.type == 0) {
            return;
        } else if (tv.type == 2) {
            for (TrackedVehicle r : history) {
                if (tv.id == r.id) {
                    if (r.type == 2) {
                        missedAgain = true;
                    } else {
                        history.set(history.indexOf(r), tv);
                    }
                }
            }

            if (missedAgain) {
                for (int i = history.size() - 1; i >= 0; i--) {
                    if (tv.id == history.get(i).id) {
                        history.remove(history.get(i));
                    }
                }
            }
        } else if (tv.type == 1) {
            // Counts and collects the id's type-1 entries and removes its type-1 and type-2
            // entries, so the id's remaining entries end up together at the end of history.
            int cntPending = 0;
            for (int i = history.size() - 1; i >= 0; i--) {
                if (tv.id == history.get(i).id && history.get(i).type == 2 || tv.id == history.get(i).id && history.get(i).type == 1) {
                    if (tv.id == history.get(i).id && history.get(i).type == 1) {
                        cntPending++;
                        // The scan runs backward and inserts at the front, so pending keeps the
                        // entries in their original order, oldest first.
                        pending.add(0, history.get(i));
                    }
                    history.remove(history.get(i));
                }
            }

            // Keep at most five entries per vehicle
            if (cntPending >= 5) {
                pending.remove(0);
            }

            // Example: with five earlier entries, the oldest is dropped, so four plus this one
            // make five.
            pending.add(tv);
            history.addAll(pending);
            pending.clear();

            // The filled box goes on the copy and is blended at 30%, so the shade stays
            // translucent. The outline and text that follow are drawn at full strength.
            roiFrame.copyTo(overlay);

            if (nightMode) {
                Imgproc.rectangle(overlay, pBox.tl(), pBox.br(), DARK_BLUE, Imgproc.FILLED);
            } else {
                Imgproc.rectangle(overlay, pBox.tl(), pBox.br(), GREEN, Imgproc.FILLED);
            }

            Core.addWeighted(overlay, 0.3, roiFrame, 0.7, 0, roiFrame);

            if (nightMode) {
                Imgproc.rectangle(roiFrame, pBox.tl(), pBox.br(), DARK_BLUE, 3);
            } else {
                Imgproc.rectangle(roiFrame, pBox.tl(), pBox.br(), GREEN, 3);
            }

            // The cast applies before the division, so this is whole-number division. For example,
            // 32400 gives "32 m".
            String distanceText = (int) tv.distance / 1000 + " m";
            // Puts the text 20 pixels above the box. When the box is within 20 pixels of the ROI
            // top, the text goes below it instead. Example: y 10 and height 100 give a baseline at
            // y 145.
            int offset = pBox.y > 20 ? -20 : pBox.height + 35;

            if (nightMode) {
                Imgproc.putText(roiFrame, distanceText, new Point(pBox.x, pBox.y + offset), Imgproc.FONT_HERSHEY_DUPLEX, 1.1, GRAY, 2);
            } else {
                Imgproc.putText(roiFrame, distanceText, new Point(pBox.x, pBox.y + offset), Imgproc.FONT_HERSHEY_DUPLEX, 1.1, WHITE, 2);
            }
        }

        // Counts first so the array can be sized exactly. Entries are read in history order,
        // oldest to newest.
        int size = 0;
        for (TrackedVehicle r : history) {
            if (tv.id == r.id && r.type == 1)
                size++;
        }

        double[] distances = new double[size];
        int i = 0;
        for (TrackedVehicle r : history) {
            if (tv.id == r.id && r.type == 1) {
                distances[i] = r.distance;
                i++;
            }
        }

        // Raise the alert when the distance shrank by more than 1000 three times in a row
        if (distances.length >= 4) {
            // Example: 40000, 38500, 37000 and 35500 each drop by 1500, so the alert is raised.
            // Clearing history makes every vehicle build up four new readings before it can raise
            // the alert again.
            if (distances[distances.length - 1] < distances[distances.length - 2] && distances[distances.length - 2] - distances[distances.length - 1] > 1000) {
                if (distances[distances.length - 2] < distances[distances.length - 3] && distances[distances.length - 3] - distances[distances.length - 2] > 1000) {
                    if (distances[distances.length - 3] < distances[distances.length - 4] && distances[distances.length - 4] - distances[distances.length - 3] > 1000) {
                        this.brakeAlert = true;
                        history.clear();
                    }
                }
            }
        }
    }

    /**
     * Picks the box to draw for the followed vehicle: either the detection itself or the newest
     * stored box. If a vehicle is followed, it then draws the lane guides and arrow, and advice
     * chosen from the average stored distance.
     */
    private void processDetection(TrackedVehicle tv, Rect pBox) {
        if (tv.id == 0)
            return;

        Rect box;

        // Type 3 empties history but keeps trackedId, so the average below runs over no entries.
        // It then comes out as NaN, both comparisons fail, and the brake text is shown.
        if (tv.type == 3) {
            history.clear();
            box = pBox;
        } else if (tv.type == 0) {
            // Type 0 keeps showing the last stored box for three seconds after the latest type-2
            // report. After that, the timestamp is reset and nothing is drawn.
            if (System.currentTimeMillis() - lastTimestamp < 3000) {
                int newest = -1;
                for (TrackedVehicle r : history) {
                    if (r.type == 1)
                        newest++;
                }

                // newest is the number of type-1 entries minus one. It indexes the newest entry
                // only because rear-mode history holds type-1 entries alone.
                if (newest < 0) {
                    box = pBox;
                } else {
                    box = history.get(newest).box;
                }
            } else {
                lastTimestamp = 0;
                return;
            }
        } else if (tv.type == 2) {
            // Restarts the three-second window that type 0 and empty frames rely on.
            lastTimestamp = System.currentTimeMillis();
            int newest = -1;
            for (TrackedVehicle r : history) {
                if (r.type == 1)
                    newest++;
            }

            if (newest < 0) {
                box = pBox;
            } else {
                box = history.get(newest).box;
            }
        } else if (tv.type == 1) {
            // A new id replaces the followed vehicle and drops the old one's distances, so the
            // average uses only the new vehicle's values.
            if (trackedId != tv.id) {
                trackedId = tv.id;
                history.clear();
            }

            // Keeps the newest five distances, so the average follows recent readings.
            if (history.size() >= 5) {
                history.remove(0);
            }

            history.add(tv);
            box = pBox;
        } else {
            box = pBox;
        }

        if (trackedId != 0) {
            roiFrame.copyTo(overlay);
            Scalar color;
            Scalar arrowColor;

            if (nightMode) {
                color = DARK_BLUE;
                arrowColor = DARK_BLUE;
            } else {
                color = RED;
                arrowColor = DARK_RED;
            }

            Imgproc.rectangle(overlay, box.tl(), box.br(), color, Imgproc.FILLED);
            // Box corners are in ROI coordinates, so roiLeft and roiTop are added to map them onto
            // the full frame. The shared points are overwritten before each use.
            pointA.x = frame.size().width * 0.2;
            pointA.y = frame.size().height;
            pointB.x = roiLeft + box.tl().x;
            pointB.y = roiTop + box.br().y;

            // Guide lines run from the box's bottom corners to the frame bottom at 20% and 80% of
            // its width.
            Imgproc.line(frame, pointB, pointA, color, 5);
            pointC.x = frame.size().width * 0.8;
            pointC.y = frame.size().height;
            pointD.x = roiLeft + box.br().x;
            pointD.y = roiTop + box.br().y;

            Imgproc.line(frame, pointD, pointC, color, 5);
            polygons.clear();

            // Arrow head: a triangle pointing up at the box's bottom centre, 32 pixels tall and as
            // wide as the box.
            pointA.x = roiLeft + (box.tl().x + box.br().x) / 2;
            pointA.y = roiTop + box.br().y;
            pointB.x = roiLeft + box.tl().x;
            pointB.y = roiTop + box.br().y + 32;
            pointC.x = roiLeft + box.br().x;
            pointC.y = roiTop + box.br().y + 32;

            polygon.fromArray(pointA, pointB, pointC);
            polygons.add(polygon);
            Imgproc.fillPoly(frame, polygons, arrowColor, Imgproc.LINE_4);
            polygons.clear();
            // Bottom piece: a triangle at the frame's bottom edge, 48 pixels tall and 48 pixels
            // wider than the box on each side.
            pointA.x = roiLeft + (box.tl().x + box.br().x) / 2;
            pointA.y = frame.size().height;
            pointB.x = roiLeft + box.tl().x - 48;
            pointB.y = frame.size().height - 48;
            pointC.x = roiLeft + box.br().x + 48;
            pointC.y = frame.size().height - 48;

            polygon.fromArray(pointA, pointC, pointB);
            polygons.add(polygon);
            Imgproc.fillPoly(frame, polygons, arrowColor, Imgproc.LINE_4);
            polygons.clear();

            // Shaft: a quadrilateral 48 pixels wide under the arrow head that widens down to the
            // bottom triangle.
            pointA.x = roiLeft + (box.tl().x + box.br().x) / 2 - 24;
            pointA.y = roiTop + box.br().y + 32;
            pointB.x = roiLeft + (box.tl().x + box.br().x) / 2 + 24;
            pointB.y = roiTop + box.br().y + 32;
            pointC.x = roiLeft + box.tl().x - 24;
            pointC.y = frame.size().height - 48;
            pointD.x = roiLeft + box.br().x + 24;
            pointD.y = frame.size().height - 48;

            polygon.fromArray(pointB, pointA, pointC, pointD);
            polygons.add(polygon);
            Imgproc.fillPoly(frame, polygons, arrowColor, Imgproc.LINE_4);
            polygons.clear();

            // Guide and arrow parts inside the ROI were drawn onto frame, so they are part of
            // roiFrame here and are blended at 70% weight.
            Core.addWeighted(overlay, 0.3, roiFrame, 0.7, 0, roiFrame);
            Imgproc.rectangle(roiFrame, box.tl(), box.br(), color, 3);
            double average = 0;
            for (int i = 0; i < history.size(); i++) {
                average += history.get(i).distance;
            }

            average /= history.size();
            String text;

            // An average strictly between 40000 and 60000 gives follow in red. Higher gives
            // accelerate and lower gives brake, both in blue. Example: 32400 gives brake.
            if (Math.abs(average - 50000) < 10000) {
                text = context.getResources().getString(R.string.action_follow);
                color = RED;

                // putText's Hershey fonts draw only ASCII, so a translated string with other
                // characters is replaced by English text.
                if (containsNonAscii(text)) {
                    text = "Follow";
                }
            } else {
                Resources res = context.getResources();
                if (average > 50000) {
                    text = res.getString(R.string.action_acc);

                    if (containsNonAscii(text)) {
                        text = "Accelerate";
                    }
                } else {
                    text = res.getString(R.string.action_brake);

                    if (containsNonAscii(text)) {
                        text = "Brake";
                    }
                }

                color = BLUE;
            }

            // Moves the text 20 pixels left per character and 20 pixels above the box. Example:
            // "Brake" at box x 100 with roiLeft 0 starts at x 0.
            pointA.x = roiLeft + box.tl().x - text.length() * 20;
            pointA.y = roiTop + box.tl().y - 20;

            Imgproc.putText(frame, text, pointA, Imgproc.FONT_ITALIC, 3.0, color, 5);
        }
    }

    /**
     * Encoding to US-ASCII replaces each unmappable character with a substitute byte, so the
     * decoded string differs from the input exactly when it had such a character.
     */
    private boolean containsNonAscii(String s) {
        Charset asciiCharset = StandardCharsets.US_ASCII;
        return !new String(s.getBytes(asciiCharset), asciiCharset).equals(s);
    }

    /**
     * Reports the alert once: the first call after it is raised returns true, and later calls
     * return false until it is raised again.
     */
    public boolean consumeBrakeAlert() {
        if (this.brakeAlert) {
            this.brakeAlert = false;
            return true;
        }

        return false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Draws onto the given frame and returns it. Detector input is the gray ROI, so boxes are in
     * ROI coordinates.
     */
    public Mat processFrame(Mat comingFrame) {
        this.frame = comingFrame;

        if (active) {
            this.roiFrame = frame.submat(roiTop, roiBottom, roiLeft, roiRight);
            Imgproc.cvtColor(roiFrame, grayFrame, Imgproc.COLOR_BGR2GRAY);

            // minSize is set once and never reset. It is shared by both modes, so whichever mode
            // runs first fixes the size bounds.
            if (minSize == 0) {
                minSize = 36;
                tracker.setMinSize(minSize);
                tracker.setMaxSize(216);
            }

            if (tracker != null) {
                tracker.detect(grayFrame, detections, detectionIds, detectionTypes);
            }

            Rect[] boxes = detections.toArray();

            for (int i = 0; i < boxes.length; i++) {
                // IDs and types are read by the same index as boxes. When there are no IDs, every
                // box is skipped.
                if (!detectionIds.empty()) {
                    int id = detectionIds.toArray()[i];
                    int type = detectionTypes.toArray()[i];

                    // Same estimate as in rear mode. Example: focalLength 4, frameHeight 1080,
                    // box height 100 and sensor height 4 give 4*1500*1080*2/(100*4) = 32400.
                    double predictedDistance = (focalLength * 1500) * frameHeight * 2 / (boxes[i].height * sensorSize.getHeight());
                    TrackedVehicle vehicle = new TrackedVehicle(id, type, predictedDistance, 0, boxes[i]);
                    recordDetection(vehicle, boxes[i]);
                }
            }
        } else {
            // Rear mode reuses the same region as active mode in portrait. setFrameSize gives it a
            // narrower centred region only when it is called while rear mode is on.
            if (rearMode) {
                this.roiFrame = frame.submat(roiTop, roiBottom, roiLeft, roiRight);
                Imgproc.cvtColor(roiFrame, grayFrame, Imgproc.COLOR_BGR2GRAY);

                if (minSize == 0) {
                    // The bounds are 10% and 60% of the value grayFrame.rows() returns. Example: 480
                    // gives 48 and 288.
                    minSize = Math.round(grayFrame.rows() * .1f);
                    tracker.setMinSize(minSize);
                    tracker.setMaxSize(Math.round(grayFrame.rows() * .6f));
                }

                if (tracker != null) {
                    tracker.detect(grayFrame, detections, detectionIds, detectionTypes);
                }

                // Reuse the last known vehicle for up to 3 seconds when nothing is detected
                if (detections.empty()) {
                    // Example: an empty frame two seconds after a type-2 report reuses the newest
                    // box with its id and type. Five seconds after, history is cleared instead.
                    if (System.currentTimeMillis() - lastTimestamp < 3000) {
                        int newest = -1;
                        for (TrackedVehicle r : history) {
                            if (r.type == 1)
                                newest++;
                        }

                        // Rear-mode history only ever receives type-1 entries, so newest is the
                        // index of the newest one.
                        if (newest >= 0) {
                            detections.fromList(Collections.singletonList(history.get(newest).box));
                            detectionIds.fromArray(history.get(newest).id);
                            detectionTypes.fromArray(history.get(newest).type);
                        }
                    } else {
                        history.clear();
                        lastTimestamp = 0;
                    }
                }

                Rect[] boxes = detections.toArray();

                for (int i = 0; i < boxes.length; i++) {
                    if (!detectionIds.empty()) {
                        int id = detectionIds.toArray()[i];
                        int type = detectionTypes.toArray()[i];

                        double predictedDistance = (focalLength * 1500) * frameHeight * 2 / (boxes[i].height * sensorSize.getHeight());
                        TrackedVehicle vehicle = new TrackedVehicle(id, type, predictedDistance, 0, boxes[i]);
                        processDetection(vehicle, boxes[i]);

                        // Once a vehicle is followed, only the first detection with an id is drawn
                        // in each frame.
                        if (trackedId != 0) {
                            break;
                        }
                    }
                }
            }
        }

        return frame;
    }

    /**
     * Region, buffer sizes and detector start. The region depends on orientation and on the mode
     * set at the time of this call.
     */
    public void setFrameSize(int fWidth, int fHeight) {
        // Example landscape 1920x1080 in active mode gives full width and rows 270 to 810. In rear
        // mode it gives columns 633 to 1267 and rows 324 to 864.
        if (fWidth > fHeight) {
            if (active || !rearMode) {
                roiLeft = 0;
                roiRight = fWidth;
                roiTop = (int) (0.25 * fHeight);
                roiBottom = (int) (0.75 * fHeight);
            } else {
                roiLeft = (int) (0.33 * fWidth);
                roiRight = (int) (0.66 * fWidth);
                roiTop = (int) (0.30 * fHeight);
                roiBottom = (int) (0.8 * fHeight);
            }
        } else {
            // Example portrait 1080x1920 in active mode gives full width and rows 768 to 1536. In
            // rear mode it gives columns 216 to 864 and rows 960 to 1536.
            if (active || !rearMode) {
                roiLeft = 0;
                roiRight = fWidth;
                roiTop = (int) (0.40 * fHeight);
                roiBottom = (int) (0.8 * fHeight);
            } else {
                roiLeft = (int) (0.2 * fWidth);
                roiRight = (int) (0.8 * fWidth);
                roiTop = (int) (0.50 * fHeight);
                roiBottom = (int) (0.8 * fHeight);
            }
        }

        // grayFrame is the one buffer processFrame keeps using. frame and roiFrame are replaced by
        // each incoming frame and its submat.
        frame = new Mat(fHeight, fWidth, CvType.CV_8UC4);
        roiFrame = new Mat(roiBottom - roiTop, roiRight - roiLeft, CvType.CV_8UC4);
        grayFrame = new Mat(roiBottom - roiTop, roiRight - roiLeft, CvType.CV_8UC1);
        overlay = new Mat();
        // Needs tracker from loadModel. Without it this call throws a NullPointerException.
        tracker.start();
    }

    /**
     * Stops the tracker before freeing the image buffers, then frees the tracker last.
     */
    public void release() {
        if (tracker != null)
            tracker.stop();
        if (frame != null)
            frame.release();
        if (roiFrame != null)
            roiFrame.release();
        if (grayFrame != null)
            grayFrame.release();
        if (overlay != null)
            overlay.release();
        if (tracker != null)
            tracker.release();
    }

    /**
     * Sets the values used by the distance estimate. The sensor height must be nonzero for the
     * estimate to be finite.
     */
    public void setCameraParams(double fLength, int fWidth, int fHeight, final SizeF sSize) {
        focalLength = fLength;
        frameWidth = fWidth;
        frameHeight = fHeight;
        sensorSize = sSize;
    }

    /**
     * Replaces any earlier tracker without stopping it. The setMinSize and setMaxSize calls in
     * processFrame use this tracker.
     */
    public void loadModel(String path) {
        tracker = new CarDetectionBasedTracker(path, 0);
    }

    /**
     * Turning the mode on also clears a pending brake alert. Either way, rear mode is switched off
     * and history is emptied. trackedId is left as it was.
     */
    public void setActive(boolean active) {
        this.active = active;
        this.rearMode = false;

        if (this.active) {
            this.brakeAlert = false;
        }

        history.clear();
    }

    /**
     * Resetting trackedId stops rear-mode drawing until a type-1 detection picks a vehicle again.
     */
    public void setRearMode(boolean enable) {
        this.rearMode = enable;

        if (this.rearMode) {
            this.active = false;
        }

        trackedId = 0;
        history.clear();
    }

    public void setNightMode(boolean enable) {
        this.nightMode = enable;
    }
}
