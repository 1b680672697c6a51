/*
 * Two-page registration dialog built on a ViewPager whose pages are OtoRegisterDialogPages
 * fragments held by the child fragment manager. The adapter records each page it instantiates by
 * position. That record lets the dialog reach the visible page, both to forward activity results
 * to it and to clear its field errors while the user swipes. Arguments given to this dialog are
 * merged into the first page's arguments only.
 */
package eu.quatavan.sdk.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.api.client.util.ArrayMap;

import eu.quatavan.sdk.R;

public class OtoRegisterDialogPager extends OtoDialogFragment {

    private static final int NUM_PAGES = 2;
    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog__register_pager, container, false);
        // The child fragment manager is used because the pages live inside this fragment's view
        // rather than in the activity.
        FragmentPagerAdapter adapter = new PagerAdapter(getChildFragmentManager(), getArguments());
        Button topCloseBtn;

        topCloseBtn = (Button) v.findViewById(R.id.registerBtnTopCancel);
        topCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the Dialog object directly rather than going through the fragment's
                // dismiss().
                getDialog().dismiss();
            }
        });

        mPager = (ViewPager) v.findViewById(R.id.dialog_pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While scrolling, position is the index of the leftmost visible page, so case 0
                // runs on any swipe between the two pages.
                switch (position) {
                    case 0:
                        // Uses the current item, which is not necessarily position 0. The flag
                        // check means the errors are cleared once after a failed validation rather
                        // than on every scroll event.
                        OtoRegisterDialogPages dialogPagesFragment = getCurrentFragment();

                        if(dialogPagesFragment.hasValidationError()) {
                            View pageFragmentView = dialogPagesFragment.getView();
                            EditText name = (EditText) pageFragmentView.findViewById(R.id.editName);
                            name.setError(null);

                            EditText surname = (EditText) pageFragmentView.findViewById(R.id.editSurname);
                            surname.setError(null);

                            EditText email = (EditText) pageFragmentView.findViewById(R.id.editEmail);
                            email.setError(null);

                            EditText phone = (EditText) pageFragmentView.findViewById(R.id.editPhone);
                            phone.setError(null);

                            CheckBox chkTerm = (CheckBox) pageFragmentView.findViewById(R.id.chkAcceptTerms);
                            chkTerm.setError(null);

                            dialogPagesFragment.resetValidationError();

                        }

                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mPager.setAdapter(adapter);
        // With only NUM_PAGES pages, a limit of NUM_PAGES keeps both pages alive, so neither loses
        // its input nor drops out of the reference map while paging.
        mPager.setOffscreenPageLimit(NUM_PAGES);

        return v;
    }

    @Override
    public void show(FragmentManager manager) {
        super.show(manager, this);
    }

    @Override
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The base implementation does nothing; the result goes to the page currently shown, if
        // that page has been instantiated.
        super.handleActivityResult(activity, requestCode, resultCode, data);

        OtoRegisterDialogPages page = getCurrentFragment();

        if(page != null) {
            page.handleActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when the adapter has not yet instantiated the current page.
     */
    private OtoRegisterDialogPages getCurrentFragment() {
        int index = mPager.getCurrentItem();
        PagerAdapter adapter = (PagerAdapter) mPager.getAdapter();
        return adapter.getFragment(index);
    }

    static final class PagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter does not expose its fragments, so instantiated pages are tracked
         * here by position and removed again in destroyItem.
         */
        ArrayMap<Integer, OtoRegisterDialogPages> mPageReferenceMap = new ArrayMap<>();

        private Bundle mArguments;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public PagerAdapter(FragmentManager fm, Bundle arguments) {
            this(fm);
            mArguments = arguments;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = OtoRegisterDialogPages.newInstance(1);
                    // Page 0 gets its own arguments from newInstance(1) plus every entry of the
                    // dialog's arguments; page 1 gets only those from newInstance(2).
                    if(fragment.getArguments() != null && mArguments != null) {
                        Bundle PagerArgs = fragment.getArguments();
                        PagerArgs.putAll(mArguments);
                        fragment.setArguments(PagerArgs);
                    }
                    break;
                case 1:
                    fragment = OtoRegisterDialogPages.newInstance(2);
                    break;
                default:
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns the fragment the fragment manager already holds when
            // one exists, such as after a restore, so the map also picks up reattached pages.
            OtoRegisterDialogPages fragment = (OtoRegisterDialogPages) super.instantiateItem(container, position);
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        public OtoRegisterDialogPages getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
