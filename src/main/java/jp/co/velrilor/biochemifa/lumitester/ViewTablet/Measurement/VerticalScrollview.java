/*
 * ScrollView that never intercepts touch events from its children, so child views keep receiving
 * the whole gesture, while down and cancel events are still fed to its own scrolling logic.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollview extends ScrollView{

    public VerticalScrollview(Context context) {
        super(context);
    }

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction is used without masking, so pointer-down and other multi-touch actions fall
        // through to the final return false.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
                //Pass to the child views
                super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                //left for child view to handle the events, but stop scrolling
                return false;
        }


        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes every event that reaches this view, whatever super returned, so
        // none pass on to its parent.
        super.onTouchEvent(ev);

        return true;
    }
}
