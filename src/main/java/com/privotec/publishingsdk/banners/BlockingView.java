/*
 * Builds and configures a coloured strip view that sits behind a banner, plus the layout params
 * that size and place both the banner and that strip inside the container layout. configureView
 * reads the banner configuration and decides whether the strip is used, how much extra height it
 * gets and its colour; when the strip is off it detaches itself from the container.
 * getLayoutParams then reads the screen metrics and the banner size class from
 * Utils.calculateBannerSize to produce pixel sizes. It picks a params type that matches the
 * container so the top or bottom placement takes effect. The blockingView flag chooses between the
 * banner's own size and the wider, taller strip.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.utils.Utils;

public class BlockingView extends View {

    private Activity mActivity;
    private ViewGroup mLayout;
    private String mOrientation;
    /**
     * Extra height in dp added to the strip by getLayoutParams; configureView keeps it within 0 to
     * 25 and forces it to 0 when scene scaling is on.
     */
    private int mMargin;
    private boolean mShowBlockingAdsView;
    private boolean mShowAtTop;
    private boolean mScaleScene;

    public BlockingView(Activity activity, ViewGroup layout, String orientation)
    {
        super(activity);
        mActivity = activity;
        mLayout = layout;
        mOrientation = orientation;
    }

    public void configureView(BannersConfiguration bannersConfiguration)
    {
        mScaleScene = bannersConfiguration.getBool("scaleScene", false);
        // Scene scaling turns the strip on even when showBlockingAdsView is false, so
        // getLayoutParams and showBlockingAdsView both see it as enabled.
        mShowBlockingAdsView = bannersConfiguration.getBool("showBlockingAdsView", false) || mScaleScene ;
        mShowAtTop = bannersConfiguration.getBool("showAdsAtTop", false);

        // With the strip off, the view removes itself from mLayout if it has a parent, and the
        // margin and colour keep whatever values they had before.
        if (!mShowBlockingAdsView)
        {
            if ((this.getParent() != null) && (mLayout != null)) {
                mLayout.removeView(this);
            }
            return;
        }

        if (mScaleScene)
        {
            mMargin = 0;
            this.setBackgroundColor(Color.BLACK);
        }
        else
        {
            // The default is 2 dp, and out-of-range values are clamped, so 40 becomes 25 and -3
            // becomes 0.
            mMargin = bannersConfiguration.getInt("blockingAdsViewMargin", 2);
            if (mMargin > 25)
            {
                mMargin = 25;
            }
            else if (mMargin < 0)
            {
                mMargin = 0;
            }

            String blockingAdsViewColor = bannersConfiguration.getString("blockingAdsViewColor");
            // Only a 10-character value is used: its first two characters are dropped and the
            // remaining eight must all be hex digits, so "0x80FF0000" becomes "#80FF0000". Any
            // other length, a null value or a non-hex remainder falls back to the default.
            if (blockingAdsViewColor != null && blockingAdsViewColor.length() == 10)
            {
                blockingAdsViewColor = blockingAdsViewColor.substring(2);
                if (!blockingAdsViewColor.matches("[0-9a-fA-F]+")) {
                    blockingAdsViewColor = "b2000000"; // on error, fall back to a default value
                }
            }
            else
            {
                blockingAdsViewColor = "b2000000"; // on error, fall back to a default value
            }

            this.setBackgroundColor(Color.parseColor("#" + blockingAdsViewColor));
        }
    }

    /**
     * Posts the change to the activity's UI thread so configureView can run on any thread; the
     * colour is applied later, not before this method returns.
     */
    @Override
    public void setBackgroundColor(final int color)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BlockingView.super.setBackgroundColor(color);
            }
        });
    }

    public boolean showBlockingAdsView()
    {
        return mShowBlockingAdsView;
    }

    /**
     * Returns null when there is no container layout. Passing true for blockingView gives the
     * full-width strip params, and false gives the banner's own centred params.
     */
    public ViewGroup.MarginLayoutParams getLayoutParams(Activity activity,  boolean blockingView)
    {
        if (mLayout == null)
        {
            return null;
        }

        ViewGroup.MarginLayoutParams ret = null;
        DisplayMetrics metrics = new DisplayMetrics();
        // On API 17 and above the real metrics are used, which include areas taken by system
        // decorations, so widthPixels can be larger than from getMetrics.
        if (Build.VERSION.SDK_INT >= 17)
        {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        else
        {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        // Only RelativeLayout and FrameLayout params carry the top or bottom placement; any other
        // container falls through to plain MarginLayoutParams with no placement.
        if (mLayout instanceof RelativeLayout)
        {
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ret = rlParams;
            if (mShowAtTop)
            {
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else
            {
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        if (mLayout instanceof FrameLayout)
        {
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ret = frameLayoutParams;
            if (mShowAtTop)
            {
                frameLayoutParams.gravity = Gravity.TOP;
            }
            else
            {
                frameLayoutParams.gravity = Gravity.BOTTOM;
            }
        }

        if (ret == null)
        {
            ret = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        }

        // With a density of 2 and a widthPixels of 1080, a small banner gets 640 by 100 px and a
        // left margin of (1080 - 640) / 2 = 220, which centres it horizontally.
        switch (Utils.calculateBannerSize(activity, mOrientation))
        {
            case BannerSizeLarge:
            {
                ret.width = (int) (728 * metrics.density);
                ret.height = (int) (90 * metrics.density);
                ret.leftMargin = (metrics.widthPixels - (int) (728 * metrics.density)) /2;
                break;
            }
            case BannerSizeMedium:
            {
                ret.width = (int) (468 * metrics.density);
                ret.height = (int) (60 * metrics.density);
                ret.leftMargin = (metrics.widthPixels - (int) (468 * metrics.density)) /2;
                break;
            }
            default:
            case BannerSizeSmall:
            {
                ret.width = (int) (320 * metrics.density);
                ret.height = (int) (50 * metrics.density);
                ret.leftMargin = (metrics.widthPixels - (int) (320 * metrics.density)) /2;
                break;
            }
        }

        // Scene scaling stretches the banner itself to the full screen width, so the centring
        // margin is dropped.
        if (mScaleScene)
        {
            ret.width = metrics.widthPixels;
            ret.leftMargin = 0;
        }

        if (blockingView)
        {
            // In landscape the larger of the two screen dimensions is used, so the strip spans the
            // long side even if the metrics were reported in portrait.
            if (mOrientation.equals("landscape"))
            {
                //noinspection SuspiciousNameCombination
                ret.width = (metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels);
            }
            else
            {
                ret.width = metrics.widthPixels;
            }
            ret.leftMargin = 0;
            // The margin is converted from dp to px and added to the banner height; with a density
            // of 2 and a margin of 2, a 100 px banner gives a 104 px strip.
            ret.height = (int) (ret.height + (mMargin * metrics.density));
        }

        return ret;
    }

}
