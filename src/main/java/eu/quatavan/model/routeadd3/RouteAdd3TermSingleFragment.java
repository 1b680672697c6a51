/*
 * Lets the user set the date and time of the "there" trip and, if the return switch is on, of the
 * return trip. The values are stored in two route builders held by mParent, and the user moves on
 * to the next step once validation passes. Each picker dialog is opened with this fragment as its
 * target and a request code derived from the clicked view's id. onActivityResult matches that
 * code, writes the picked value into the matching builder, and redraws that trip's captions
 * through configure. The return switch keeps the return builder's enabled flag and the return
 * section's visibility in step, and onActivityCreated restores both from the builder.
 */
package eu.quatavan.model.routeadd3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.model.routeadd3.dialog.CommonDialogRouteDateFragment;
import eu.quatavan.model.routeadd3.dialog.CommonDialogRouteTimeFragment;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.route.Route.TimeBase;
import eu.quatavan.rest.model.route.RouteApi.Builder;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DateUtils.Format;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.Date;

public class RouteAdd3TermSingleFragment extends RouteAdd3BaseFragment {

	/**
	 * Mirrors getBuilderBack().isEnabled(), and validate checks the return term only while this
	 * switch is checked.
	 */
	@BindView( R.id.return_trip_switch ) SwitchCompat mReturnTripSwitch;
	
	@BindView( R.id.there_container ) RelativeLayout mThereContainer;
	@BindView( R.id.return_container ) RelativeLayout mReturnContainer;

	@BindView( R.id.there_date ) TextView mThereDate;
	@BindView( R.id.return_date ) TextView mReturnDate;
	@BindView( R.id.there_time ) TextView mThereTime;
	@BindView( R.id.return_time ) TextView mReturnTime;

	@BindView( R.id.there_term_error ) TextView mThereTermError;
	@BindView( R.id.return_term_error ) TextView mReturnTermError;
	
	@BindView( R.id.btn_next ) OtoButton mBtnNext;

	/**
	 * Set in onCreateView and released in onDestroyView. After that the bound view fields are
	 * null.
	 */
	Unbinder mUnbinder;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate( R.layout.route_add_3_term_single__fragment, container, false );
		
		mUnbinder = ButterKnife.bind( this, root );
		
		return root;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated( view, savedInstanceState );
		
		// Both error labels stay hidden until validate finds a problem.
		mThereTermError.setVisibility( View.GONE );
		mReturnTermError.setVisibility( View.GONE );
		
		// Return trip
		mReturnTripSwitch.setOnCheckedChangeListener( (button, isChecked) -> {
			// Writes the enabled flag on every toggle, so the parent builder always reflects
			// whether a return trip is wanted.
			mParent.getBuilderBack().setEnabled( button.isChecked() );

			if( isChecked )
				mReturnContainer.setVisibility( View.VISIBLE );
			else
				mReturnContainer.setVisibility( View.GONE );
		} );
		// Starts unchecked, and onActivityCreated later applies the builder's real state. The
		// section is hidden explicitly because setChecked fires the listener only when the checked
		// state actually changes.
		mReturnTripSwitch.setChecked( false );
		mReturnContainer.setVisibility( View.GONE );
		
		// Dates
		mThereDate.setOnClickListener( (v) -> {
			// The view's id is the owner id. After Base.get16BitHashCode it becomes the
			// request code that onActivityResult recomputes to tell the four pickers apart.
			startDateDialog( mParent.getBuilderThere().getDate(), R.id.there_date );
		} );
		// The return picker is seeded from the return builder, independent of the "there" date.
		mReturnDate.setOnClickListener( (v) -> {
			startDateDialog( mParent.getBuilderBack().getDate(), R.id.return_date );
		} );
		
		// Time
		mThereTime.setOnClickListener( (v) -> {
			// The dialog receives the builder's current time and TimeBase. The TimeBase comes back
			// in the result and decides whether the pick becomes the start or the end time.
			startTimeDialog( mParent.getBuilderThere().getTime(), mParent.getBuilderThere().getTimeBase(), R.id.there_time );
		} );
		mReturnTime.setOnClickListener( (v) -> {
			startTimeDialog( mParent.getBuilderBack().getTime(), mParent.getBuilderBack().getTimeBase(), R.id.return_time );
		} );
		
