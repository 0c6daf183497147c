package com.fenberen.fenberenGTV.uiutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;

public class NavButton extends RelativeLayout {

    public String text = "";
    private String target;
    private TextView tv;
    private ImageView indicatorImage;
    private boolean mIsCurrentActivity = false;


    public NavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Retrieve the attributes (target and text) submitted by the XML for this layout
     * @param attrs the XML attributes of this view
     */
    private void init(AttributeSet attrs) {
        // The target or text may be absent from the XML, which leaves them null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Navbutton);
        target = a.getString(R.styleable.Navbutton_target);
        text = a.getString(R.styleable.Navbutton_text);

        a.recycle();
    }

    /**
     * Check if this is a nav button for search
     * @return true if the current Nav button is for Search false otherwise
     */
    private boolean isSearchNavBtn(){
        // Throws if text is null, which happens when the XML has no text attribute.
        return text.equals(getResources().getString(R.string.topmenuText_Search));
    }

    /**
     * Set click listener on the nav buttons
     */
    private void setClickListener() {
        // Set the click listener
        if (target != null) {
            // The current screen's button gets no listener, unless it is the search button with
            // Leanback on a Google or Android TV device, where it stays clickable.
            tv.setOnClickListener(mIsCurrentActivity && (!(isSearchNavBtn()) || !(FenberenApplication.isLeanbackSupported() && FenberenApplication.isGoogleOrAndroidTV())) ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (isSearchNavBtn()) {
                        if (FenberenApplication.isLeanbackSupported() && FenberenApplication.isGoogleOrAndroidTV()) {
                            // This overwrites the target field, so later clicks also open the
                            // Leanback search screen.
                            target = getResources().getString(R.string.screen_Search_Leanback);
                        } else {
                            intent.setAction(Intent.ACTION_SEARCH);
                        }
                    }
                    // The target is used as a class name within this app's own package.
                    intent.setComponent(new ComponentName(v.getContext().getPackageName(),
                            target));
                    v.getContext().startActivity(intent);
                }
            });

        } else {
            // With no target the label can be neither clicked nor focused.
            tv.setEnabled(false);
            tv.setFocusable(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The button layout is inflated into this view after its XML children, so tv exists only
        // from here on.
        View _this_ = inflate(getContext(), R.layout.navbutton, this);

        tv = (TextView) _this_.findViewById(R.id.ibtn_text);
        indicatorImage = (ImageView) findViewById(R.id.ibtn_indicator_image);
        tv.setText(text);

        tv.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    tv.setTextColor(getResources().getColor(R.color.blue_focused));
                } else {
                    // Both branches give white, so the current screen looks the same as the others
                    // once it loses focus.
                    tv.setTextColor(mIsCurrentActivity ? getResources().getColor(R.color.white) :
                            getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * Set whether this Nav Button is representing the current Activity
     * @param isCurrentActivity if the current Nav Button represents the current Activity
     */
    public void setIsCurrentActivity(boolean isCurrentActivity) {
        // Must run after onFinishInflate, since indicatorImage and tv are null before it.
        mIsCurrentActivity = isCurrentActivity;
        indicatorImage.setVisibility(mIsCurrentActivity ? View.VISIBLE : View.INVISIBLE);
        setClickListener();
    }

    /**
     * Set whether this Nav Button is in focus
     * @param isInFocus if the current Nav Button is in focus
     */
    public void setTextViewFocused(boolean isInFocus) {
        if (isInFocus) tv.requestFocus();
        else tv.clearFocus();
    }
}
