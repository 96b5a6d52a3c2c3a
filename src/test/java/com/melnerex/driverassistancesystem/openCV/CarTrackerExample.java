package com.melnerex.driverassistancesystem.openCV;

import android.util.SizeF;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nu.pattern.OpenCV;

/**
 * The start: does the camera screen's part for CarTracker on a folder of images, under Robolectric.
 * The normal test run leaves it out; run it on demand:
 * mvn -B test -Dtest=CarTrackerExample -Dframes=FOLDER [-Dmode=active|rear] [-Dnight=true]
 * [-Dmodel=CASCADE_XML] [-Dout=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class CarTrackerExample {
    @Test
    public void run() {
        OpenCV.loadLocally();
        File[] images = new File(System.getProperty("frames")).listFiles(File::isFile);
        Arrays.sort(images);
        File out = new File(System.getProperty("out", "target/example-out"));
        out.mkdirs();

        CarTracker tracker = new CarTracker(RuntimeEnvironment.getApplication());
        tracker.loadModel(System.getProperty("model", Frames.MODEL));
        Mat first = Imgcodecs.imread(images[0].getPath());
        // A phone's main camera: 4.25 mm focal length on a 6.4 x 4.8 mm sensor
        tracker.setCameraParams(4.25, first.width(), first.height(), new SizeF(6.4f, 4.8f));
        if ("rear".equals(System.getProperty("mode"))) {
            tracker.setRearMode(true);
        } else {
            tracker.setActive(true);
        }
        tracker.setNightMode(Boolean.getBoolean("night"));
        tracker.setFrameSize(first.width(), first.height());

        for (File image : images) {
            Mat frame = Imgcodecs.imread(image.getPath());
            // The camera hands CarTracker four-channel frames
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2BGRA);
            Mat shown = tracker.processFrame(frame);
            Imgproc.cvtColor(shown, shown, Imgproc.COLOR_BGRA2BGR);
            Imgcodecs.imwrite(new File(out, image.getName()).getPath(), shown);
            System.out.println(image.getName() + (tracker.consumeBrakeAlert() ? ": brake alert" : ""));
        }
        tracker.release();
    }
}
