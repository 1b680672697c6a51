/*
 * Shows one list of ratings, chosen by a RatingApi.Type that newInstance stores in the fragment
 * arguments. onActivityCreated reads that type, picks a row adapter and the empty-list text, and
 * wraps the adapter for the ListView. Each onResume then asks RatingApi for that type's ratings
 * and replaces the adapter contents with the answer. Rows for given and received ratings show the
 * other user, stars, a relative date and the comment. Rows for ratings still to be given show a
 * prompt and a button that opens RatingGiveActivity. Nothing loads when setup stopped early,
 * because onResume checks that an adapter exists.
 */
package eu.quatavan.model.rating;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.R;
import eu.quatavan.RatingGiveActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.rating.Rating;
import eu.quatavan.rest.model.rating.RatingApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.UrlImageView;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RatingListFragment extends BaseListFragment {

    /**
     * Bundle key that newInstance writes the type under and onActivityCreated reads it from.
     */
    private static final String KEY_TYPE = "RatingListFragment" + ".KEY_TYPE";
    /**
     * Stays null if the user is not logged in or there are no arguments. onResume uses that null
     * to skip loading.
     */
    private ListBasedAdapter<Rating, ?> mAdapter;
    private RatingApi.Type mType;
    /**
     * The logged-in user. Row binding compares its idUser with a rating's author to tell which
     * side of the rating is the current user.
     */
    private OtoPreferences.User mMe;
    @BindView(android.R.id.empty)
    TextView mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rating_list__fragment, container, false);
        // Binds mEmptyView here, so it exists before onViewCreated and onActivityCreated use it.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = getListView();
        // The ListView shows this view instead of rows when its adapter holds no items.
        lv.setEmptyView( mEmptyView );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // Returning here leaves mAdapter and the list adapter unset, so onResume makes no request.
        if( !OtoSession.getInstance().isLogged() ){
            return;
        }

        if( getArguments() == null ){
            return;
        }

        mType = (RatingApi.Type) getArguments().getSerializable( KEY_TYPE );
        mMe = OtoSession.getInstance().getUser();

        Validate.notNull( mType, "mType" );
        Validate.notNull( mMe, "mMe" );

        // TO_GIVE gets the expose adapter, with its own layout and button. GIVEN and RECEIVED
        // share CommentsAdapter, which works out each row's direction from user ids rather than
        // from mType.
        switch( mType ){
            case TO_GIVE:
                mAdapter = new CommentsToExposeAdapter();
                mEmptyView.setText( R.string._nothing_to_expose );
                break;
            case GIVEN:
            case RECEIVED:
                mAdapter = new CommentsAdapter();
                mEmptyView.setText( R.string._no_results );
                break;
            default:
                throw new UnsupportedOperationException();
        }

        ListView lv = getListView();
        // UniversalConverterFactory wraps the ListBasedAdapter into an adapter the ListView
        // accepts. Later clear and addAll calls on mAdapter are what the list shows.
        setListAdapter( UniversalConverterFactory.create( mAdapter, lv ) );

        // The empty text is hidden at this point, before any ratings have been requested.
        mEmptyView.setVisibility( View.GONE );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup stopped early in onActivityCreated, so there is nothing to load into.
        if( mAdapter == null ){
            return;
        }

        // load ratings
        setProgressBarVisibility( View.VISIBLE );
        // Requests on every resume, so coming back to the screen reloads the list. The callback
        // runs later, when the fragment may no longer be attached.
        RatingApi.getRatings( mType, new RestCallback<RatingApi.RatingsResponse>() {
            @Override
            public void failure( RestError restError, RetrofitError retrofitError ) {
                // The progress bar is hidden and the error shown on failure, with no isAdded check
                // on this path.
                setProgressBarVisibility( View.GONE );

                restError.show();
            }

            @Override
            public void success( RatingApi.RatingsResponse ratingsResponse, Response response ) {
                setProgressBarVisibility( View.GONE );
                // If the fragment was detached while waiting, the result is dropped. The progress
                // bar is hidden first, so it never stays visible.
                if( !isAdded() ){
                    return;
                }

                // Clearing before adding replaces the list, so each resume does not append the
                // same ratings again.
                mAdapter.clear();
                mAdapter.addAll( ratingsResponse.ratings );
            }
        } );
    }

    /**
     * The type goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static RatingListFragment newInstance( RatingApi.Type type){

        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, type);

        RatingListFragment fragment = new RatingListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An inner, non-static class, because binding reads the fragment's mMe and getContext().
     */
    class CommentsAdapter extends ListBasedAdapter<Rating, CommentsAdapter.ViewHolder> {
        @Override
        protected ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            return new ViewHolder( inflateView( parent, R.layout.rating_list__item ) );
        }

        @Override
        protected void onBindViewHolder( ViewHolder holder, Rating item, int index ) {
            // A rating is received when someone else wrote it. With userFrom.idUser 7 and
            // mMe.idUser 3, the title names userFrom. When the current user wrote it, the title
            // names userTo instead.
            boolean isReceived = item.userFrom.idUser != mMe.idUser;
            int foregroundColor = getContext().getResources().getColor( R.color.text_regular );

            // photo
            holder.userPhoto.load( item.userFrom.pictureUrl );

            // title
            SpannableStringBuilder title = new SpannableStringBuilder( "[userName]" );
            // The spans are attached to the placeholder before it is replaced by the display name,
            // and bold plus colour is meant to cover the name.
            title.setSpan( "[userName]", new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
            title.replace( "[userName]", ( isReceived ? item.userFrom : item.userTo ).display );

            // Only ratings tied to a reservation get the context text. Its [caption] and [date]
            // placeholders are styled and filled from the reservation, then appended after a
            // space.
            if( item.reservation != null ){
                SpannableStringBuilder contextAddon = new SpannableStringBuilder( getContext().getString( R.string.comment_item_title_context_addon ) );
                contextAddon.setSpan( "[caption]", new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
                contextAddon.replace( "[caption]", item.reservation.caption );
                contextAddon.setSpan( "[date]", new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
                contextAddon.replace( "[date]", item.reservation.getTerm() );
                title.append( ' ' );
                title.append( contextAddon );
            }

            holder.title.setText( title );

            // rating stars
            ViewHelper.fillRatingStar( holder.ratingStar1, item.rate >= 1 );
            ViewHelper.fillRatingStar( holder.ratingStar2, item.rate >= 2 );
            ViewHelper.fillRatingStar( holder.ratingStar3, item.rate >= 3 );
            ViewHelper.fillRatingStar( holder.ratingStar4, item.rate >= 4 );
            ViewHelper.fillRatingStar( holder.ratingStar5, item.rate >= 5 );

            // date
            holder.date.setText( DateUtils.getRelativeDateTimeString( item.date.getTime(), true ) );

            // body
            if( !TextUtils.isEmpty( item.comment ) ){
                // The author's name is replaced by the conversations_i string when the comment is
                // the current user's own.
                String title2 = item.userFrom.idUser == mMe.idUser ? getContext().getString( R.string.conversations_i ) : item.userFrom.display;
                SpannableStringBuilder body = new SpannableStringBuilder();
                body.append( title2, new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
                body.append( " " );
                body.append( "\"" + item.comment + "\"", new StyleSpan( Typeface.ITALIC ) );
                holder.body.setText( body );
            }
            // Visibility is set on every bind, since a reused row may come from a rating with a
            // comment.
            holder.body.setVisibility( TextUtils.isEmpty( item.comment ) ? View.GONE : View.VISIBLE );

        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.comment_item_user_photo)
            UrlImageView userPhoto;

            @BindView(R.id.comment_item_title)
            IconTextView title;

            @BindView(R.id.comment_item_ratingStar1)
            View ratingStar1;

            @BindView(R.id.comment_item_ratingStar2)
            View ratingStar2;

            @BindView(R.id.comment_item_ratingStar3)
            View ratingStar3;

            @BindView(R.id.comment_item_ratingStar4)
            View ratingStar4;

            @BindView(R.id.comment_item_ratingStar5)
            View ratingStar5;

            @BindView(R.id.comment_item_date)
            TextView date;

            @BindView(R.id.comment_item_body)
            TextView body;

            public ViewHolder( View itemView ) {
                super( itemView );
                // ButterKnife.bind fills the annotated fields through the CommentsAdapter
                // ViewHolder binding class.
                ButterKnife.bind( this, itemView );
            }
        }
    }

    /**
     * Static, so it has no fragment reference and takes its context from the holder. One adapter
     * instance is the click listener for every row's button.
     */
    static class CommentsToExposeAdapter extends ListBasedAdapter<Rating, CommentsToExposeAdapter.ViewHolder>
            implements View.OnClickListener {
        @Override
        protected ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            return new ViewHolder( inflateView( parent, R.layout.rating_list_give__item ) );
        }

        @Override
        protected void onBindViewHolder( ViewHolder holder, Rating item, int index ) {
            int foregroundColor = holder.getContext().getResources().getColor( R.color.text_regular );

            // photo
            holder.userPhoto.load( item.userFrom.pictureUrl );

            // title
            SpannableStringBuilder title = new SpannableStringBuilder( holder.getContext().getString( R.string.comment_item_title_to_expose_simple ) );
            title.setSpan( "[date]", new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
            title.setSpan( "[userName]", new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
            title.setSpan( "[caption]", new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
            title.replaceEach(
                    new CharSequence[]{ "[date]", "[userName]", "[caption]" },
                    new CharSequence[]{
                            DateUtils.format( DateUtils.Format.WEEKDAY_DATE_MONTH, item.date ),
                            item.userTo.display,
                            item.reservation != null ? item.reservation.caption : ""
                    } );

            holder.title.setText( title );

            // body
            SpannableStringBuilder body = new SpannableStringBuilder();
            // The body is the author's name in bold, a space, then the fixed prompt string quoted
            // in italics.
            body.append( item.userFrom.display, new StyleSpan( Typeface.BOLD ), new ForegroundColorSpan( foregroundColor ) );
            body.append( " " );
            body.append( "\"" + holder.getContext().getString( R.string.comment_item_to_expose_prompt ) + "\"", new StyleSpan( Typeface.ITALIC ) );
            holder.body.setText( body );

            // btn
            holder.btnExpose.setTag( item );
            holder.btnExpose.setOnClickListener( this );
        }

        @Override
        public void onClick( View v ) {
            // Clicks from any other view are ignored.
            if( v.getId() == R.id.comment_btn_expose ){
                Rating rating = (Rating) v.getTag();
                // Without a reservation the click does nothing. Otherwise the reservation id and
                // the rating's hash go to RatingGiveActivity under RatingGiveFragment's keys,
                // started through Base.startActivityIfLogged.
                if( rating.reservation != null ){
                    Intent intent = new Intent( v.getContext(), RatingGiveActivity.class );
                    intent.putExtra( RatingGiveFragment.KEY_RESERVATION_ID, rating.reservation.idReservation );
                    intent.putExtra( RatingGiveFragment.KEY_HASH, rating.hash );
                    Base.startActivityIfLogged( v.getContext(), intent );
                }
            }
        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.comment_item_user_photo)
            UrlImageView userPhoto;

            @BindView(R.id.comment_item_title)
            IconTextView title;

            @BindView(R.id.comment_btn_expose)
            Button btnExpose;

            @BindView(R.id.comment_item_body)
            TextView body;

            public ViewHolder( View itemView ) {
                super( itemView );
                // ButterKnife.bind fills the four fields through the CommentsToExposeAdapter
                // ViewHolder binding class.
                ButterKnife.bind( this, itemView );
            }
        }
    }
}
