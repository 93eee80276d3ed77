/*
 * A ViewPager whose swipe paging can be switched off. While paging is disabled it neither
 * intercepts nor consumes touch events, which leaves them to its children.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Only touch input is blocked; page changes made from code still work.
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        else {
            return false;
        }
    }

    public void setPagingEnabled(final boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
