/*
 * Runs javacv's static FrameGrabber.init and FFmpegFrameGrabber.init at most once each per
 * process. A static flag is set only after the call returns, so a throwing init is tried again on
 * the next call.
 */
package com.welbelix.lib;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class FFMpegInitialier {

	static boolean frameGrabberInitialized = false;
	static boolean ffmpegFrameGrabberInitialized = false;

	public static void initFrameGrabber() {
		if (frameGrabberInitialized == false) {
			FrameGrabber.init();
			frameGrabberInitialized = true;
		}
	}
	public static void initFFmpegFrameGrabber() {
		if (ffmpegFrameGrabberInitialized == false) {
			FFmpegFrameGrabber.init();
			ffmpegFrameGrabberInitialized = true;
		}
	}
}
