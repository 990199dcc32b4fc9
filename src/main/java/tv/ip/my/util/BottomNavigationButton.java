/*
 * Bottom navigation tab made of an icon, a label, a top line and a count badge inflated from a
 * layout. Every constructor calls init(), which finds the children that all setters use and draws
 * the unselected look. Selection is kept in its own flag: selecting shows the top line and tints
 * the label and icon with the accent color, and deselecting hides the line and uses the item
 * color. Touch and key dispatch are overridden so that a release anywhere over the button, or a
 * centre or enter key release, fires performClick.
 */
package tv.ip.my.util;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.ip.my.R;

public class BottomNavigationButton extends RelativeLayout {
    private View topLine, badge;
    private ImageView icon;
    private TextView label, badgeTxt;

    private int badgeCount = 0;
    /**
     * Shadows the View selected flag; setSelected below does not call super, so drawable state
     * selectors never see this value.
     */
    private boolean selected = false;

    public BottomNavigationButton (Context context) {
        super(context);
        init();
    }

    public BottomNavigationButton (Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomNavigationButton (Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BottomNavigationButton (Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setIcon (@DrawableRes int res) {
        icon.setImageDrawable (ContextCompat.getDrawable (getContext(), res));
    }

    public void setLabel (CharSequence title) {
        if (title != null)
            label.setText (title);
    }

    /**
     * Zero or negative counts hide the badge; a count such as 120 is shown in full as "120".
     */
    public void setBadgeValue (int count) {
       if (count <= 0)
        badge.setVisibility (GONE);
       else {
           badge.setVisibility (VISIBLE);
           badgeTxt.setText (count+"");
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected (boolean selected) {
        this.selected = selected;
        if (selected) {
            topLine.setVisibility (VISIBLE);
            label.setTextColor (ContextCompat.getColor (getContext(), R.color.accentColor));
            icon.setColorFilter (ContextCompat.getColor (getContext(), R.color.accentColor));
        } else {
            topLine.setVisibility (GONE);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.nav_item_color));
            icon.setColorFilter (ContextCompat.getColor(getContext(), R.color.nav_item_color));
        }
    }

    /**
     * Must run before any setter, since they all use these children. The final setSelected(false)
     * applies the unselected colors and hides the top line.
     */
    private void init() {
        inflate (getContext(), R.layout.bottom_navigation_button, this);
        topLine = findViewById (R.id.nav_top_line);
        icon = (ImageView) findViewById (R.id.nav_icon);
        label = (TextView) findViewById (R.id.nav_title);
        badge = findViewById (R.id.badge);
        badgeTxt = (TextView) findViewById (R.id.badge_count);
        setSelected (false);
    }

    /**
     * Any ACTION_UP is taken as a click, even if the finger moved off the view. Children never see
     * the up event, so the pressed state and pending long press of the down event end here.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clears the pressed state so the button does not stay drawn as pressed.
            setPressed (false);
            cancelLongPress();
            return performClick();
        } else
            return super.dispatchTouchEvent (event);
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        // Releases of the centre or enter key click the button, for keyboard or remote control
        // input; every other key event, including the matching key down, goes to the normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            return performClick();
        else
            return super.dispatchKeyEvent (event);
    }
}
