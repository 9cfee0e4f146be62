/*
 * Keeps an ordered list of track numbers, each with a selected flag, and shows them as pages of
 * grids in a ViewPager, one page per mMaxCountPerPage numbers. Numbers arrive through the
 * newInstance arguments, setData or addData, and every change ends in refreshViews or
 * refreshGridViews, which add any missing pages and tell each page's grid adapter to redraw.
 * Outside selected mode, tapping a cell highlights it in mCurrentSelectTextView, and the next
 * addData replaces that number instead of appending. In selected mode, setSelectData marks numbers
 * and counts them. Moving to another page clears any highlight.
 */
package com.solrodor.racingcourier.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodor.racingcourier.R;
import com.solrodor.racingcourier.adapter.CustomGridViewAdapter;
import com.solrodor.racingcourier.adapter.CustomPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrackNumbersFragment extends BaseFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String ARGUMENTS_STRING_DATA = "arguments_string_data";
    private static final String ARGUMENTS_SELECTED_MODE = "selected_mode";
    private static final String ARGUMENTS_TOTAL_COUNT = "total_count";

    // View objects
    private ViewPager mViewPager;
    private ImageButton mLeftBtn;
    private ImageButton mRigthBtn;
    private CustomPagerAdapter mPagerAdapter;
    private TextView mCurrentSelectTextView;

    // Data objects
    private List<View> mViewList;
    /**
     * Track numbers in the order they were added; replaceData keeps a number's position. Handed to
     * each page's CustomGridViewAdapter along with that page's index.
     */
    private List<GridViewItem> mTrackNums;
    /**
     * Cap used only by addData when appending; setData does not check it.
     */
    private int mTotalCount;
    /**
     * When true, taps do not highlight cells and setSelectData can mark items; when false, taps
     * highlight cells and setSelectData does nothing.
     */
    private boolean isSelectedMode;
    private int mMaxCountPerPage;
    /**
     * Raised once per newly marked number in setSelectData and never lowered in this class.
     */
    private int mHasSelectedCount;

    /**
     * Kept from onCreateView so refreshViews can inflate new page views later.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * The list is cast to Serializable, so its class must be serializable (ArrayList is) or the
     * cast throws ClassCastException.
     */
    public static TrackNumbersFragment newInstance(int totalCount, List<String> trackNums, boolean selectedMode) {
        TrackNumbersFragment fragment = new TrackNumbersFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENTS_STRING_DATA, (Serializable)trackNums);
        args.putBoolean(ARGUMENTS_SELECTED_MODE, selectedMode);
        args.putInt(ARGUMENTS_TOTAL_COUNT, totalCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLayoutInflater = inflater;
        View contentView = inflater.inflate(R.layout.fragment_track_numbers, null);
        // The lists are created before initializeControls, because the pager adapter is built on
        // mViewList, and before setData, which appends to mTrackNums.
        mTrackNums = new ArrayList<>();
        mViewList = new ArrayList<>();
        mMaxCountPerPage = getResources().getInteger(R.integer.track_number_max_count_per_page);

        // initialize controls;
        initializeControls(contentView);

        // initialize data;
        Bundle bundle = getArguments();
        // Without arguments the fragment starts empty with mTotalCount 0, so addData cannot append
        // anything.
        if (bundle != null) {
            isSelectedMode = bundle.getBoolean(ARGUMENTS_SELECTED_MODE);
            mTotalCount = bundle.getInt(ARGUMENTS_TOTAL_COUNT);
            List<String> trackNums = (List<String>)bundle.getSerializable(ARGUMENTS_STRING_DATA);
            if (trackNums != null) {
                setData(trackNums);
            }
        }
        return contentView;
    }


    /**
     * StepOne:initialize controls.
     */
    private void initializeControls(View contentView) {
        mLeftBtn = (ImageButton)contentView.findViewById(R.id.left_icon);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curPage = mViewPager.getCurrentItem();
                // On page 0 the pager stays put and a first-page hint is shown instead.
                if (curPage > 0) {
                    mViewPager.setCurrentItem(curPage - 1);
                } else {
                    Toast.makeText(mActivity, R.string.text_hint_first_page, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mRigthBtn = (ImageButton)contentView.findViewById(R.id.right_icon);
        mRigthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curPage = mViewPager.getCurrentItem();
                // The last valid page is mViewList.size() - 1; with three pages, a tap on page 2
                // shows the last-page hint.
                if (curPage < mViewList.size() - 1) {
                    mViewPager.setCurrentItem(curPage + 1);
                } else {
                    Toast.makeText(mActivity, R.string.text_hint_last_page, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mViewPager = (ViewPager)contentView.findViewById(R.id.viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A highlighted cell belongs to the page being left, so the highlight is cleared
                // whenever another page is selected.
                resetSelectItemStatus();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPagerAdapter = new CustomPagerAdapter(mViewList);
        mViewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Add one tracknum to the list, or replace the selected one, and update the views.
     */
    public boolean addData(String trackNum) {
        boolean isSuccess = false;
        // With a highlighted cell, the new number takes that cell's place and the total cap is not
        // checked, since the count stays the same. Duplicates are rejected in both branches, and
        // false means nothing changed.
        if (mCurrentSelectTextView != null) {
            if (!isContain(trackNum)) {
                String selectNum = mCurrentSelectTextView.getText().toString();
                isSuccess = replaceData(selectNum, trackNum);
            }
        } else {
            // Appends only while the list size differs from mTotalCount; with a total of 5 and 5
            // numbers held, the call returns false.
            if (mTrackNums.size() != mTotalCount) {
                if (!isContain(trackNum)) {
                    GridViewItem item = new GridViewItem(trackNum, false);
                    mTrackNums.add(item);

                    refreshViews();

                    isSuccess = true;
                }
            }
        }

        return isSuccess;
    }

    /**
     * check this tracknum whether exist in data list or not.
     */
    private boolean isContain(String trackNum) {
        for (GridViewItem num : mTrackNums) {
            if (num.trackNum.equals(trackNum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the first item whose number equals trackNum, or -1 when none does.
     */
    public int indexOf(String trackNum) {
        for (GridViewItem num : mTrackNums) {
            if (num.trackNum.equals(trackNum)) {
                return mTrackNums.indexOf(num);
            }
        }
        return -1;
    }

    /**
     * Add all given track numbers to the list and refresh all views.
     */
    public void setData(List<String> trackNums) {
        // Appends every string as an unselected item, without the duplicate or mTotalCount checks
        // that addData applies.
        for (String str : trackNums) {
            GridViewItem item = new GridViewItem(str, false);
            mTrackNums.add(item);
        }
        refreshViews();
    }

    public boolean setSelectData(String trackNum) {
        boolean isSuccess = false;
        // Outside selected mode nothing is marked and false is returned.
        if (isSelectedMode) {
            for (GridViewItem item : mTrackNums) {
                if (item.trackNum.equals(trackNum)) {
                    // Only the first marking of a number raises mHasSelectedCount; a repeat call
                    // still returns true but counts nothing.
                    if(!item.isSelected) {
                        item.isSelected = true;
                        refreshGridViews();
                        mHasSelectedCount++;
                    }
                    isSuccess = true;
                    break;
                }
            }
        }
        return isSuccess;
    }

    public boolean isSelected(String trackNum) {
        for (GridViewItem item : mTrackNums) {
            if (item.trackNum.equals(trackNum)) {
               return item.isSelected;
            }
        }
        return false;
    }

    public int getSelectCount() {
        return mHasSelectedCount;
    }

    private boolean replaceData(String oldNum, String newNum) {
        boolean isSuccess = false;
        // The highlighted text is looked up by value; the new item takes the same slot,
        // unselected, and the highlight is cleared before the grids redraw.
        int index = indexOf(oldNum);
        if (index != -1) {
            GridViewItem newItem = new GridViewItem(newNum, false);
            mTrackNums.set(index, newItem);
            resetSelectItemStatus();
            refreshGridViews();
            isSuccess = true;
        }

        return isSuccess;
    }

    private void refreshViews() {
        // Pages needed, rounded up: 9 numbers at 4 per page give ceil(2.25) = 3.
        int curPageSize = (int)Math.ceil((float)mTrackNums.size() / (float)mMaxCountPerPage);
        int oldPageSize = mViewList.size();
        // Only missing pages are inflated; when no more pages are needed than exist, the loop does
        // not run and the existing page views stay as they are.
        int deltaSize = curPageSize - oldPageSize;
        for (int i = 0; i < deltaSize; i++) {
            // create View for per gridView
            View mView = mLayoutInflater.inflate(R.layout.track_number_gridview, null);
            GridView gridView = (GridView) mView.findViewById(R.id.gridView);
            // Each grid gets its page index oldPageSize + i; with 2 existing pages and a delta of
            // 1, the new grid is page 2.
            CustomGridViewAdapter gridViewAdatper = new CustomGridViewAdapter(mActivity, mTrackNums, oldPageSize + i, isSelectedMode);
            gridView.setAdapter(gridViewAdatper);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any previous highlight is reset first, so at most one cell is highlighted at
                    // a time.
                    if (!isSelectedMode) {
                        resetSelectItemStatus();
                        TextView tvTrackNum = (TextView) view.findViewById(R.id.track_number);
                        tvTrackNum.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_track_num_selected));
                        tvTrackNum.setTextColor(color(R.color.color_online_blue));
                        mCurrentSelectTextView = tvTrackNum;
                    }
                }
            });
            mViewList.add(mView);
        }

        // The arrow buttons are shown only when there is more than one page.
        if (mViewList.size() > 1) {
            mLeftBtn.setVisibility(View.VISIBLE);
            mRigthBtn.setVisibility(View.VISIBLE);
        } else {
            mLeftBtn.setVisibility(View.GONE);
            mRigthBtn.setVisibility(View.GONE);
        }

        // Existing grids redraw before the pager is told its page count may have grown.
        refreshGridViews();
        // update page count
        mPagerAdapter.notifyDataSetChanged();
        // update current page
        int curPage = mViewPager.getCurrentItem();
        // Moves to the last page, which holds the newest number, when it is a later page.
        if (curPage < mViewList.size() - 1) {
            mViewPager.setCurrentItem(mViewList.size() - 1);
        }
    }

    private void resetSelectItemStatus() {
        if (mCurrentSelectTextView != null) {
            // Restores the normal look of the highlighted cell and drops the reference, which
            // switches addData back to appending.
            mCurrentSelectTextView.setTextColor(color(android.R.color.white));
            mCurrentSelectTextView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.bg_track_num_normal));
            mCurrentSelectTextView = null;
        }
    }

    public boolean isSelectGridItem() {
        return mCurrentSelectTextView != null;
    }

    private void refreshGridViews() {
        for (View view : mViewList) {
            GridView gridView = (GridView)view.findViewById(R.id.gridView);
            ((CustomGridViewAdapter)gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    public int getCurTrackNumberCount() {
        // The null check allows calls before onCreateView has created the list.
        return mTrackNums == null ? 0 : mTrackNums.size();
    }

    public String getLastTrackNum() {
        if (mTrackNums != null && !mTrackNums.isEmpty()) {
            GridViewItem gridViewItem = mTrackNums.get(mTrackNums.size() - 1);
            if (gridViewItem != null) {
                return gridViewItem.trackNum;
            }
        }
        // Returns an empty string when no numbers are held.
        return "";
    }

    public List<String> getTrackNumberStrList() {
        // Builds a new list holding only the strings, in list order, so changing it leaves this
        // fragment's data unchanged.
        List<String> strTrackNums = new ArrayList<String>();
        for (GridViewItem viewItem : mTrackNums) {
            strTrackNums.add(viewItem.trackNum);
        }
        return strTrackNums;
    }

    /**
     * Inner class holding one number and whether setSelectData has marked it.
     */
    public class GridViewItem {
        public String trackNum;
        public boolean isSelected;

        public GridViewItem(String num, boolean selected) {
            trackNum = num;
            isSelected = selected;
        }
    }
}
