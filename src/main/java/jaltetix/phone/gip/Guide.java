/*
 * Shows a swipeable series of full-screen guide images and offers a skip button that leads on to
 * MainTabActivity. onCreate first counts the images by probing drawable resources named with a
 * two-digit sequence number. It then builds a pager whose page count is that number, and each page
 * is a GuidePageFragment given its 1-based index. The skip button forwards only when the launching
 * intent's extras name MainTabActivity under StartActivity.
 */
package jaltetix.phone.gip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.template.GuidePageFragment;

public class Guide extends SherlockFragmentActivity {
    private final String LOG_TAG = "Guide";

    private ViewPager viewPager;
    private GuideImagePagerAdapter pagerAdapter;
    /**
     * Number of consecutive guide images found counting up from 01; if it stays 0 the pager shows
     * no pages.
     */
    private int guideImageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConstantClass.showLog(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_activity);

        // initializeData must run first because initializeUI hands guideImageCount to the adapter.
        initializeData();
        initializeUI();
    }

    /**
     * Pads single digits to two characters, e.g. 7 becomes "07" while 12 stays "12", matching the
     * resource names probed below.
     */
    private String addZero(int value) {
        if (value >= 10) {
            return String.valueOf(value);
        } else {
            return "0" + value;
        }
    }

    private void initializeData() {
        // Probes start_guide_01 through start_guide_99 and stops at the first gap, so with 01, 02,
        // 03 and 05 present the count is 3.
        for (int i = 1; i < 100; i++) {
            int imageResourceId;
            String guideImgResName = "drawable/start_guide_" + addZero(i);
            try {
                imageResourceId = getResources().getIdentifier(guideImgResName, null, getPackageName());                
                ConstantClass.showLog(LOG_TAG, "imageResourceId = " + imageResourceId);
                // getIdentifier returns 0 when no resource has that name, which ends the scan.
                if (imageResourceId != 0) {
                    // The drawable is actually loaded; any exception here ends the scan, leaving
                    // the count at the last image that loaded.
                    getResources().getDrawable(imageResourceId);
                    guideImageCount = i;
                } else {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }

        ConstantClass.showLog(LOG_TAG, "guideImageCount = " + guideImageCount);
    }

    private void initializeUI() {
        ImageButton btnSkip = (ImageButton) findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle srcBundle = getIntent().getExtras();

                // Any other StartActivity value, or none, makes the click do nothing.
                if (srcBundle.getString("StartActivity") != null && srcBundle.getString("StartActivity").equals("MainTabActivity")) {
                    Intent intent = new Intent();
                    // All incoming extras are passed on to MainTabActivity, and the action with
                    // them, so that a notification still opens its page.
                    intent.setAction(getIntent().getAction());
                    intent.putExtras(srcBundle);

                    intent.setClass(Guide.this, MainTabActivity.class);
                    startActivity(intent);

                    // Finishing removes the guide from the back stack, so Back from
                    // MainTabActivity does not return here.
                    Guide.this.finish();
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.main_pager);
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new GuideImagePagerAdapter(fm);
        pagerAdapter.setParams(getApplicationContext(), guideImageCount);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        ConstantClass.showLog("MainTabActivity", "onOptionsItemSelected");
        ConstantClass.showLog("MainTabActivity home!!!!!!!!!!!", "" + item.getItemId());

        // Home closes the guide, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies one GuidePageFragment per counted image; setParams must be called before the
     * adapter is attached to the pager, since getCount reads pageCount.
     */
    private class GuideImagePagerAdapter extends FragmentStatePagerAdapter {
        private Context context;
        private int pageCount = 0;

        public GuideImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setParams(Context context, int pageCount) {
            this.context = context;
            this.pageCount = pageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // keeping existing fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            GuidePageFragment fragment = new GuidePageFragment();
            // Passes position + 1, so position 0 gets 1, the same number the image scan starts
            // from.
            fragment.setParams(context, position + 1);

            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
