/*
 * Holds rootPath, a public static field that any class can reassign.
 */
package org.opencv.samples.facedetect;

public class Constants {
    public static String rootPath = "";
}
