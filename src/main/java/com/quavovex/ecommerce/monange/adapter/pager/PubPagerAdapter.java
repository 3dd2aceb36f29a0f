package com.quavovex.ecommerce.monange.adapter.pager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.AngeSlide;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.view.SlideView;

/**
 * Pager over the ad slides. Each position reuses the same index in both arrays, so `slides` and
 * `slideViews` must stay the same length.
 */
public class PubPagerAdapter extends PagerAdapter {

    private AngeSlide[] slides;

    private SlideView[] slideViews;

    public PubPagerAdapter() {
    }

    public void setSlides(AngeSlide[] slides) {
        this.slides = slides;
        // One `SlideView` per slide, rebuilt on every `setSlides` call, so `instantiateItem` can
        // index both arrays by position.
        slideViews = new SlideView[slides.length];
        for (int i = 0; i < slides.length; i++) {
            slideViews[i] = new SlideView();
        }
    }

    @Override
    public int getCount() {
        return slides.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_home_slide, null);
        slideViews[position].slideImage = (ImageView) view.findViewById(R.id.slide_image);
        // The inflater comes from the container's context, so the pager must be hosted in an
        // Activity or this cast throws.
        Activity activity = (Activity) view.getContext();
        String cacheKey = "adslide_json_" + slides[position].getId();
        // The task sets the image only on a holder whose position is its own.
        slideViews[position].position = position;
        ThumbnailTask thumbnailTask = new ThumbnailTask(activity, position, slideViews[position], slides[position], null, cacheKey, true);
        if (!thumbnailTask.isJobDone()) {
            // The download runs in the background; the task sets the image once it is done. If
            // the job is already done, the stored image was set when the task was built.
            thumbnailTask.execute(new String[]{slides[position].getImage()});
        }
        // Each new page is inserted at child index 0 of the container.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by `instantiateItem`, so the root of `view_home_slide`
        // must be a `RelativeLayout`.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }
}