		// Next
		mBtnNext.setOnClickListener( (v) -> { if( validate() ) mParent.gotoNextStep( this ); } );
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated( savedInstanceState );
		// Both builders must already carry a route from earlier steps before their terms are
		// shown.
		Validate.notNull( mParent.getBuilderThere().getRoute(), "OtoRoute" );
		Validate.notNull( mParent.getBuilderBack().getRoute(), "OtoRoute" );
		
		// Fills the captions from builder state, which matters when the user comes back to this
		// step.
		configure( mParent.getBuilderThere(), mThereDate, mThereTime );
		configure( mParent.getBuilderBack(), mReturnDate, mReturnTime );
		
		// If the checked state changes, the listener fires and writes the same enabled value back.
		// The visibility line below also covers the case where it does not change.
		mReturnTripSwitch.setChecked( mParent.getBuilderBack().isEnabled() );
		mReturnContainer.setVisibility( mParent.getBuilderBack().isEnabled() ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Each branch recomputes the request code from the same view id used when its picker was
	 * opened. Results other than RESULT_OK leave the builder unchanged. Unmatched codes go to the
	 * superclass.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		if( requestCode == Base.get16BitHashCode( R.id.there_date ) ){
			if( resultCode == Activity.RESULT_OK ){
				Date date = (Date) data.getSerializableExtra( CommonDialogRouteDateFragment.KEY_DATE );
				mParent.getBuilderThere().setDate(date, false );
				configure( mParent.getBuilderThere(), mThereDate, mThereTime );
			}
		}
		else if( requestCode == Base.get16BitHashCode( R.id.return_date ) ){
			if( resultCode == Activity.RESULT_OK ){
				Date date = (Date) data.getSerializableExtra( CommonDialogRouteDateFragment.KEY_DATE );
				mParent.getBuilderBack().setDate(date, false );
				configure( mParent.getBuilderBack(), mReturnDate, mReturnTime );
			}
		}
		else if( requestCode == Base.get16BitHashCode( R.id.there_time ) ){
			if( resultCode == Activity.RESULT_OK ){
				Date time = (Date) data.getSerializableExtra( CommonDialogRouteTimeFragment.KEY_TIME );
				TimeBase timeBase = (TimeBase) data.getSerializableExtra( CommonDialogRouteTimeFragment.KEY_TIMEBASE );
				
				// TIME_START stores the pick as the start time and TIME_END as the end time. The
				// captions are redrawn either way.
				switch( timeBase ){
					case TIME_START: mParent.getBuilderThere().setTStart( new Time( time ) ); break;
					case TIME_END: mParent.getBuilderThere().setTEnd( new Time( time ) ); break;
				}
				
				configure( mParent.getBuilderThere(), mThereDate, mThereTime );
			}
		}
		else if( requestCode == Base.get16BitHashCode( R.id.return_time ) ){
			if( resultCode == Activity.RESULT_OK ){
				Date time = (Date) data.getSerializableExtra( CommonDialogRouteTimeFragment.KEY_TIME );
				TimeBase timeBase = (TimeBase) data.getSerializableExtra( CommonDialogRouteTimeFragment.KEY_TIMEBASE );
				
				switch( timeBase ){
					case TIME_START: mParent.getBuilderBack().setTStart( new Time( time ) ); break;
					case TIME_END: mParent.getBuilderBack().setTEnd( new Time( time ) ); break;
				}
				
				configure( mParent.getBuilderBack(), mReturnDate, mReturnTime );
			}
		}
		else
			super.onActivityResult( requestCode, resultCode, data );
	}
	

