/*
 * Shows the help manual PDF in an AlertView popup laid over the given root view. The constructor
 * opens the popup first. It then replaces the rootView field with the popup's child view, and only
 * after that loads the PDF. The order matters because loadPdf looks up the PDFView inside that
 * child view; running it before the swap would search the caller's view instead.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.help.manual;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

public class InstructionPdfView {

    private String pdfPath;
    private Context context;
    private Activity activity;
    private View rootView;

    private AlertView alertView;

    /**
     * Close callback with an empty body, so closing the popup triggers nothing in this class.
     */
    private AlertView.AlertViewCloseListener closeListener = new AlertView.AlertViewCloseListener() {
        @Override
        public void onButtonClick() {

        }
    };

    public InstructionPdfView(View rootView, Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        alertView = new AlertView(context, activity);
        alertView.show(rootView, R.layout.layout_instruction,
                context.getResources().getString(R.string.WD_h10_03), 16);
        alertView.setAlertViewCloseEvent(closeListener);

        this.rootView = this.alertView.getChildView();
        init();
    }

    private void init() {
        loadPdf();
    }

    private void loadPdf() {
        // The asset folder comes from the app_language string resource, so each localized resource
        // set picks its own folder; for example a value of "en" gives
        // HELP_FILES/AndroidTablet/en/Help.pdf.
        pdfPath = "HELP_FILES/AndroidTablet/" + this.context.getResources().getString(R.string.app_language) + "/Help.pdf";

        final PDFView pdfView = rootView.findViewById(R.id.pdfView);
        // recycle clears any document the view already holds before the new load starts.
        pdfView.recycle();
        // Pages scroll vertically starting at page 0, with no annotations, password or scroll
        // handle, and links go to the library's default handler.
        pdfView.fromAsset(pdfPath)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int currentPage, int pageCount) {

                    }
                })
                .onPageScroll(new OnPageScrollListener() {
                    @Override
                    public void onPageScrolled(int page, float positionOffset) {

                    }
                })
                .enableAnnotationRendering(false)
                .password((String) null)
                .scrollHandle((com.github.barteksc.pdfviewer.scroll.ScrollHandle) null)
                .linkHandler(new com.github.barteksc.pdfviewer.link.DefaultLinkHandler(pdfView))
                .load();
    }
}
