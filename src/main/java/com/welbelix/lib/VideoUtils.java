/*
 * Works out a video's length in milliseconds and builds lists of thumbnail bitmaps taken between
 * two times at a fixed spacing. It uses the platform's MediaMetadataRetriever first and falls back
 * to an FFmpeg frame grabber reading the content stream. generateThumbs is the thumbnail entry
 * point: a shared manager flag chooses between a frame-grabber path and a retriever path, and a
 * null or empty result from either falls through to generateThumbsFFmpeg. Each thumbnail path
 * computes a target size whose longer side is at most size while keeping the aspect ratio. Each
 * path reports progress through the observer as a fraction of the requested range and catches
 * errors around its work by returning null.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.welbelix.libgif.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class VideoUtils {
    /**
     * The duration metadata is tried first; if it is missing, cannot be parsed or is not positive,
     * the error is swallowed and the FFmpeg grabber measures the stream instead. Returns -1 when
     * neither source gives a positive length.
     */
    public static long getVideoLenMs(Context context, Uri uri) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(context, uri);

            String VideoLenStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.close();

            // parseInt throws on a null string, and the catch below turns that into the FFmpeg
            // attempt.
            long len = Integer.parseInt(VideoLenStr);
            if (len > 0) {
                return len;
            }
        } catch (Throwable e) {
        }

        // use ffmpeg again
        FFMpegInitialier.initFrameGrabber();
        // Both initializer calls run before any FFmpegFrameGrabber is constructed in this method.
        FFMpegInitialier.initFFmpegFrameGrabber();

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputStream);
            long len = -1;
            try {
                grabber.start();
                // getLengthInTime reports microseconds, so dividing by 1000 gives milliseconds;
                // for example, 12,500,000 becomes 12500.
                len = grabber.getLengthInTime() / 1000;
                grabber.stop();
                grabber.release();
                if (len > 0) {
                    return len;
                }
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Samples one frame every interval_ms from startMs up to but not including endMs, and asks the
     * grabber for frames already at the target size. It stops at the first time that yields no
     * frame. Progress is the elapsed share of the range, so it stays below 1. Any missing metadata
     * value makes parsing throw, and the method then returns null.
     */
    private static ArrayList<Bitmap> generateThumbsUseMediaCodec(Context context, Uri uri, long startMs, long endMs, int size, int interval_ms, GenerateThumbObserver observer) {
        ArrayList<Bitmap> ret = new ArrayList<>();
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            int targetWidth, targetHeight;
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long frameCount = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            int oldWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int oldHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int rotation = 0;
            if (rotationString != null) {
                rotation = Integer.parseInt(rotationString);
            }

            // The longer side is clamped to size and the shorter side is scaled by the same ratio
            // with integer division. For example, 1920x1080 with size 320 gives 320x180, while a
            // video already within size keeps its own dimensions.
            if (oldWidth > oldHeight) {
                if (oldWidth > size) {
                    targetHeight = size * oldHeight / oldWidth;
                    targetWidth = size;
                } else {
                    targetWidth = oldWidth;
                    targetHeight = oldHeight;
                }
            } else {
                if (oldHeight > size) {
                    targetWidth = size * oldWidth / oldHeight;
                    targetHeight = size;
                } else {
                    targetWidth = oldWidth;
                    targetHeight = oldHeight;
                }
            }

            // For a 90 or 270 degree rotation the target dimensions are swapped, so 320x180
            // becomes 180x320 and follows the turned frame.
            if (rotation == 90 || rotation == 270) {
                int temp = targetWidth;
                targetWidth = targetHeight;
                targetHeight = temp;
            }

            com.tam.media.FrameGrabber grabber = new com.tam.media.FrameGrabber();
            grabber.setDataSource(context, uri);
            grabber.setTargetSize(targetWidth, targetHeight);
            grabber.init();

            for (long i = startMs; i < endMs; i += interval_ms) {
                // Times are passed to the grabber in microseconds, and the second argument is true
                // only for the first request.
                Bitmap bitmap = grabber.getFrameAtTime(i * 1000, i == startMs);
                if (bitmap == null) {
                    break;
                }
                ret.add(bitmap);
                observer.onProgress((float) (i - startMs) / (endMs - startMs));
            }

            retriever.release();
            grabber.release();
            System.gc();
            return ret;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Computes the same clamped, rotation-aware target size as the grabber path. It then fetches
     * frames by index in batches on Android P and later, or by timestamp on earlier versions. In
     * the timestamp loop a frame that comes back null is skipped rather than ending the loop.
     * Returns null if parsing the metadata or decoding throws.
     */
    private static ArrayList<Bitmap> generateThumbsUseRetriever(Context context, Uri uri, long startMs, long endMs, int size, int interval_ms, GenerateThumbObserver observer) {
        ArrayList<Bitmap> ret = new ArrayList<>();
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            int targetWidth, targetHeight;
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long frameCount = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            int oldWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int oldHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int rotation = 0;
            if (rotationString != null) {
                rotation = Integer.parseInt(rotationString);
            }

            if (oldWidth > oldHeight) {
                if (oldWidth > size) {
                    targetHeight = size * oldHeight / oldWidth;
                    targetWidth = size;
                } else {
                    targetWidth = oldWidth;
                    targetHeight = oldHeight;
                }
            } else {
                if (oldHeight > size) {
                    targetWidth = size * oldWidth / oldHeight;
                    targetHeight = size;
                } else {
                    targetWidth = oldWidth;
                    targetHeight = oldHeight;
                }
            }

            if (rotation == 90 || rotation == 270) {
                int temp = targetWidth;
                targetWidth = targetHeight;
                targetHeight = temp;
            }

            // Times are mapped to frame indices on the assumption that frames are evenly spaced,
            // using index = frameCount * ms / duration. For example, 300 frames over 10000 ms with
            // startMs 2000, endMs 6000 and interval_ms 500 gives indices 60 to 180, an interval of
            // 15 frames and a total of 8 expected thumbnails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int maxGetCount = 30;
                long startIndex = frameCount * startMs / duration;
                long endIndex = frameCount * endMs / duration;
                long interval = Math.round((float) frameCount * interval_ms / duration);
                long total = (endIndex - startIndex) / interval;

                // Frames are requested in batches of at most maxGetCount, and getCount shrinks on
                // the last batch so a request never passes endIndex. A frame is kept only when its
                // absolute index is divisible by interval, so kept frames fall on multiples of
                // interval, not on offsets from startIndex; with startIndex 61 and interval 15,
                // the first frame kept is 75.
                for (long i = startIndex; i < endIndex; i += maxGetCount) {
                    int getCount = Math.min((int) (endIndex - i), maxGetCount);
                    List<Bitmap> bitmapList = retriever.getFramesAtIndex((int) i, getCount);
                    for (int j = 0; j < bitmapList.size(); ++j) {
                        if ((i + j) % interval == 0) {
                            Bitmap bitmap = bitmapList.get(j);
                            // A frame is scaled only when the source has more pixels than the
                            // target, so a small video keeps its frames at their own size.
                            if (oldHeight * oldWidth > targetHeight * targetWidth) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                            }
                            ret.add(bitmap);
                        }
                    }
                    // Progress is the share of the expected thumbnails collected so far, weighted
                    // by 0.95 and capped at 0.99, so this path never reports completion itself.
                    observer.onProgress(Math.min(ret.size() / (float) total * 0.95F, 0.99F));
                }
            } else {
                for (long i = startMs; i < endMs; i += interval_ms) {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // Before P, the full frame nearest the time is decoded and then scaled
                        // down only when it has more pixels than the target.
                        bitmap = retriever.getFrameAtTime(i * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bitmap != null && bitmap.getHeight() * bitmap.getWidth() > targetHeight * targetWidth) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                        }
                    } else {
                        if (oldHeight * oldWidth > targetHeight * targetWidth) {
                            bitmap = retriever.getScaledFrameAtTime(i * 1000, MediaMetadataRetriever.OPTION_CLOSEST, targetWidth, targetHeight);
                        } else {
                            bitmap = retriever.getFrameAtTime(i * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                        }
                    }
                    if (bitmap != null) {
                        ret.add(bitmap);
                    }
                    observer.onProgress((float) (i - startMs) / (endMs - startMs));
                }
            }

            retriever.release();
            System.gc();
            return ret;
        } catch (Throwable e) {
        }
        return null;
    }

    public interface GenerateThumbObserver {
        void onProgress(float progress);
    }

    /**
     * An empty list counts as failure, so a first path that decodes no frames still leads to the
     * FFmpeg attempt. The observer can therefore receive progress from two passes in one call.
     */
    public static ArrayList<Bitmap> generateThumbs(Context context, Uri uri, long startMs, long endMs, int size, int interval_ms, GenerateThumbObserver observer) {
        ArrayList<Bitmap> ret;
        if (RemoteManager.sharedManager().useNewThumbCodec()) {
            ret = generateThumbsUseMediaCodec(context, uri, startMs, endMs, size, interval_ms, observer);
        } else {
            ret = generateThumbsUseRetriever(context, uri, startMs, endMs, size, interval_ms, observer);
        }
        if (ret != null && ret.size() > 0) {
            return ret;
        } else {
            return generateThumbsFFmpeg(context, uri, startMs, endMs, size, interval_ms, observer);
        }
    }

    /**
     * Opens the content as a stream and reads frames in order to reach each wanted frame position.
     * Each frame is turned to the recorded orientation and limited to the target's pixel area.
     * Returns null if the content cannot be opened or the grabber throws. Collection stops once
     * more than 900 bitmaps have been gathered, so at most 901 are returned.
     */
    public static ArrayList<Bitmap> generateThumbsFFmpeg(Context context, Uri uri, long startMs, long endMs, int size, int interval_ms, GenerateThumbObserver observer) {
        ArrayList<Bitmap> ret = new ArrayList<>();

        FFMpegInitialier.initFrameGrabber();
        FFMpegInitialier.initFFmpegFrameGrabber();
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputStream);
        try {
            grabber.start();

            // init check and initialize variables
            long videoLength = grabber.getLengthInTime() / 1000;
            String rotationMetadata = grabber.getMetadata("rotate");
            int orientation = 0;
            if (rotationMetadata != null) {
                orientation = Integer.parseInt(rotationMetadata);
            }
            if (orientation == 0) {
                double displayRotation = grabber.getDisplayRotation();
                // The rotate tag is used when present; only when it is absent or 0 does the
                // display rotation decide. For example, a display rotation of -90 gives 630 % 360
                // = 270, and 360 - 270 = 90.
                orientation = 360 - (int) Math.round(displayRotation + 720) % 360;
            }

            int frameCount = grabber.getLengthInFrames();
            double audioSampleRate = grabber.getSampleRate();
            int targetWidth, targetHeight;
            int oldWidth = grabber.getImageWidth();
            int oldHeight = grabber.getImageHeight();

            // The source dimensions are swapped before the target is computed because frames are
            // rotated before their size is checked below.
            if (orientation == 90 || orientation == 270) {
                int temp = oldWidth;
                oldWidth = oldHeight;
                oldHeight = temp;
            }

            if (oldWidth > oldHeight) {
                if (oldWidth > size) {
                    targetHeight = size * oldHeight / oldWidth;
                    targetWidth = size;
                } else {
                    targetWidth = oldWidth;
                    targetHeight = oldHeight;
                }
            } else {
                if (oldHeight > size) {
                    targetWidth = size * oldWidth / oldHeight;
                    targetHeight = size;
                } else {
                    targetWidth = oldWidth;
                    targetHeight = oldHeight;
                }
            }

            // get thumb ms/value/bitmap pairs
            int pos = (int) (startMs * frameCount / videoLength);
            // Start and end times become frame numbers on the assumption that frames are evenly
            // spaced; for example, 250 frames over 10000 ms with startMs 2000 and endMs 6000 gives
            // frames 50 to 150. A zero video length makes this long division throw, and the method
            // then returns null.
            int endFramePos = (int) (endMs * frameCount / videoLength);
            grabber.setFrameNumber(pos);
            // The step is interval_ms converted to frames at the stream's frame rate, with a
            // minimum of 1. For example, 500 ms at 25 fps gives 12.5, so wanted positions 50, 62.5
            // and 75 truncate to frames 50, 62 and 75.
            double d_frames_interval = Math.max(1, interval_ms * grabber.getFrameRate() / 1000);
            double startFramePos = pos;
            double framePos = startFramePos;
            while (framePos < endFramePos) {
                // skip frames up to the one before the wanted position
                int toFramePos = (int) framePos - 1;
                // Each grabImage call here consumes and discards one frame while pos counts frames
                // read. From pos 50 with a wanted position of 62.5, eleven frames are discarded
                // and the grab after the loop returns frame 62.
                while (toFramePos > pos) {
                    grabber.grabImage();
                    pos++;
                }
                Frame frame = grabber.grabImage();
                pos = (int) framePos;
                if (frame == null) {
                    // cannot grab frame continue
                    framePos += d_frames_interval;
                    continue;
                }

                // get bitmap
                AndroidFrameConverter converter = new AndroidFrameConverter();
                Bitmap bitmap = converter.convert(frame);
                if (bitmap == null) {
                    // cannot convert frame continue
                    framePos += d_frames_interval;
                    continue;
                }
                if (orientation != 0) {
                    bitmap = BitmapUtil.rotateBitmap(bitmap, orientation);
                }

                // prevent too many frames and out of memory
                if (ret.size() > 900) {
                    break;
                }
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                int totalPixels = targetHeight * targetWidth;
                if (bitmapWidth * bitmapHeight <= totalPixels) {
                    // size ok, add to frames
                    ret.add(bitmap);
                } else {
                    // need to resize, keeping the aspect ratio
                    double ratio = (double) bitmapWidth / (double) bitmapHeight;
                    // height = sqrt(area / ratio) keeps the aspect ratio while making width times
                    // height about equal to the target area. For example, a 1920x1080 frame with a
                    // target area of 57600 gives ratio 1.78, height 180 and width 320.
                    double height = Math.sqrt(totalPixels / ratio);
                    double width = height / bitmapHeight * bitmapWidth;
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
                    System.gc();
                    ret.add(scaledBitmap);
                }
                // Progress is the share of the frame range covered, capped at 1.
                observer.onProgress((float) Math.min((framePos - startFramePos) / (endFramePos - startFramePos), 1));

                // ready for next frame
                framePos += d_frames_interval;
            }

            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            return null;
        }
        return ret;
    }
}
