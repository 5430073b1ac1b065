/*
 * Supplies ViewPager slides by pairing the entries at the same index of two string-array
 * resources, titles and content, in a new AuthSlidePageFragment for each page. The page count
 * comes from the titles array, so content needs at least as many entries or getItem throws
 * ArrayIndexOutOfBoundsException.
 */
package com.jalsatra.adapters;

import android.app.Activity;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalsatra.R;
import com.jalsatra.fragments.auth.AuthSlidePageFragment;

public class AuthSlidePagerAdapter extends FragmentStatePagerAdapter {

    private final String[] titles;
    private final String[] content;

    public AuthSlidePagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);

        titles = activity.getResources().getStringArray(R.array.auth_slide_titles);
        content = activity.getResources().getStringArray(R.array.auth_slide_content);
    }

    @Override
    public Fragment getItem(int position) {
        AuthSlidePageFragment fragment = new AuthSlidePageFragment();
        fragment.setData(titles[position], content[position]);

        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * Returning null saves no pager state, so pages are rebuilt from the string arrays on restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
