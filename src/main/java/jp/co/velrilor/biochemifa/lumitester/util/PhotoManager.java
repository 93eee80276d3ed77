/*
 * Stores, loads and converts photos under the directory that holds the app database file, in
 * /LumitesterData/<number>/MeasurementPoint/Photo or /Notice/Photo. savePhoto rescales an image to
 * 320 px on its longer side and writes it as a JPEG. exportPhoto writes Base64-encoded image data
 * as a full-quality JPEG. The load methods return a Bitmap or null, and toBase64 turns a Bitmap
 * into Base64 JPEG text.
 */
package jp.co.velrilor.biochemifa.lumitester.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoManager {
    /**
     * The parent directory of the database file, computed once in the constructor. Photo paths are
     * built by plain string concatenation onto it.
     */
    private String dataDir;

    private Context context;
    private Activity activity;

    public PhotoManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        File db = context.getDatabasePath("LumitesterSC.db");
        dataDir = db.getParent();
    }

    public Bitmap loadMeasurementPhoto(int mpNumber, String fileName) {
        Bitmap bitmap = null;
        File f = new File(fileName);
        // Only names whose extension is exactly "jpg" (case-sensitive) are loaded. Only the
        // file-name part of fileName is kept; any directory part is dropped.
        if (AppUtils.getFileExtension(f.getName()).equals("jpg")) {
            bitmap = loadPhoto(mpNumber, f.getName(), "/LumitesterData/%d/MeasurementPoint/Photo");
        }
        return bitmap;
    }

    public Bitmap loadNoticePhoto(int mpNumber, String fileName) {
        Bitmap bitmap = null;
        bitmap = loadPhoto(mpNumber, fileName, "/LumitesterData/%d/Notice/Photo");

        return bitmap;
    }

    //写真を読み込む
    public Bitmap loadPhoto(int mpNumber, String fileName, String replaceDir) {
        Bitmap bm = null;
        // replaceDir must contain exactly one %d, which is filled with mpNumber.
        String photoDir = String.format(replaceDir, mpNumber);
        String fullPath = dataDir + photoDir.concat("/" + fileName);

        FileInputStream fis;
        try {
            fis = new FileInputStream(fullPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // The buffer is sized to the file length and filled in a single read call. decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] b = new byte[(int) new File(fullPath).length()];
        try {
            //Read image to byte[]
            fis.read(b);
            //byte[] convert to Bitmap
            bm = BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String savePhoto(int mpNumber, Bitmap photo, String photoName) throws IOException {
        String saveDir;
        String photoPath = "";

        // When no name is given, the file is named mes_pht_<device id>_<yyyyMMddHHmmss>.jpg, so
        // AppUtils should have loaded the device id before this is called.
        if (TextUtils.isEmpty(photoName)) {
            // 写真ファイル名（mes_pht_端末ID_yyyyMMddHHmmss.jpg）
            photoPath = String.format("mes_pht_%s_%s",
                    AppUtils.getDeviceId(),
                    new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))
            ).concat(".jpg");
        }
        String photoDir = String.format("/LumitesterData/%d/MeasurementPoint/Photo", mpNumber);
        saveDir = dataDir + photoDir;

        //保存先がなければ作成
        File f = new File(saveDir);
        if (f.exists() == false) {
            f.mkdirs();
        }

        //写真サイズ調整
        int bitmapWidth = photo.getWidth();
        int bitmapHeight = photo.getHeight();
        int maxSize = 320;
        // The image is scaled so its longer side becomes 320 px. For example, 1280x960 gives a
        // ratio of 0.25 and a result of 320x240. Smaller images are enlarged: 160x120 also becomes
        // 320x240.
        double initialSize = Math.max(bitmapWidth, bitmapHeight);
        double ratio = maxSize / initialSize;  // shrinking ratio
        int scaledBitmapWidth = (int) (bitmapWidth * ratio);
        int scaledBitmapHeight = (int) (bitmapHeight * ratio);

        Bitmap fotoScaled = Bitmap.createScaledBitmap(photo, scaledBitmapWidth, scaledBitmapHeight, true);

        //bitmap convert to byte[]
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        fotoScaled.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        byte[] bitmapdata = bos.toByteArray();
        bos.close();

        // A caller-supplied name gets ".jpg" appended. The method returns the file name alone, not
        // the full path.
        photoPath = photoPath.equals("") ? photoName.concat(".jpg") : photoPath;

        //Write image to file
        String fullPhotoPath = saveDir.concat("/" + photoPath);
        FileOutputStream fos = new FileOutputStream(fullPhotoPath);
        fos.write(bitmapdata);
        fos.close();

        return photoPath;
    }

    public String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        // Base64.DEFAULT inserts line breaks into the encoded output.
        String base64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        return base64 != null ? base64 : "";
    }

    public String getPhotoPath(String fileName) {
        return dataDir + fileName;
    }

    public boolean exportPhoto(int parentId, int kind, String fileName, String photoPath) throws IOException {
        // photoPath is decoded as Base64 image data. If that yields no bitmap, the method returns
        // false.
        Bitmap bitmap = decodeBitmap(photoPath);
        if (bitmap != null) {
            // The copy is filled with white and the original is drawn over it, which turns
            // transparent pixels white before JPEG compression.
            Bitmap target = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            target.eraseColor(Color.WHITE);
            new Canvas(target).drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            target.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            byte[] byteArray = stream.toByteArray();
            stream.close();

            File direction;
            File path = new File(dataDir);
            // Kinds 1 and 2 have the same values as AppUtils.KIND_MEASUREMENT_POINT and
            // KIND_NOTICE. Any other kind writes straight into dataDir.
            switch (kind) {
                case 1:
                    direction = new File(path, String.format("/LumitesterData/%d/MeasurementPoint/Photo", parentId));
                    break;

                case 2:
                    direction = new File(path, String.format("/LumitesterData/%d/Notice/Photo", parentId));
                    break;

                default:
                    direction = new File(path, "");
                    break;
            }
            if (!direction.exists()) {
                if (!direction.mkdirs()) return false;
            }

            File file = new File(direction.getPath(), fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(byteArray);
            fileOutputStream.close();
            return true;
        } else return false;
    }

    public Bitmap circularCrop(Bitmap border) {
        Bitmap bitmap = null;
        int rectWidth, rectHeight;

        // The output is a square whose side is the shorter input side. For example, a 400x300
        // input gives a 300x300 output with radius 150.
        rectWidth = border.getWidth() > border.getHeight() ? border.getHeight() : border.getWidth();
        rectHeight = border.getWidth() > border.getHeight() ? border.getHeight() : border.getWidth();
        bitmap = Bitmap.createBitmap(rectWidth, rectHeight , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, border.getWidth(), border.getHeight());
        int radius = border.getWidth() > border.getHeight() ? border.getHeight() : border.getWidth();
        radius = radius / 2;

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        // With SRC_IN, the source pixels are kept only where the circle was drawn, so only the
        // circle's alpha matters and its colour does not. The source is drawn unscaled from the
        // top-left, so a wide image keeps its left-hand square.
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(border, rect, rect, paint);

        return bitmap;
    }

    public Bitmap decodeBitmap(String encodedBitmap) {
        // Flag 0 is Base64.DEFAULT, the same encoding toBase64 uses.
        byte[] decodedBytes = Base64.decode(encodedBitmap, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public String loadPhotoBase64(int mpNumber, String fileName) {
        Bitmap bitmap = loadMeasurementPhoto(mpNumber, fileName);
        if (bitmap != null) {
            return toBase64(bitmap);
        } else return "";
    }

}
