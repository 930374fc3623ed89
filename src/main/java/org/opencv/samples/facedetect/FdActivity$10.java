package org.opencv.samples.facedetect;

import java.util.Comparator;

class FdActivity$10 implements Comparator<String> {
    FdActivity$10(FdActivity fdActivity) {
    }

    @Override
    public int compare(String o1, String o2) {
        // Compares names as numbers after dropping "p" and "_" and turning "-" into a decimal
        // point, so "P1-5" reads as 1.5. Non-numeric names throw NumberFormatException.
        return Double.compare(Double.parseDouble(o1.toLowerCase().replace("p", "").replace("-", ".").replace("_", "")), Double.parseDouble(o2.toLowerCase().replace("p", "").replace("-", ".").replace("_", "")));
    }
}
