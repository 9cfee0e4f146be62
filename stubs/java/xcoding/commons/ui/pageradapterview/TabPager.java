// Stand-in for the xcoding.commons framework's TabPager: a ViewPager whose pages are switched by
// its tabs (setCurrentItem) and not by swiping, so a page such as a map keeps its gestures.
package xcoding.commons.ui.pageradapterview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TabPager extends ViewPager {

    public TabPager(Context context) {
        super(context);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
