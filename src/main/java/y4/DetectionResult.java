package y4;

import java.util.List;

/** The boxes found in one frame. */
public class DetectionResult {
    private BoundingBox[] boxes = new BoundingBox[0];

    public BoundingBox[] getBoxes() {
        return boxes;
    }

    public void setBoxes(List<BoundingBox> boxes) {
        this.boxes = boxes.toArray(new BoundingBox[0]);
    }

    public boolean isEmpty() {
        return boxes.length == 0;
    }
}
