/*
 * Shows a four-page swipeable tutorial built from fragments, with a row of dot indicators and one
 * close button. onCreate styles the window, wires the close button, attaches
 * ScreenSlidePagerAdapter to the ViewPager, and registers a page-change listener that updates the
 * dots and the button label. Only after that does it create the dots themselves. The listener
 * reads the container's first TOTAL_PAGES children as ImageViews, so it relies on the dots added
 * here being those children, in page order. Closing stores a "tutorial_viewed" flag in the
 * preferences file and finishes the activity, while the back key only moves to the previous page.
 */
package tv.ip.my.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.fragments.TutorialFragment;

public class MyTutorial extends MyBaseActivity {

    /**
     * Page count shared by getCount, the dot-building loop and the page listener; changing it also
     * needs a matching case in getItem and a matching layout.
     */
    private final int TOTAL_PAGES = 4;
    private ViewGroup mPageIndicatorContainer;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private Button mBtnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already in place while the base class
        // runs its own onCreate.
        mKeepAppEventsOnBackground = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        ImageView img = findViewById(R.id.bottom_screen_gradient);
        if (img != null) {
            // setBackground exists only from API 16, so older devices get the same gradient
            // through setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                img.setBackground(AppController.getGradient(this));
            } else {
                img.setBackgroundDrawable(AppController.getGradient(this));
            }
        }

        // setStatusBarColor exists only from API 21; earlier versions keep their default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppController.getColor(this, R.color.mainColor));
        }

        mBtnClose = findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPageIndicatorContainer = findViewById(R.id.page_indicator_container);
        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Enables only the dot at the selected position; e.g. selecting position 2 enables
                // child 2 and disables children 0, 1 and 3.
                for(int i = 0; i < TOTAL_PAGES; i++){
                    ImageView imageView = (ImageView) mPageIndicatorContainer.getChildAt(i);
                    if(i == position){
                        imageView.setEnabled(true);
                    }else{
                        imageView.setEnabled(false);
                    }

                    // The label depends only on position, so each loop pass sets the same text;
                    // position 3 (the last page) gets the start label and any other page the
                    // skip-and-start label.
                    if(position == TOTAL_PAGES - 1) {
                        mBtnClose.setText("Começar");
                    }else{
                        mBtnClose.setText("Pular e começar");
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Builds one dot per page, turning 10dp size and 8dp margins into pixels with the screen
        // density; at density 2.0 a dot is 20 px square with 16 px margins on each side.
        for(int i = 0; i < TOTAL_PAGES; i++){
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.ic_page_indicator);

            float density = getResources().getDisplayMetrics().density;
            int indicatorWidth = (int)(10 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
            int margin = (int)(8 * density);
            params.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(params);

            // Only the first dot starts enabled, matching page 0, which the pager shows before any
            // page is selected.
            imageView.setEnabled(true);
            if(i > 0){
                imageView.setEnabled(false);
            }

            mPageIndicatorContainer.addView(imageView);
        }
    }

    /**
     * Steps back one page; on the first page the press is consumed and nothing happens, because
     * super.onBackPressed is never called, so back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() > 0)
            mPager.setCurrentItem(mPager.getCurrentItem()-1);
    }

    /**
     * Supplies the pager's pages; each position maps to a TutorialFragment built from its own
     * layout.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TutorialFragment fragment = null;
            // Positions 0 to 3 map to tutorial layouts 1 to 4; the default reuses the first layout
            // and is reached only for a position outside that range.
            switch (position){
                case 0:
                    fragment = TutorialFragment.newInstance(R.layout.fragment_tutorial_1);
                    break;
                case 1:
                    fragment = TutorialFragment.newInstance(R.layout.fragment_tutorial_2);
                    break;
                case 2:
                    fragment = TutorialFragment.newInstance(R.layout.fragment_tutorial_3);
                    break;
                case 3:
                    fragment = TutorialFragment.newInstance(R.layout.fragment_tutorial_4);
                    break;
                default:
                    fragment = TutorialFragment.newInstance(R.layout.fragment_tutorial_1);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TOTAL_PAGES;
        }
    }

    /**
     * The flag is written before finishing; apply() updates the in-memory preferences at once and
     * writes to disk in the background, so later readers already see true.
     */
    private void close(){
        SharedPreferences.Editor editor = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit();
        editor.putBoolean("tutorial_viewed", true);
        editor.apply();
        finish();
    }
}
