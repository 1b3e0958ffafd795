/*
 * A tab strip that, besides its normal tab handling, passes touch events on to the map activity's
 * frame touch listener. Move events are always forwarded, and other events only while the
 * clickable flag is set. Each forwarded event is a copy moved to raw screen coordinates.
 */
package ru.pellatec.impl.search.launchmenu;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.mapactivity.MapActivityFrameLayoutOnTouchListener;

public class TabsHeader extends TabLayout {

    private MapActivityFrameLayoutOnTouchListener touchListener;
    private boolean clickable;

    public TabsHeader(Context context) {
        super(context);
    }

    public TabsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tab layout's own result is ignored and true is returned, so this view always claims
        // the event stream.
        super.dispatchTouchEvent(ev);
        if (clickable || ev.getAction() == MotionEvent.ACTION_MOVE) {
            // forward the event to the map frame in screen coordinates
            MotionEvent screenEvent = MotionEvent.obtain(ev);
            screenEvent.setLocation(ev.getRawX(), ev.getRawY());
            getTouchListener().onTouch(this, screenEvent);
            // The copy made by obtain is recycled once the listener has returned.
            screenEvent.recycle();
        }
        return true;
    }

    @Override
    public void setClickable(boolean clickable) {
        // The superclass is not called, so this only records the forwarding flag and leaves the
        // view's own clickable state unchanged.
        this.clickable = clickable;
    }

    private MapActivityFrameLayoutOnTouchListener getTouchListener() {
        if (touchListener == null) {
            // The listener is looked up on first use, and the context must be a MapActivity.
            touchListener = ((MapActivity) getContext()).getFrameTouchListener();
        }
        return touchListener;
    }
}
