package y4;

import org.opencv.core.CvType;

public final class MatTypes {
    public static final int colorType = CvType.CV_8UC4;
    public static final int grayType = CvType.CV_8UC1;

    private MatTypes() {
    }
}
