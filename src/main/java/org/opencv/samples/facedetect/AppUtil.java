/*
 * Declares an empty class with no fields or methods.
 */
package org.opencv.samples.facedetect;

public class AppUtil {
}
