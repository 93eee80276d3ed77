package jp.co.velrilor.biochemifa.lumitester.View.copyright;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.R;

public class CopyrightLibraries {
    private HashMap<Integer, String> libraryNames;

    public CopyrightLibraries() {
        libraryNames = new HashMap<>();
        libraryNames.put(0, "MPAndroidChart");
        libraryNames.put(1, "SQLCipher");
        libraryNames.put(2, "Zxing");
        libraryNames.put(3, "AndroidPdfViewer");
    }

    public int getCount() {
        return libraryNames.size();
    }

    /**
     * Uses the same indices as libraryNames, so the two must be extended together. Any other index
     * returns null instead of throwing.
     */
    public InputStream openLicenseStream(Context context, int index) {
        Resources resources;
        int resId;
        switch (index) {
            case 0:
                resources = context.getResources();
                resId = R.raw.mpandroidchart;
                break;
            case 1:
                resources = context.getResources();
                resId = R.raw.sqlcipher;
                break;
            case 2:
                resources = context.getResources();
                resId = R.raw.zxing;
                break;
            case 3:
                resources = context.getResources();
                resId = R.raw.pdfviewer;
                break;
            default:
                return null;
        }
        return resources.openRawResource(resId);
    }

    /**
     * Returns null for an index that has no entry.
     */
    public String getName(int index) {
        return libraryNames.get(index);
    }
}
