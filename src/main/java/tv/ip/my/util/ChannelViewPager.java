/*
 * ViewPager whose swipe paging can be turned off. When it is disabled, both touch methods return
 * false without calling the superclass, so no swipe is handled or intercepted and the events go to
 * the child views. An IllegalArgumentException thrown by the ViewPager touch code is caught and
 * the event is reported as unhandled.
 */
package tv.ip.my.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ChannelViewPager extends ViewPager {
    private boolean isPagingEnabled = true;

    public ChannelViewPager (Context context) {
        super (context);
    }

    public ChannelViewPager (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        try {
            // The && short-circuits, so the superclass sees no touch events while paging is off.
            return this.isPagingEnabled && super.onTouchEvent (event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        try {
            return this.isPagingEnabled && super.onInterceptTouchEvent (event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setPagingEnabled (boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }
}
