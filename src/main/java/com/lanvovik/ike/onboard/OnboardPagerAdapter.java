/*
 * Provides a pager that acts as endless by reporting Integer.MAX_VALUE items and mapping each
 * position onto one of four page setups with position % count. getItem builds a new
 * OnboardFragment through createPage, which packs the page's resource ids into the fragment's
 * argument Bundle. It also stores that fragment in pages, so getPage can return it for onPageShown
 * and onPageHidden calls. A slot stays null until getItem has run for its remainder.
 */
package com.lanvovik.ike.onboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanvovik.ike.R;

public class OnboardPagerAdapter extends FragmentPagerAdapter {
    /**
     * One slot per case in getItem; getPage indexes it by position % count, so count must not
     * exceed four.
     */
    private OnboardFragment[] pages = new OnboardFragment[4];
    int count;

    /**
     * count must be positive, or the % in getItem() and getPage() throws.
     */
    public OnboardPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }
    @Override
    public Fragment getItem(int position) {
        OnboardFragment page = null;

        // For example, with count 4, position 9 gives remainder 1, the prioritize page; remainders
        // without a case leave page null.
        switch (position % count) {
            case 0: {
                // Each call overwrites the slot, so pages holds the latest fragment built for that
                // remainder; the welcome page has text and images but no gif.
                page = pages[0] = createPage(R.string.onboard_page_welcome_title,
                        R.string.onboard_page_welcome_body,
                        R.string.onboard_page_welcome_attribution,
                        R.drawable.onboard_page_welcome_title_image,
                        R.drawable.onboard_page_welcome_image,
                        -1,
                        -1,
                        false);
                break;
            }
            case 1: {
                // The gif pages have no attribution or static images, and pass false so their
                // intro waits for onPageShown.
                page = pages[1] = createPage(R.string.onboard_page_prioritize_title,
                        R.string.onboard_page_prioritize_body,
                        -1,
                        -1,
                        -1,
                        R.drawable.onboard_page_prioritize_gif_intro,
                        R.drawable.onboard_page_prioritize_gif_loop,
                        false);
                break;
            }
            case 2: {
                page = pages[2] = createPage(R.string.onboard_page_manage_title,
                        R.string.onboard_page_manage_body,
                        -1,
                        -1,
                        -1,
                        R.drawable.onboard_page_manage_gif_intro,
                        R.drawable.onboard_page_manage_gif_loop,
                        false);
                break;
            }
            case 3: {
                page = pages[3] = createPage(R.string.onboard_page_celebrate_title,
                        R.string.onboard_page_celebrate_body,
                        -1,
                        -1,
                        -1,
                        R.drawable.onboard_page_pro_gif_intro,
                        R.drawable.onboard_page_pro_gif_loop,
                        false);
                break;
            }
        }

        return page;
    }

    /**
     * Pass -1 for any part the page lacks; the keys must stay in step with those read in
     * OnboardFragment.onCreateView.
     */
    public OnboardFragment createPage(int title,
                                   int body,
                                   int attribution,
                                   int titleDraw,
                                   int draw,
                                   int gif_intro,
                                   int gif_loop,
                                   boolean gifStartImmediately) {
        OnboardFragment p = new OnboardFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("body", body);
        args.putInt("attribution", attribution);
        args.putInt("title_draw", titleDraw);
        args.putInt("draw", draw);
        args.putInt("gif_intro", gif_intro);
        args.putInt("gif_loop", gif_loop);
        args.putBoolean("gif_start_immediately", gifStartImmediately);
        p.setArguments(args);
        return p;
    }

    @Override
    public int getCount() {
        // The huge count lets the pager be swiped on and on while the four pages repeat in a
        // cycle.
        return Integer.MAX_VALUE;
    }

    public OnboardFragment getPage(int position) {
        // For example, with count 4, position 6 maps to slot 2; the result is null if getItem has
        // not yet built that slot.
        final int index = position % count;
        return pages[index];
    }
}
