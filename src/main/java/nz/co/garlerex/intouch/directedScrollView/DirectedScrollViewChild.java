package nz.co.garlerex.intouch.directedScrollView;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * A child of a directed scroll view; the scroll view that contains it reads the direction it may
 * scroll in.
 */
public class DirectedScrollViewChild extends ReactViewGroup {

    @Nullable
    private String scrollDirection;

    public DirectedScrollViewChild(Context context) {
        super(context);
    }

    @Nullable
    public String getScrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(@Nullable String scrollDirection) {
        this.scrollDirection = scrollDirection;
    }
}
