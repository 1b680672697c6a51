/*
 * Lets the user choose between a single term and a periodic term. A tap on either option records
 * the matching DateType and asks the parent to advance, and the parent then calls next, which
 * creates the fragment for that choice.
 */
package eu.quatavan.model.routeadd3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.R;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.util.ViewHelper;

public class RouteAdd3TermTypeFragment extends RouteAdd3BaseFragment implements View.OnClickListener {

	/**
	 * Size in dp of the arrow icon drawn on both options.
	 */
	private static final int ICON_SIZE_DP = 18;

	Unbinder mUnbinder;
	/**
	 * Stays null until an option is tapped.
	 */
	Route.DateType mDateType;

	@BindView( R.id.option_single_angle ) View optionSingleAngle;
	@BindView( R.id.option_single_container ) RelativeLayout optionSingleContainer;
	@BindView( R.id.option_periodic_angle ) View optionPeriodicAngle;
	@BindView( R.id.option_periodic_container ) RelativeLayout optionPeriodicContainer;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate( R.layout.route_add_3_term_type__fragment, container, false );
		
		mUnbinder = ButterKnife.bind( this, root );
		
		return root;
	}
	
	
	@Override
	public void onDestroyView (){
		super.onDestroyView();
		mUnbinder.unbind();
	}


	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated( view, savedInstanceState );
		// One drawable instance is set as the background of both arrow views.
		IconDrawable iconDrawable = new IconDrawable( getActivity(), FontAwesomeIcons.fa_angle_right ).sizeDp( ICON_SIZE_DP ).colorRes( R.color.text_muted );
		ViewHelper.setBackground( optionSingleAngle, iconDrawable );
		ViewHelper.setBackground( optionPeriodicAngle, iconDrawable );
		
		optionSingleContainer.setOnClickListener( this );
		optionPeriodicContainer.setOnClickListener( this );
	}


	@Override
	public RouteAdd3BaseFragment next (){
		// A null or unlisted DateType falls through to the exception, so next must run only after
		// a tap.
		if( mDateType != null ) switch( mDateType ){
			case SET:
				return new RouteAdd3TermSingleFragment();
				
			case PERIODIC:
				return new RouteAdd3TermPeriodicFragment();
			
			default:
				break;
		}
		
		throw new IllegalArgumentException( "Unsupported type" );
	}


	@Override
	public void onClick (View v){
		// Clicks from any other view are ignored.
		switch( v.getId() ){
			case R.id.option_periodic_container:
				mDateType = Route.DateType.PERIODIC;
				mParent.gotoNextStep( this );
				break;
				
			case R.id.option_single_container:
				mDateType = Route.DateType.SET;
				mParent.gotoNextStep( this );
				break;
		}
	}

}
