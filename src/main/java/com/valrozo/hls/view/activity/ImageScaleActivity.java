/*
 * Shows a full-screen pager over the image URLs passed in the "images" extra, opening at the
 * "index" extra. Each page is a CustomImageView filled by Picasso without the memory cache, and
 * tapping any image finishes the activity. A counter shows the position as number over total and
 * is updated on each page selection.
 */
package com.valrozo.hls.view.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrozo.hls.R;
import com.valrozo.hls.widget.CustomImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 查看大图
 */
public class ImageScaleActivity extends BaseActivity {
    @ViewInject(R.id.pager)
    private ViewPager mPager;
    @ViewInject(R.id.image_scale_count)
    TextView image_scale_count;

    private List<String> images;
    private int index;

    @Override
    public void setInterfaceView() {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        images = getIntent().getStringArrayListExtra("images");
        index = getIntent().getIntExtra("index", 0);
        // With no images, nothing is set up: the pager gets no adapter and the counter stays
        // unset.
        if (images == null || images.size() == 0) {
            return;
        }
        if (index == 0) {
            image_scale_count.setText(index + 1 + "/" + images.size());
        } else {
            image_scale_count.setText(index + "/" + images.size());
        }
        // A 15 dp gap between pages is converted to pixels. For example, density 3 gives 45 px.
        mPager.setPageMargin((int) (15 * getResources().getDisplayMetrics().density));
        setAdapter();
        // This is called after the adapter is set so the item exists. ViewPager clamps an index
        // that is out of range.
        mPager.setCurrentItem(index);
    }

    private CustomImageView addImageSaleView(ViewGroup container, int position) {
        CustomImageView imageView = new CustomImageView(activity);
        imageView.enable();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // NO_CACHE skips reading Picasso's memory cache and NO_STORE skips writing to it, so
        // full-size images are not held there.
        Picasso.with(activity).load(images.get(position)).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
        // The view is added to the container here, so instantiateItem returns it without adding it
        // again.
        container.addView(imageView);
        return imageView;
    }

    private void setAdapter() {
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object instantiateItem(final ViewGroup container, int position) {
                CustomImageView imageView = addImageSaleView(container, position);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All pages are cleared from the pager before the activity finishes.
                        container.removeAllViews();
                        finish();
                    }
                });
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem returned for this page.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, position 2 of 5 images shows "3/5".
                image_scale_count.setText(position + 1 + "/" + images.size());
            }
        });
    }

    @Override
    public int setLayout() {
        return R.layout.activity_view_pager;
    }
}
