/*
 * Builds rounded, outlined button backgrounds and matching text colour lists for each Type, and
 * applies both to a Button through configureButton. Each Type picks one colour resource for the
 * checked, pressed and focused states and text_muted for the disabled state. The inverse variant
 * swaps which states draw a solid fill and which draw only an outline. The helper holds the
 * context whose resources and display metrics turn colour ids and dp sizes into real values. Both
 * the drawable and the colour list rely on the order of their state entries, because the first
 * matching entry wins.
 */
package eu.quatavan.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import eu.quatavan.R;

public class ButtonHelper {

	private Context mContext;
	
	/**
	 * Corner radius and stroke width in dp, converted to pixels per device. At density 2.0 they
	 * become 8 px and 2 px.
	 */
	private static final int DIP_RADIUS = 4;
	private static final int DIP_STROKE = 1;
	
	/**
	 * In the plain variant, the button is outlined in the colour with a transparent fill when idle
	 * or disabled, and filled when checked, pressed or focused. In the inverse variant, it is
	 * filled when idle, focused or disabled, and outlined when checked or pressed.
	 */
	public enum Type {
		DEFAULT,
		
		DEFAULT_INVERSE,
		
		GREEN,
		GREEN_INVERSE,
		
		RED,
		RED_INVERSE,
		
		BLUE,
		BLUE_INVERSE,
		
		WHITE,
		WHITE_INVERSE,
		
		ORANGE,
		ORANGE_INVERSE;
	}
	
	public ButtonHelper(Context context) {
		super();
		mContext = context;
	}
	
	/**
	 * Finds the button inside the container. The id must belong to a Button, or the cast fails.
	 */
	public static void configureButton(View container, int resId, Type type) {
		Button btn = (Button)container.findViewById(resId);
		configureButton(btn, type);
	}
	
	/**
	 * A new helper is built from the button's own context for each call. Background and text
	 * colours come from the same Type so that the fill and the text contrast line up.
	 */
	public static void configureButton(Button btn, Type type) {
		ButtonHelper helper = new ButtonHelper(btn.getContext());
		ViewHelper.setBackground(btn, helper.getButtonDrawable(type));
		btn.setTextColor(helper.getTextColors(type));
	}

	public StateListDrawable getButtonDrawable(Type type) {
		StateListDrawable drawable;
		
		// The four active-state arguments are the same colour in every case, and only the inverse
		// flag differs between the two cases of a pair. The default branch repeats DEFAULT.
		switch (type) {
		case DEFAULT:
			drawable = createStateListDrawable(
					R.color.text_regular, R.color.text_regular, R.color.text_regular, R.color.text_regular, R.color.text_muted,
					false);
			break;
			
		case DEFAULT_INVERSE:
			drawable = createStateListDrawable(
					R.color.text_regular, R.color.text_regular, R.color.text_regular, R.color.text_regular, R.color.text_muted,
					true);
			break;

		case GREEN:
			drawable = createStateListDrawable(
					R.color.text_green, R.color.text_green, R.color.text_green, R.color.text_green, R.color.text_muted,
					false);
			break;
			
		case GREEN_INVERSE:
			drawable = createStateListDrawable(
					R.color.text_green, R.color.text_green, R.color.text_green, R.color.text_green, R.color.text_muted,
					true);
			break;

		case RED:
			drawable = createStateListDrawable(
					R.color.text_red, R.color.text_red, R.color.text_red, R.color.text_red, R.color.text_muted,
					false);
			break;
			
		case RED_INVERSE:
			drawable = createStateListDrawable(
					R.color.text_red, R.color.text_red, R.color.text_red, R.color.text_red, R.color.text_muted,
					true);
			break;

		case BLUE:
			drawable = createStateListDrawable(
					R.color.text_blue, R.color.text_blue, R.color.text_blue, R.color.text_blue, R.color.text_muted,
					false);
			break;
			
		case BLUE_INVERSE:
			drawable = createStateListDrawable(
					R.color.text_blue, R.color.text_blue, R.color.text_blue, R.color.text_blue, R.color.text_muted,
					true);
			break;

		case WHITE:
			drawable = createStateListDrawable(
					R.color.white, R.color.white, R.color.white, R.color.white, R.color.text_muted,
					false);
			break;

		case WHITE_INVERSE:
			drawable = createStateListDrawable(
					R.color.white, R.color.white, R.color.white, R.color.white, R.color.text_muted,
					true);
			break;

		case ORANGE:
			drawable = createStateListDrawable(
					R.color.text_orange, R.color.text_orange, R.color.text_orange, R.color.text_orange, R.color.text_muted,
					false);
			break;

		case ORANGE_INVERSE:
			drawable = createStateListDrawable(
					R.color.text_orange, R.color.text_orange, R.color.text_orange, R.color.text_orange, R.color.text_muted,
					true);
			break;

		default:
			drawable = createStateListDrawable(
					R.color.text_regular, R.color.text_regular, R.color.text_regular, R.color.text_regular, R.color.text_muted,
					false);
			break;
		}

		return drawable;
	}
	
