/*
 * Four-page walkthrough shown in a ViewPager with dot indicators and Skip and Next buttons.
 * onCreateView records in AppPrefs that the landing was shown and builds the pager from
 * LandingPagerAdapter. It also reads a HELP flag from the arguments, which sets the first-launch
 * flag on the hosting CommonActivity and decides where the last Next press goes. Outside help
 * mode, Skip and Next on the last page both start CommonActivity with fragment 9. In help mode,
 * Next on the last page calls goBack instead.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.landing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NoButtonFragment;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

public class LandingFragment extends NoButtonFragment implements View.OnClickListener {

    private ViewPager pager;
    private TabLayout dots;
    private Button skipButton;
    private Button nextButton;
    private FragmentPagerAdapter adapter;

    private int pageIndex = 0;
    private boolean fromHelp;

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The landing layout is inflated into the constraintLayout the parent class provides, so
        // the view from super stays the root that is returned.
        getLayoutInflater().inflate(R.layout.layout_landing, constraintLayout);
        getActivity().setTitle("");
        goToTab(R.color.colorWhiteTwo);

        // Called on every creation, help-mode visits included.
        AppPrefs.getInstance().setShowLanding(getContext());

        pager = (ViewPager) view.findViewById(R.id.viewPagerLanding);
        adapter = new LandingPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);

        dots = (TabLayout) view.findViewById(R.id.dots);
        // Passing true makes the dots refresh when the adapter's data changes.
        dots.setupWithViewPager(pager, true);

        skipButton = (Button) view.findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(this);

        nextButton = (Button) view.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        // Without arguments fromHelp stays false, so the screen behaves as a first launch.
        if (bundle != null) {
            fromHelp = bundle.getBoolean("HELP", false);
        }

        if (fromHelp) {
            // INVISIBLE rather than GONE keeps Skip's space in the layout.
            skipButton.setVisibility(View.INVISIBLE);
            ((CommonActivity)getActivity()).setFirstLaunch(false);
        } else {
            ((CommonActivity)getActivity()).setFirstLaunch(true);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNext:
                onClickNext(view);
                break;
            case R.id.buttonSkip:
                onClickGoToTop(view);
                break;
        }
    }

    public void onClickGoToTop(View view) {
        Intent intent = new Intent(getContext(), CommonActivity.class);
        intent.putExtra("fragment", 9);
        startActivity(intent);
    }

    public void onClickNext(View view) {
        // Page indices 0 to 3 match the adapter's count of 4, so index 3 is the last page.
        int page = pager.getCurrentItem();

        switch (page) {
            case 0:
            case 1:
            case 2:
                // Pre-increment: on page 1, page becomes 2 and the pager moves to index 2.
                pager.setCurrentItem(++page);
                break;
            case 3:
                if (fromHelp) {
                    ((CommonActivity) getActivity()).goBack();
                } else {
                    Intent intent = new Intent(getContext(), CommonActivity.class);
                    intent.putExtra("fragment", 9);
                    startActivity(intent);
                }
                break;
            // Any index outside 0 to 3 resets the pager to the first page.
            default:
                pager.setCurrentItem(0);
                break;
        }
    }
}
