/*
 * Collects the route type, the company-car flag and the description, and on Next copies them into
 * both the "there" and the return builders. TypeToViewMap translates between Route.Type values and
 * radio button ids in both directions. The company-car controls appear only when the checked type
 * is a driver type and the user qualifies, as computed in onViewCreated. The next step is always
 * the summary.
 */
package eu.quatavan.model.routeadd3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Stream;

import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.widget.OtoButton;

public class RouteAdd3TypeFragment extends RouteAdd3BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	@BindView( R.id.type_option_group ) RadioGroup mTypeGroup;
	
	@BindView( R.id.caption_type ) TextView mCaptionType;
	@BindView( R.id.caption_company_car ) TextView mCaptionCompanyCar;
	@BindView( R.id.caption_company_car_hint ) TextView mCaptionCompanyCarHint;
	
	@BindView( R.id.container_company_car ) RelativeLayout mContainerCompanyCar;
	@BindView( R.id.switch_company_car ) SwitchCompat mCompanyCar;
	@BindView( R.id.edit_description ) EditText mDescription;
	@BindView( R.id.btn_next ) OtoButton mBtnNext;
	

	Unbinder mUnbinder;
	/**
	 * True only for a user logged into a carnet of type OFFICE who lacks the NON_PROFIT feature.
	 * It is computed once in onViewCreated.
	 */
	private boolean mShowCompanyCar = false;
	

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate( R.layout.route_add_3_type__fragment, container, false );
		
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
		
		OtoPreferences.User user = OtoPreferences.getInstance().getUser();
		
		// Every company-car view starts hidden, and the manual onCheckedChanged call below sets
		// their final visibility.
		mContainerCompanyCar.setVisibility( View.GONE );
		mCaptionCompanyCar.setVisibility( View.GONE );
		mCaptionCompanyCarHint.setVisibility( View.GONE );
		mCompanyCar.setVisibility( View.GONE );
		mCaptionCompanyCar.setOnClickListener( this );
		
		mShowCompanyCar = user.isLoggedInCarnet() && user.getCarnet().type == Carnet.Type.OFFICE && !user.hasFeature( AuthLogin.Feature.NON_PROFIT );
		
		Route.Type type = mParent.getBuilderThere().getType();
		// A missing type falls back to UNDEFINED, so the group always starts on a mapped option.
		if( type == null ){
			type = Route.Type.UNDEFINED;
		}
		
		// The check is made before the listener is attached, so the listener is then called by
		// hand once to apply visibility for the initial type.
		mTypeGroup.check( TypeToViewMap.typeToResId( type ) );
		mTypeGroup.setOnCheckedChangeListener( this );
		onCheckedChanged( mTypeGroup, TypeToViewMap.typeToResId( type ) );
		
		// Initial values are read from the "there" builder only; validate later writes the same
		// values to both builders.
		mCompanyCar.setChecked( mParent.getBuilderThere().isCompanyCar() );
		mDescription.setText( mParent.getBuilderThere().getDescription() );
		
		mBtnNext.setOnClickListener( (v) -> { if( validate() ) mParent.gotoNextStep( this ); } );
	}
	
	
	private boolean validate(){
		Route.Type type = TypeToViewMap.resIdToType( mTypeGroup.getCheckedRadioButtonId() );
		
		// For a company-car driver route, both builders get a price of 0. Otherwise the price is
		// left as it is.
		if( type.isDriver() && mCompanyCar.isChecked() ){
			mParent.getBuilderThere().setPrice( 0.0f );
			mParent.getBuilderBack().setPrice( 0.0f );
		}
		
		mParent.getBuilderThere().setType( type );
		mParent.getBuilderBack().setType( type );
		
		// The flag is stored only for a driver type, so a switch left checked under a passenger
		// type stores false.
		mParent.getBuilderThere().setCompanyCar( type.isDriver() && mCompanyCar.isChecked() );
		mParent.getBuilderBack().setCompanyCar( type.isDriver() && mCompanyCar.isChecked() );
		
		mParent.getBuilderThere().setDescription( mDescription.getText().toString() );
		mParent.getBuilderBack().setDescription( mDescription.getText().toString() );
		
		// Nothing here can fail, so Next always proceeds.
		return true;
	}
	

	@Override
	public RouteAdd3BaseFragment next (){
		return new RouteAdd3SummaryFragment();
	}
	

	@Override
	public void onClick (View v){
		switch( v.getId() ){
			// The caption acts as a label: tapping it toggles the switch.
			case R.id.caption_company_car: mCompanyCar.toggle(); break;
		}
	}

	
	/**
	 * Each constant pairs a Route.Type with its radio button id.
	 */
	private enum TypeToViewMap{
		VEHICLE ( Route.Type.VEHICLE, R.id.type_option_driver ),
		PERSON ( Route.Type.PERSON, R.id.type_option_passenger ),
		UNDEFINED ( Route.Type.UNDEFINED, R.id.type_option_undefined );
		
		Route.Type type;
		int resId;
		
		private TypeToViewMap (Route.Type paramType, int paramResId){
			type = paramType;
			resId = paramResId;
		}
		
		
		
		/**
		 * Searches the constants in order. When nothing matches, orElse(null).resId throws, and
		 * that exception is turned into -1; for example, a Route.Type outside the three listed
		 * returns -1.
		 */
		static int typeToResId (Route.Type paramType){
			try{
				return Stream.of( values() )
				.filter( (p) -> { return paramType == p.type; } )
				.findFirst().orElse( null ).resId;
			}
			catch( NullPointerException e ){
				return -1;
			}
		}
		
		/**
		 * Returns null when no constant has this id, for example -1 when no radio button is
		 * checked.
		 */
		static Route.Type resIdToType (int resId){
			try{
				return Stream.of( values() )
				.filter( (p) -> { return p.resId == resId; } )
				.findFirst().orElse( null ).type;
			}
			catch( NullPointerException e ){
				return null;
			}
		}
	}


	@Override
	public void onCheckedChanged (RadioGroup group, int checkedId){
		// Driver status of the checked type, together with mShowCompanyCar, decides the visibility
		// of all four company-car views.
		boolean isDriver = TypeToViewMap.resIdToType( checkedId ).isDriver();
		
		mContainerCompanyCar.setVisibility( isDriver && mShowCompanyCar ? View.VISIBLE : View.GONE );
		mCaptionCompanyCar.setVisibility( isDriver && mShowCompanyCar ? View.VISIBLE : View.GONE );
		mCaptionCompanyCarHint.setVisibility( isDriver && mShowCompanyCar ? View.VISIBLE : View.GONE );
		// The same condition as the three lines above, written in negated form.
		mCompanyCar.setVisibility( !isDriver || !mShowCompanyCar ? View.GONE : View.VISIBLE );
	}

}
