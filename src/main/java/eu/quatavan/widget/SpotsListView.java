/*
 * Shows route spots as vertical rows in a LinearLayout. setSpots() wraps the list in a
 * SpotsAdapter, and UniversalConverterFactory binds that adapter to this layout to fill it with
 * rows. Each row shows a coloured map marker and the decorated address. When the spot's time is
 * set, the row also shows that time with a departure, arrival or estimated label. Text size,
 * colour and marker style depend on the spot type, and the layout editor shows two sample spots.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.R;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;

import java.util.List;

public class SpotsListView extends LinearLayout {
  SpotsAdapter mAdapter;

  public SpotsListView(Context context) {
    super(context);
    init();
  }

  public SpotsListView(Context context, AttributeSet set) {
    super(context, set);
    init();
  }

  public SpotsListView(Context context, AttributeSet set, int defStyleAttr) {
    super(context, set, defStyleAttr);
    init();
  }

  /**
   * In the layout editor, sample data fills the view so the rows can be previewed.
   */
  private void init() {
    setOrientation(VERTICAL);
    if (isInEditMode()) {
      setSpots(generateDummySpots());
    }
  }

  /**
   * Builds a new adapter on each call, replacing the previous one.
   */
  public void setSpots(List<Spots.Spot> items) {
    mAdapter = new SpotsAdapter();
    mAdapter.addAll(items);
    UniversalConverterFactory.create(mAdapter, this);
  }

  // Internal
  class SpotsAdapter extends ListBasedAdapter<Spots.Spot, SpotsAdapter.ViewHolder> {
    /**
     * Inside-segment spots get 16sp text and 28dp markers; other non-start, non-end spots get 18dp
     * markers, and all non-inside spots get 14sp text.
     */
    private static final int SIZE_INSIDE_TEXT_SP = 16;
    private static final int SIZE_INSIDE_MARKER_DP = 28;
    private static final int SIZE_OUTSIDE_TEXT_SP = 14;
    private static final int SIZE_OUTSIDE_MARKER_DP = 18;
    /**
     * Size of the label suffix relative to the time text for inside-segment spots; e.g. 16sp text
     * gives a suffix of about 12.4sp.
     */
    private static final float OUTSIDE_RELATIVE_SIZE = 0.777f;

    @Override
    protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflateView(parent, R.layout.route_details_spot__item);
      return new ViewHolder(view);
    }

    /**
     * Every row is disabled, so rows are not treated as clickable items.
     */
    @Override
    public boolean isEnabled(int pos) {
      return false;
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, Spots.Spot item, int position) {
      // Inside-segment spots get larger text in the regular colour, and other spots smaller muted
      // text. Both branches set size, colour and typeface, so a row's look depends only on its
      // current spot.
      if (item.isType(Spots.Spot.SpotType.SEGMENT_INSIDE)) {
        holder.mAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_INSIDE_TEXT_SP);
        holder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_INSIDE_TEXT_SP);
        holder.mAddress.setTextColor(holder.getContext().getResources().getColor(
            R.color.text_regular));
        holder.mTime.setTextColor(holder.getContext().getResources().getColor(R.color.text_regular));
        holder.mAddress.setTypeface(Typeface.DEFAULT);
        holder.mTime.setTypeface(Typeface.DEFAULT);
      } else {
        holder.mAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_OUTSIDE_TEXT_SP);
        holder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, SIZE_OUTSIDE_TEXT_SP);
        holder.mAddress.setTextColor(holder.getContext().getResources().getColor(R.color.text_muted));
        holder.mTime.setTextColor(holder.getContext().getResources().getColor(R.color.text_muted));
        holder.mAddress.setTypeface(Typeface.DEFAULT);
        holder.mTime.setTypeface(Typeface.DEFAULT);
      }
      // The marker is skipped in the layout editor, leaving whatever icon the row layout already
      // has.
      if (!isInEditMode()) {
        IconDrawable icon = new IconDrawable(holder.getContext(), OtoIcons.oto_map_marker);
        // The marker box starts as a centred 28dp square.
        LayoutParams lp = new LayoutParams(
            DisplayHelper.dip(SIZE_INSIDE_MARKER_DP), DisplayHelper.dip(SIZE_INSIDE_MARKER_DP));
        lp.gravity = Gravity.CENTER;
        // Checks run start, then end, then inside, so the first matching type picks the colour.
        // Any other spot gets a muted 18dp icon and an 18dp box height, while the width stays
        // 28dp.
        if (item.isType(Spots.Spot.SpotType.ROUTE_START)) {
          icon.colorRes(R.color.text_green).sizeDp(SIZE_INSIDE_MARKER_DP);
        } else if (item.isType(Spots.Spot.SpotType.ROUTE_END)) {
          icon.colorRes(R.color.text_red).sizeDp(SIZE_INSIDE_MARKER_DP);
        } else if (item.isType(Spots.Spot.SpotType.SEGMENT_INSIDE)) {
          icon.colorRes(R.color.text_orange).sizeDp(SIZE_INSIDE_MARKER_DP);
        } else {
          icon.colorRes(R.color.text_muted).sizeDp(SIZE_OUTSIDE_MARKER_DP);
          lp.height = DisplayHelper.dip(SIZE_OUTSIDE_MARKER_DP);
        }
        holder.mIcon.setLayoutParams(lp);
        holder.mIcon.setImageDrawable(icon);
      }
      holder.mAddress.setText(Address.getDecoratedLocation(item.address.getAddress()));
      // With no time, the time view is hidden with GONE and takes no space.
      if (item.time != null) {
        float ratio = item.isType(Spots.Spot.SpotType.SEGMENT_INSIDE) ? OUTSIDE_RELATIVE_SIZE : 1.f;
        // Start spots get the departure label, end spots the arrival label and all others the
        // estimated label, each prefixed with a comma and a space.
        String description = item.isType(Spots.Spot.SpotType.ROUTE_START)
            ? ", " + holder.getContext().getString(R.string.route_details_departure_time)
            : (item.isType(Spots.Spot.SpotType.ROUTE_END)
                ? ", " + holder.getContext().getString(R.string.route_details_arrival_time)
                : ", " + holder.getContext().getString(R.string.route_details_estimated_time));
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(DateUtils.format(DateUtils.Format.OTO_TIME, item.time));
        // The suffix is set to the NORMAL style and scaled by ratio, while the time keeps the
        // view's default style.
        sb.append(description, new StyleSpan(Typeface.NORMAL), new RelativeSizeSpan(ratio));
        holder.mTime.setText(sb);
        holder.mTime.setVisibility(VISIBLE);
      } else {
        holder.mTime.setVisibility(GONE);
      }
    }

    class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {
      @BindView(R.id.route_spot_icon) ImageView mIcon;
      @BindView(R.id.route_spot_relation) IconTextView mAddress;
      @BindView(R.id.route_spot_time) IconTextView mTime;

      public ViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
      }
    }
  }

  /**
   * Two sample spots, a start and an end, with the second time 1967 seconds after the first; now
   * is in whole seconds.
   */
  private Spots generateDummySpots() {
    int now = (int)(System.currentTimeMillis() / 1000);
    Spots.Spot spot1 = new Spots.Spot();
    spot1.type = "start route-start from";
    spot1.time = new TimestampDate(now);
    spot1.address = new Address();
    spot1.address.full = "Przyk\u0142adowa 1/2, Ole\u015bnica, Polska";
    spot1.address.country = "Polska";
    spot1.address.city = "Ole\u015bnica";
    spot1.address.street = "Przyk\u0142adowa 1/2";
    Spots.Spot spot2 = new Spots.Spot();
    spot2.type = "end route-end to";
    spot2.time = new TimestampDate(now+1967);
    spot2.address = new Address();
    spot2.address.full = "Testowa 3, Wroc\u0142aw, Polska";
    spot2.address.country = "Polska";
    spot2.address.city = "Wroc\u0142aw";
    spot2.address.street = "Testowa 3";
    Spots spots = new Spots();
    spots.add(spot1);
    spots.add(spot2);
    return spots;
  }
}
