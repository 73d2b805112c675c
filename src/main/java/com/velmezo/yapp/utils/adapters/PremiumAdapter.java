/*
 * Pages through premium banner events, one image per page loaded with Glide. Each page is inflated
 * from pager_event_item, added to the container and returned as its own key.
 */
package com.velmezo.yapp.utils.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.velmezo.yapp.R;
import com.velmezo.yapp.models.Event;

import java.util.List;
import java.util.Timer;

/**
 * Pager of premium banner events, handed the banner list on creation (getCount does no null
 * check).
 */
public class PremiumAdapter extends PagerAdapter {
    Context context;
    LayoutInflater layoutInflater;
    List<Event> premiumBanners;
    /**
     * Held for callers through the getter and setter; nothing in this class starts or cancels it.
     */
    Timer swipeTimer;

    public PremiumAdapter(Context context, List<Event> premiumBanners) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.premiumBanners = premiumBanners;
    }

    public Timer getSwipeTimer() {
        return swipeTimer;
    }

    public void setSwipeTimer(Timer swipeTimer) {
        this.swipeTimer = swipeTimer;
    }

    public List<Event> getPremiumBanners() {
        return premiumBanners;
    }

    public void setPremiumBanners(List<Event> premiumBanners) {
        this.premiumBanners = premiumBanners;
    }

    @Override
    public int getCount() {
        return premiumBanners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view is its own key, so an identity check suffices; the layout root must be a
        // LinearLayout or this cast throws.
        return view == ((LinearLayout)object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = layoutInflater.inflate(R.layout.pager_event_item, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        Event event = premiumBanners.get(position);
        Glide.with(context).load(event.getImagenPerfil()).into(imageView);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so a
        // list passed to setPremiumBanners appears after that call.
        return POSITION_NONE;
    }

}
