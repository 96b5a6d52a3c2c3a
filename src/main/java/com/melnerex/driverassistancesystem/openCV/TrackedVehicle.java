package com.melnerex.driverassistancesystem.openCV;

import y4.BoundingBox;

/** One reading of a tracked vehicle: its id, the tracker's type, the estimated distance and box. */
class TrackedVehicle {
    final int id;
    final int type;
    final double distance;
    final double speed;
    final BoundingBox box;

    TrackedVehicle(int id, int type, double distance, double speed, BoundingBox box) {
        this.id = id;
        this.type = type;
        this.distance = distance;
        this.speed = speed;
        this.box = box;
    }
}