	/**
	 * Checks run in a fixed order: missing, in the past, then (for the return trip) earlier than
	 * "there". The first failure shows its message and returns false, so the return term is not
	 * checked while "there" is invalid. Example: "there" at 10:00 and return at 09:00 on the same
	 * future day fails with the back-before-there message.
	 */
	private boolean validate(){
		boolean isValid = true;
		
		Builder.AddRoute there = mParent.getBuilderThere();
		// The term is the builder's date merged with its start time (getTStart).
		Date thereTime = DateUtils.merge( there.getDate(), there.getTStart() );
		
		if( thereTime == null ){
			mThereTermError.setText( R.string._date_and_time_is_required );
			mThereTermError.setVisibility( View.VISIBLE );
			
			return false;
		}
		else if( thereTime.before( new Date() ) ){
			mThereTermError.setText( R.string.route_add_date_cannot_be_in_past );
			mThereTermError.setVisibility( View.VISIBLE );
			
			return false;
		}
		else{
			// Clears any message left by an earlier failed attempt.
			mThereTermError.setText( null );
			mThereTermError.setVisibility( View.GONE );
		}
		
		
		if( mReturnTripSwitch.isChecked() ){
			Builder.AddRoute back = mParent.getBuilderBack();
			Date backTime = DateUtils.merge( back.getDate(), back.getTStart() );
			
			if( backTime == null ){
				mReturnTermError.setText( R.string._date_and_time_is_required );
				mReturnTermError.setVisibility( View.VISIBLE );
				
				return false;
			}
			else if( backTime.before( new Date() ) ){
				mReturnTermError.setText( R.string.route_add_date_cannot_be_in_past );
				mReturnTermError.setVisibility( View.VISIBLE );
				
				return false;
			}
			else if( backTime.before( thereTime ) ){
				mReturnTermError.setText( R.string.route_add_terms_back_before_there );
				mReturnTermError.setVisibility( View.VISIBLE );
				
				return false;
			}
			else{
				mReturnTermError.setText( null );
				mReturnTermError.setVisibility( View.GONE );
			}
		}
		
		
		return isValid;
	}
	
	
	
	private void startTimeDialog (Date time, TimeBase timeBase, int ownerId){
		CommonDialogRouteTimeFragment f = CommonDialogRouteTimeFragment.newInstance( time, timeBase );
		// The target fragment and request code route the dialog's result to onActivityResult here.
		f.setTargetFragment( this, Base.get16BitHashCode( ownerId ) );
		
		f.show( getFragmentManager(), "time_picker" );
	}
	
	
	private void startDateDialog (Date date, int ownerId){
		CommonDialogRouteDateFragment f = CommonDialogRouteDateFragment.newInstance( date );
		f.setTargetFragment( this, Base.get16BitHashCode( ownerId ) );
		
		f.show( getFragmentManager(), "date_picker" );
	}
	
	
	
	/**
	 * Called at start-up and after every accepted pick, so both captions always reflect the
	 * builder.
	 */
	private void configure (Builder.AddRoute addRoute, TextView uiDate, TextView uiTime){
		uiDate.setText( getDateCaption( addRoute ) );
		uiTime.setText( getTimeCaption( addRoute ) );
	}


	private CharSequence getDateCaption (Builder.AddRoute addRoute){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		// With no date set the caption stays empty.
		if( addRoute.getDate() != null ){
			ssb.append( DateUtils.format( Format.WEEKDAY_DATE_MONTH, addRoute.getDate() ) );
		}

		return ssb;
	}


	private CharSequence getTimeCaption (Builder.AddRoute addRoute){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		// Merges the date with getTime. Text appears only when the merge gives a value and a
		// TimeBase is set; for example, TIME_END appends the arrival string in parentheses after
		// the formatted time.
		Date d = DateUtils.merge( addRoute.getDate(), addRoute.getTime() );
		TimeBase tb = addRoute.getTimeBase();
		
		if( d != null && tb != null ){
			ssb.append( DateUtils.format( Format.OTO_TIME, d ) );
			ssb.append( ' ' );
			
			switch( tb ){
				case TIME_START: ssb.append( '(' ).append( getString( R.string.departure ) ).append( ')' ); break;
				case TIME_END: ssb.append( '(' ).append( getString( R.string.arrival ) ).append( ')' ); break;
			}
		}
		
		return ssb;
	}


	@Override
	public void onDestroyView (){
		super.onDestroyView();
		// Clears the bound views after the superclass has torn down the view.
		mUnbinder.unbind();
	}


	/**
	 * The next step is always the route type screen.
	 */
	@Override
	public RouteAdd3BaseFragment next (){
		return new RouteAdd3TypeFragment();
	}

}