	/**
	 * StateListDrawable uses the first entry whose state spec matches, so checked wins over
	 * pressed, focused and disabled. The wildcard entry goes last so that it catches every other
	 * state.
	 */
	private StateListDrawable createStateListDrawable(int cDefault, int cPressed, int cFocused, int cChcecked, int cDisabled, boolean inverse) {
		StateListDrawable sld = new StateListDrawable();

		if (!inverse) {
	        sld.addState(new int[] { android.R.attr.state_checked }, createShapeDrawable(cChcecked, cChcecked)); // order is important
	        sld.addState(new int[] { android.R.attr.state_pressed }, createShapeDrawable(cPressed, cPressed));
			sld.addState(new int[] { android.R.attr.state_focused }, createShapeDrawable(cFocused, cFocused));
			// The negative attribute matches when the view is not enabled. The outline uses the
			// disabled colour over a transparent fill.
			sld.addState(new int[] { -android.R.attr.state_enabled }, createShapeDrawable(android.R.color.transparent, cDisabled));
			sld.addState(StateSet.WILD_CARD, createShapeDrawable(android.R.color.transparent, cDefault));
		}
		else {
	        sld.addState(new int[] { android.R.attr.state_checked }, createShapeDrawable(android.R.color.transparent, cChcecked)); // order is important
	        sld.addState(new int[] { android.R.attr.state_pressed }, createShapeDrawable(android.R.color.transparent, cPressed));
			sld.addState(new int[] { android.R.attr.state_focused }, createShapeDrawable(cFocused, cFocused));
			sld.addState(new int[] { -android.R.attr.state_enabled }, createShapeDrawable(cDisabled, cDisabled));
			sld.addState(StateSet.WILD_CARD, createShapeDrawable(cDefault, cDefault));
		}
		
		return sld;
	}
	
	/**
	 * Draws a rounded rectangle filled with cSolid and outlined with cStroke, and resolves both
	 * colour ids through the context's resources.
	 */
	private Drawable createShapeDrawable(int cSolid, int cStroke) {
		Resources r = mContext.getResources();

		float cr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DIP_RADIUS, r.getDisplayMetrics());
		float sw = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DIP_STROKE, r.getDisplayMetrics());
		
		// Both gradient stops use the same colour, so the fill is solid.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { r.getColor(cSolid), r.getColor(cSolid) });
        // The eight values are x/y radius pairs for the four corners, all the same here.
        gd.setCornerRadii(new float[] { cr,cr, cr,cr, cr,cr, cr,cr }); // rounded corners
        // The width is truncated to whole pixels. At density 0.75, 1 dp is 0.75 px, which becomes
        // 0, so no outline is drawn.
        gd.setStroke((int)sw, r.getColor(cStroke));
        
        return gd;
	}

	/**
	 * Plain types use the colour for idle text and white for the filled states. Inverse types use
	 * white for idle and focused text, where the button is filled, and the colour for checked and
	 * pressed text, where it is only outlined.
	 */
	public ColorStateList getTextColors(Type type) {
		ColorStateList list;
		
		switch (type) {
		case DEFAULT:
			list = createColorStateList(
					R.color.text_regular, R.color.white, R.color.white, R.color.white, R.color.white);
			break;
			
		case DEFAULT_INVERSE:
			list = createColorStateList(
					R.color.white, R.color.text_regular, R.color.white, R.color.text_regular, R.color.white);
			break;
			
		case GREEN:
			list = createColorStateList(
					R.color.text_green, R.color.white, R.color.white, R.color.white, R.color.white);
			break;
		
		case GREEN_INVERSE:
			list = createColorStateList(
					R.color.white, R.color.text_green, R.color.white, R.color.text_green, R.color.white);
			break;
			
		case RED:
			list = createColorStateList(
					R.color.text_red, R.color.white, R.color.white, R.color.white, R.color.white);
			break;
		
		case RED_INVERSE:
			list = createColorStateList(
					R.color.white, R.color.text_red, R.color.white, R.color.text_red, R.color.white);
			break;
			
		case BLUE:
			list = createColorStateList(
					R.color.text_blue, R.color.white, R.color.white, R.color.white, R.color.white);
			break;
		
		case BLUE_INVERSE:
			list = createColorStateList(
					R.color.white, R.color.text_blue, R.color.white, R.color.text_blue, R.color.white);
			break;

		// White buttons use btn_primary_bckgnd for text on the white fill, and text_muted when
		// disabled instead of white.
		case WHITE:
			list = createColorStateList(
					R.color.white, R.color.btn_primary_bckgnd, R.color.btn_primary_bckgnd, R.color.btn_primary_bckgnd, R.color.text_muted);
			break;
		case WHITE_INVERSE:
			list = createColorStateList(
					R.color.btn_primary_bckgnd, R.color.white, R.color.white, R.color.white, R.color.text_muted);
			break;

		case ORANGE:
			list = createColorStateList(
					R.color.text_orange, R.color.white, R.color.white, R.color.white, R.color.white);
			break;
			
		case ORANGE_INVERSE:
			list = createColorStateList(
					R.color.white, R.color.text_orange, R.color.white, R.color.text_orange, R.color.white);
			break;
			
		default:
			list = createColorStateList(
					R.color.text_regular, R.color.white, R.color.white, R.color.white, R.color.white);
			break;	
		}
		
		return list;
	}
	
	/**
	 * The parameter order differs from the array order. The arrays are paired by position as
	 * checked, pressed, focused, disabled, then the wildcard default, and the first match wins, as
	 * in createStateListDrawable.
	 */
	private ColorStateList createColorStateList(int cDefault, int cPressed, int cFocused, int cChcecked, int cDisabled) {
		Resources r = mContext.getResources();
		
        ColorStateList csl = new ColorStateList(
        					new int[][]{ 
		                    	new int[] { android.R.attr.state_checked }, // order is important
	        					new int[] { android.R.attr.state_pressed },
		        				new int[] { android.R.attr.state_focused }, 
		        				new int[] { -android.R.attr.state_enabled }, 
		        				StateSet.WILD_CARD 
							}, 
        					new int[]{
		                    	r.getColor(cChcecked),
					        	r.getColor(cPressed),
					        	r.getColor(cFocused),
					        	r.getColor(cDisabled),
					        	r.getColor(cDefault)
							}
        );

        return csl;
	}
}
