package jp.co.velrilor.biochemifa.lumitester.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a capture of the screen as a JPEG file.
 */
public class CsvFormatter {

    /** Image captured by captureView. */
    private Bitmap capture;

    /**
     * Captures what the view shows.
     * @param view view to capture, usually the content view of the activity
     */
    public void captureView(View view) {
        // The bitmap takes the view's size at this moment, so the view must already be laid out. A
        // width or height of 0 makes createBitmap throw.
        capture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(capture));
    }

    /**
     * Writes the captured image as dirPath/fileName and has the media scanner list the file.
     * @param activity
     * @param dirPath directory, created when missing
     * @param fileName
     * @param context
     */
    public void saveJpeg(Activity activity, String dirPath, String fileName, Context context) {
        // captureView must have run before this, because capture is only set there.
        File dir = new File(dirPath);
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality. JPEG keeps no alpha, so transparent pixels
            // of the capture lose their transparency.
            capture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The method returns before the scan, so the media scanner is only asked to list a
            // file that was written in full.
            return;
        }
        // The MIME type is given so the scanner does not have to infer it from the file name.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
    }
}
