/*
 * Shows the logged-in user's ratings in one list with two sections: reservations that still await
 * the user's comment, and comments the user has received or given. Each time the fragment resumes,
 * it sends two API requests. Each callback refills its own adapter and shows the section's empty
 * text when the returned list is empty. A shared counter hides the progress bar once both requests
 * have answered. A MergeAdapter stacks each section's header above its rows, and a row's expose
 * button opens CommentExposeActivity for that row's reservation.
 */
package eu.quatavan.model.rating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.IconTextView;
import android.widget.TextView;
import eu.quatavan.widget.UrlImageView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.CommentExposeActivity;
import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.rating.api.Rating;
import eu.quatavan.model.rating.api.RatingUrl;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.CommonListHeader;
import eu.quatavan.widget.OtoButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Depends on a logged session for its whole life, because the comment rows compare each rating's
 * sender against the user captured at construction.
 */
public class CommentListFragment extends BaseListFragment {

    /**
     * Set once in the constructor and read by CommentsAdapter to decide whether a comment was
     * received or given.
     */
    private OtoPreferences.User mUser;

    private CommentsAdapter mCommentsAdapter;
    private CommentsToExposeAdapter mCommentsToExposeAdapter;
    private MergeAdapter mMergeAdapter;
    private CommonListHeader mToExposeHeader, mInOutHeader;
    /**
     * Number of API requests in flight. Each execute adds one and each callback removes one, and
     * the progress bar is hidden only when the count reaches zero.
     */
    private int mPendingRequests;


    public CommentListFragment() {
        super();

        // Throws OtoSessionException when no one is logged in, so mUser is non-null whenever the
        // adapters run.
        if (!OtoSession.getInstance().isLogged()) {
            throw new OtoSessionException("Not logged");
        }

        mUser = OtoSession.getInstance().getUser();
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The result of super.onCreateView is discarded; the returned view is this fragment's own
        // layout, and rows come from the list adapter set below.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.comment__fragment, container, false);


        mToExposeHeader = new CommonListHeader(getActivity());
        mToExposeHeader.setTitle(getString(R.string.comment_header_to_expose));
        mToExposeHeader.setEmpty(getString(R.string.comment_header_to_expose_empty));
        // The empty text stays hidden until a successful response returns an empty list.
        mToExposeHeader.setEmptyVisibility(View.GONE);

        mInOutHeader = new CommonListHeader(getActivity());
        mInOutHeader.setTitle(getString(R.string.comment_header_in_out));
        mInOutHeader.setEmpty(getString(R.string.comment_header_in_out_empty));
        mInOutHeader.setEmptyVisibility(View.GONE);
        // Keeps the existing left, right and bottom padding but adds 30dp on top to separate the
        // second section from the first.
        mInOutHeader.setPadding(mInOutHeader.getPaddingLeft(), DisplayHelper.dip(30),
                mInOutHeader.getPaddingRight(), mInOutHeader.getPaddingBottom());


        mCommentsAdapter = new CommentsAdapter(getActivity(), new ArrayList<Rating>());
        mCommentsToExposeAdapter = new CommentsToExposeAdapter(getActivity(),
                new ArrayList<Rating>());

        // The order of these additions is the on-screen order: first header, to-expose rows,
        // second header, then received and given comments.
        mMergeAdapter = new MergeAdapter();
        mMergeAdapter.addView(mToExposeHeader);
        mMergeAdapter.addAdapter(mCommentsToExposeAdapter);
        mMergeAdapter.addView(mInOutHeader);
        mMergeAdapter.addAdapter(mCommentsAdapter);

        setListAdapter(mMergeAdapter);

        return v;
    }

