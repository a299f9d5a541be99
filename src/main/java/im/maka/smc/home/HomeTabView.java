/*
 * Draws one tab of the home tab bar as an icon and a label, using the item's normal or active icon
 * and colour. setSelected first lets the select listener veto a selection, then redraws the tab
 * and clears selection on every other child of the same parent, so one tab stays selected. A tap
 * on an unselected tab selects it. On an already selected tab, two taps within 400 ms fire the
 * double-click listener. setHomeTabItem must run before any selection, because setUp reads the
 * item.
 */
package im.maka.smc.home;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import im.maka.smc.R;

public class HomeTabView extends RelativeLayout {

    private HomeTab.Item mHomeTabItem;

    private ImageView mIconView;
    private TextView mTextView;

    private long mClickTime;
    private OnSelectListener mOnSelectListener;
    private View.OnClickListener mOnDoubleClickListener;

    public HomeTabView(Context context) {
        this(context, null, 0);
    }

    public HomeTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_home_tab_item, this);
        mIconView = findViewById(R.id.tab_icon);
        mTextView = findViewById(R.id.tab_text);
        setClickable(true);
    }

    public void setHomeTabItem(HomeTab.Item item) {
        mHomeTabItem = item;
        // Always draws the unselected look, whatever the view's current selected flag is.
        mTextView.setText(item.text);
        setUp(false);
    }


    public void setSelected(boolean selected) {
        // The listener is asked only when selecting, and even when the tab is already selected. It
        // always gets true as needLogin. If it returns false, nothing changes.
        if (mOnSelectListener != null && selected) {
            if (!mOnSelectListener.onSelected(true, this, mHomeTabItem)) {
                // 拦截了，不让选中
                return;
            }
        }

        // Skipping an unchanged state avoids reloading the icon.
        if (selected == isSelected()) {
            return;
        }

        super.setSelected(selected);
        setUp(selected);
        if (selected) {
            deselectSiblings();
        }
    }

    private void setUp(boolean selected) {
        HomeTab.Icon icon;
        if (selected) {
            icon = mHomeTabItem.activeIcon;
        } else {
            icon = mHomeTabItem.normalIcon;
        }
        // A resId of 0 means the icon is fetched through Glide from its URL string.
        if (icon.resId != 0) {
            mIconView.setImageResource(icon.resId);
        } else {
            Glide.with(getContext()).load(icon.toString()).into(mIconView);
        }
        int color = selected ? mHomeTabItem.getTextActiveColor() : mHomeTabItem.getTextColor();
        mTextView.setTextColor(color);
    }

    @Override
    public boolean performClick() {
        // 双击，必须连续点击两次
        if (!isSelected()) {
            // The first tap only selects and records no time, so a double click needs two more
            // taps after selection.
            setSelected(true);
        } else {
            // first click, check if second
            long clickTime = SystemClock.elapsedRealtime();
            // Example: taps at 1000 and 1300 ms differ by 300 < 400. The time is reset to 0 and
            // the double-click result is returned, which skips super.performClick. A tap at 1350
            // ms then compares against 0 and starts a new pair.
            if (clickTime - mClickTime < 400) {
                // second click, reset click time, then performDblClick
                mClickTime = 0;
                return performDblClick();
            }
            // first click, record the click time, then performClick
            mClickTime = clickTime;
        }

        return super.performClick();
    }

    public boolean performDblClick() {
        if (mOnDoubleClickListener != null) {
            mOnDoubleClickListener.onClick(this);
            return true;
        }
        return false;
    }

    private void deselectSiblings() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i ++) {
                View child = parent.getChildAt(i);
                if (child != this) {
                    // Sibling HomeTabViews go through the overridden setSelected. With false, the
                    // listener is not asked.
                    child.setSelected(false);
                }
            }
        }
    }

    public interface OnSelectListener {
        boolean onSelected(boolean needLogin, HomeTabView view, HomeTab.Item tab);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    public void setOnDoubleClickListener(OnClickListener onClickListener) {
        mOnDoubleClickListener = onClickListener;
    }
}
