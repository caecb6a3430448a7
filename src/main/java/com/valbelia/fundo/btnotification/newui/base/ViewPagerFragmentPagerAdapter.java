/*
 * Feeds a list of fragments and titles to a ViewPager, keeping each visited page attached and
 * toggling it with show and hide instead of detaching it. setDatas swaps in new lists after
 * removing the old fragments. getItemPosition then reports each fragment's new index, so a
 * data-set change moves kept pages and drops removed ones.
 */
package com.valbelia.fundo.btnotification.newui.base;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * ViewPager 和fragment组合使用的适配器
 */
public class ViewPagerFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;
    private String[] mTitles;
    private FragmentManager fm;

    public ViewPagerFragmentPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> mFragments) {
        super(fm);
        this.fm = fm;
        this.mTitles = titles;
        this.mFragments = mFragments;
    }

    public void setDatas(String[] titles, List<Fragment> mFragments) {
        if (this.mFragments != null) {//只有不等null才remove
            // Removed synchronously, so that FragmentPagerAdapter's tag lookup in instantiateItem
            // finds nothing at reused positions and asks getItem for the new fragment.
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : this.mFragments) {
                ft.remove(f);
            }
            ft.commitNowAllowingStateLoss();
        }
        this.mTitles = titles;
        this.mFragments = mFragments;
    }

    @Override
    public Fragment getItem(int position) {
        if(mFragments != null && position < mFragments.size()){
            return mFragments.get(position);
        }else {
            return null;
        }
    }

    @Override
    public int getCount() {
        if(mFragments != null) {
            return mFragments.size();
        }else {
            return 0;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(mTitles != null && position < mTitles.length){
            return mTitles[position];
        }else {
            return super.getPageTitle(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        // Pairs with destroyItem: a page that scrolls back into range is shown again.
        fm.beginTransaction().show(f).commitAllowingStateLoss();
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        // Hides the page instead of calling super, which would detach it, so the fragment keeps
        // its view and state.
        fm.beginTransaction().hide(f).commitAllowingStateLoss();
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment f = (Fragment) object;
        // For example, after setDatas a fragment now at index 2 returns 2, while one no longer
        // listed returns POSITION_NONE and the pager destroys it.
        int index = mFragments.indexOf(f);
        if (index >= 0) {
            return index;
        } else {
            return POSITION_NONE;
        }
    }
}