    @Override
    public void onResume() {
        // Both lists are reloaded on every resume, so the rows reflect a comment written in
        // CommentExposeActivity after returning.
        super.onResume();


        OtoApiTask.OnApiResponseExListener<Rating.RatingsResponse> toExposeListener =
                new OtoApiTask.OnApiResponseExListener<Rating.RatingsResponse>() {
                    @Override
                    public void onApiResponse(Rating.RatingsResponse result, OtoApiException exception) {
                        // The counter is decremented before the validity check, so a failed
                        // request still counts toward hiding the bar. With two requests, a failure
                        // takes the count from 2 to 1 and a later success takes it to 0, which
                        // hides the bar.
                        if (--mPendingRequests == 0) setProgressBarVisibility(View.GONE);
                        if (!BaseApiResponse.isValid(result, exception)) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        else {
                            // Clearing before addAll replaces the rows instead of appending a
                            // second copy on each resume. On an error the previous rows are kept.
                            mCommentsToExposeAdapter.clear();
                            mCommentsToExposeAdapter.addAll(result.ratings);
                            mToExposeHeader.setEmptyVisibility(
                                    result.ratings.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                };
        OtoApiTask.<Rating.RatingsResponse>factory(Rating.RatingsResponse.class, toExposeListener)
                .execute(RatingUrl.forGetToExposeComments());
        // The bar is made visible for each request. A second call while one request is pending
        // leaves it visible and raises the count to 2.
        mPendingRequests++;
        setProgressBarVisibility(View.VISIBLE);


        OtoApiTask.OnApiResponseExListener<Rating.RatingsResponse> commentsListener =
                new OtoApiTask.OnApiResponseExListener<Rating.RatingsResponse>() {
                    @Override
                    public void onApiResponse(Rating.RatingsResponse result, OtoApiException exception) {
                        // Same counting and error handling as the first listener, but it fills the
                        // received and given comments section.
                        if (--mPendingRequests == 0) setProgressBarVisibility(View.GONE);
                        if (!BaseApiResponse.isValid(result, exception)) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        else {
                            mCommentsAdapter.clear();
                            mCommentsAdapter.addAll(result.ratings);
                            mInOutHeader.setEmptyVisibility(
                                    result.ratings.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                };
        OtoApiTask.<Rating.RatingsResponse>factory(
                Rating.RatingsResponse.class, commentsListener)
                .execute(RatingUrl.forGetComments());
        mPendingRequests++;
        setProgressBarVisibility(View.VISIBLE);
    }



    /**
     * Static because it needs no fragment state. It acts as its own click listener, so a single
     * instance serves every expose button.
     */
    private static class CommentsToExposeAdapter
            extends ArrayAdapter<Rating> implements View.OnClickListener {

        private class ViewHolder {
            UrlImageView userPhoto;
            IconTextView title;
            OtoButton btnExpose;
            TextView body;
        }

        private LayoutInflater mInflater;


        public CommentsToExposeAdapter(Context context, List<Rating> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.comment__item_to_expose, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.userPhoto = (UrlImageView) v.findViewById(R.id.comment_item_user_photo);
                vh.title = (IconTextView) v.findViewById(R.id.comment_item_title);
                vh.btnExpose = (OtoButton) v.findViewById(R.id.comment_btn_expose);
                vh.body = (TextView) v.findViewById(R.id.comment_item_body);
                v.setTag(vh);
            }

            Rating rating = getItem(position);
            ViewHolder vh = (ViewHolder) v.getTag();
            // Resolved on every bind and used for the bold parts of the title and body.
            int colorRegular = getContext().getResources().getColor(R.color.text_regular);


            vh.userPhoto.load(OtoApiUrl.getBaseUrl(rating.userFrom.photoUrl));


            SpannableStringBuilder title = new SpannableStringBuilder(
                    getContext().getString(R.string.comment_item_title_to_expose));

            // Each placeholder in the template gets a bold span and a regular-color span before
            // replaceEach puts the values in.
            title.setSpan("[date]", new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(colorRegular));
            title.setSpan("[userName]", new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(colorRegular));
            title.setSpan("[from]", new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(colorRegular));
            title.setSpan("[to]", new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(colorRegular));

            // Replacements pair up by index: date in the OTO_DATE format, recipient's short name,
            // then the decorated full addresses of departure and arrival.
            title.replaceEach(
                    new CharSequence[]{"[date]", "[userName]", "[from]", "[to]"},
                    new CharSequence[]{
                            DateUtils.format(DateUtils.Format.OTO_DATE, rating.date),
                            rating.userTo.shortName,
                            GooglePlaces.getDecoratedLocation(rating.addressFrom.getFullAddress()),
                            GooglePlaces.getDecoratedLocation(rating.addressTo.getFullAddress())});


            vh.title.setText(title);


            SpannableStringBuilder body = new SpannableStringBuilder();
            // The sender's name is bold on the first line, and the fixed prompt asking for a
            // comment is on the next.
            body.append(rating.userFrom.shortName,
                    new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
            body.append("\n");
            body.append(getContext().getString(R.string.comment_item_to_expose_prompt));
            vh.body.setText(body);


            // The reservation id is rewritten on every bind, so a recycled button always carries
            // the id of the row now shown. onClick reads it back by casting the tag to Integer.
            vh.btnExpose.setTag(rating.idReservation);
            vh.btnExpose.setOnClickListener(this);


            return v;
        }

        @Override
        public void onClick(View v) {
            // Only the expose button id is handled; a click from any other view does nothing.
            switch (v.getId()) {
                case R.id.comment_btn_expose:
                    int idReservation = (Integer) v.getTag();
                    Intent i = new Intent(getContext(), CommentExposeActivity.class);
                    i.putExtra(CommentExposeFragment.BUNDLE_KEY_RESERVATION_ID, idReservation);
                    // The reservation id travels under CommentExposeFragment's key, and the launch
                    // goes through Base.startActivityIfLogged instead of a plain startActivity.
                    Base.startActivityIfLogged(getContext(), i);
                    break;
            }
        }
    }


    /**
     * Not static, because getView reads the enclosing fragment's mUser.
     */
    private class CommentsAdapter extends ArrayAdapter<Rating> {

        private class ViewHolder {
            UrlImageView userPhoto;
            IconTextView title;
            View ratingStar1, ratingStar2, ratingStar3, ratingStar4, ratingStar5;
            TextView date;
            TextView body;
        }

        private LayoutInflater mInflater;


        public CommentsAdapter(Context context, List<Rating> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.comment__item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.userPhoto = (UrlImageView) v.findViewById(R.id.comment_item_user_photo);
                vh.title = (IconTextView) v.findViewById(R.id.comment_item_title);
                vh.ratingStar1 = v.findViewById(R.id.comment_item_ratingStar1);
                vh.ratingStar2 = v.findViewById(R.id.comment_item_ratingStar2);
                vh.ratingStar3 = v.findViewById(R.id.comment_item_ratingStar3);
                vh.ratingStar4 = v.findViewById(R.id.comment_item_ratingStar4);
                vh.ratingStar5 = v.findViewById(R.id.comment_item_ratingStar5);
                vh.date = (TextView) v.findViewById(R.id.comment_item_date);
                vh.body = (TextView) v.findViewById(R.id.comment_item_body);
                v.setTag(vh);
            }

            Rating rating = getItem(position);
            ViewHolder vh = (ViewHolder) v.getTag();
            // A comment counts as received when its sender is not the current user. This choice
            // selects the inbound or outbound title template and whose name fills it: the sender
            // for received comments, the recipient for given ones.
            boolean isReceived = (rating.userFrom.idUser != mUser.idUser);
            int colorRegular = getContext().getResources().getColor(R.color.text_regular);


            vh.userPhoto.load(OtoApiUrl.getBaseUrl(rating.userFrom.photoUrl));


            SpannableStringBuilder title = new SpannableStringBuilder(isReceived
                    ? getContext().getString(R.string.comment_item_title_inbound)
                    : getContext().getString(R.string.comment_item_title_outbound));

            title.setSpan("[userName]", new StyleSpan(Typeface.BOLD),
                    new ForegroundColorSpan(colorRegular));

            title.replace("[userName]", isReceived ?
                    rating.userFrom.shortName : rating.userTo.shortName);

            // The route context is appended only for ratings tied to a reservation (id above
            // zero). Here the addresses come from toString() rather than getFullAddress() as in
            // the to-expose title.
            if (rating.idReservation > 0) {
                SpannableStringBuilder titleContext = new SpannableStringBuilder(
                        getContext().getString(R.string.comment_item_title_context));

                titleContext.setSpan("[from]", new StyleSpan(Typeface.BOLD),
                        new ForegroundColorSpan(colorRegular));
                titleContext.setSpan("[to]", new StyleSpan(Typeface.BOLD),
                        new ForegroundColorSpan(colorRegular));

                titleContext.replaceEach(
                        new CharSequence[]{"[from]", "[to]"},
                        new CharSequence[]{
                                GooglePlaces.getDecoratedLocation(
                                        rating.addressFrom.toString()),
                                GooglePlaces.getDecoratedLocation(
                                        rating.addressTo.toString())});

                // A single space separates the name part of the title from the route part.
                title.append(' ');
                title.append(titleContext);
            }

            vh.title.setText(title);


            // Both drawables are built once per bind and shared by all five star views.
            IconDrawable faStar = new IconDrawable(getContext(), Iconify.IconValue.fa_star)
                    .colorRes(R.color.user_details_star_filled);
            IconDrawable faStarEmpty = new IconDrawable(getContext(), Iconify.IconValue.fa_star)
                    .colorRes(R.color.user_details_star_empty);
            // Star views are looked up by their holder field name (ratingStar1..ratingStar5)
            for (int i = 1; i <= 5; i++) {
                try {
                    // The field name is built from the loop index, so a holder field renamed away
                    // from ratingStar1 to ratingStar5 is silently skipped. Lookup and access
                    // errors are swallowed, which leaves that star's old background in place.
                    Field starField = vh.getClass().getDeclaredField("ratingStar" + i);

                    View star = (View) starField.get(vh);
                    // Star i is filled when the rating is at least i. A rating of 3 fills stars 1
                    // to 3 and leaves 4 and 5 empty; a rating of 0 leaves all five empty.
                    ViewHelper.setBackground(star, rating.rating >= i ? faStar : faStarEmpty);
                }
                catch (NoSuchFieldException | IllegalAccessException ignore) {
                }
            }


            // Shown as a relative time built from the rating date's epoch milliseconds, unlike the
            // absolute date in the to-expose rows.
            vh.date.setText(DateUtils.getRelativeDateTimeString(rating.date.getTime(), true));


            // The body has the sender's name in bold on the first line and the comment text below
            // it, whether the comment was received or given.
            SpannableStringBuilder ssb1 = new SpannableStringBuilder();
            ssb1.append(rating.userFrom.shortName,
                    new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
            ssb1.append("\n");
            ssb1.append(rating.comment);
            vh.body.setText(ssb1);


            return v;
        }
    }

}
