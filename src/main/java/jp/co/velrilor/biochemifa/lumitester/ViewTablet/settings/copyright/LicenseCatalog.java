/*
 * Maps license rows 0 to 3 to a display name and to a raw resource that holds the license text.
 * The keys in the name map and the cases in openLicenseStream must stay in step, because callers
 * loop over rows up to getCount and open each one.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.copyright;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.R;

public class LicenseCatalog {

    /**
     * Keys are row numbers, and getCount relies on them running from 0 to size minus 1 with no
     * gaps.
     */
    private HashMap<Integer, String> names;
    public LicenseCatalog() {
        names = new HashMap<Integer, String>();
        names.put(0,"MPAndroidChart");
        names.put(1, "SQLCipher");
        names.put(2,  "Zxing");
        names.put(3,  "AndroidPdfViewer");
    }

    public int getCount() {
        return names.size();
    }
    /**
     * Returns null for any row outside 0..3; otherwise returns a new stream that the caller must
     * close.
     */
    public InputStream openLicenseStream(Context context, int row) {
        Resources resources;
        int resourceId;
        switch (row) {
            case 0:
                resources = context.getResources();
                resourceId = R.raw.mpandroidchart;
                break;
            case 1:
                resources = context.getResources();
                resourceId = R.raw.sqlcipher;
                break;
            case 2:
                resources = context.getResources();
                resourceId = R.raw.zxing;
                break;
            case 3:
                resources = context.getResources();
                resourceId = R.raw.pdfviewer;
                break;
            default:
                return null;
        }
        return resources.openRawResource(resourceId);
    }
    /**
     * Returns null for a row with no entry.
     */
    public String getName(int row) {
        return names.get(row);
    }
}
