package com.melnerex.driverassistancesystem.openCV;

import org.opencv.core.Rect;

/**
 * One reading of a tracked vehicle: its id, the tracker's type, the estimated distance and box.
 * Both callers pass 0 as speed, and nothing reads it, so it is not kept.
 */
class TrackedVehicle {
    final int id;
    final int type;
    final double distance;
    final Rect box;

    TrackedVehicle(int id, int type, double distance, double speed, Rect box) {
        this.id = id;
        this.type = type;
        this.distance = distance;
        this.box = box;
    }
}
