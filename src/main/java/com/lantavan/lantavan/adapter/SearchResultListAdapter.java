/*
 * Backs a list of search results, where getView fills one row per result with its stations, times,
 * duration, transport icon, operator or second-hand markers, and prices. Two list fields are kept:
 * search_results is what rows are drawn from and what sorting reorders, while
 * filter_search_results holds the full set that each filtering pass reads. The nested filter turns
 * a digit string into active transport types, builds the matching subset on the Filter's worker
 * thread, and publishResults makes that subset the shown list. Neither setData nor
 * sortByCurrentCriteria notifies the list, so a notifyDataSetChanged call must follow them for the
 * rows to refresh.
 */
package com.lantavan.lantavan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.model.SearchResult;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class SearchResultListAdapter extends BaseAdapter implements Filterable
{
	/**
	 * For each item in list display
	 * Stations : departure => arrival
	 * Time : departure hour, arrival hour and duration
	 * transport icon, company name or second-hand offer markers
	 * Price : converted to the default currency, plus the original price if it differs
	 */
	public Context context = null;
	/**
	 * Rows are drawn from this list. After a filter is published it is the filtered subset; before
	 * that it is the same object as filter_search_results.
	 */
	public ArrayList<SearchResult> search_results  = null;
	/**
	 * Unfiltered results that every filtering pass starts from, so a new mask can bring back rows
	 * that an earlier mask hid.
	 */
	public ArrayList<SearchResult> filter_search_results  = null;
	public Activity mActivity;
	public SearchResultFilter mFilter = new SearchResultFilter();
	/**
	 * Size of the subset built by the latest filtering pass, written on the filter's worker
	 * thread.
	 */
	public int mNbFilteredResults;
	
	/**
	 * Four slots, each holding either a transport type code to keep or 0 to hide. The filter
	 * overwrites slots 0 to 3, so the array needs at least four entries.
	 */
	public int[] active_transport_modes = {1,2,3,4};
	
	// default : sort by price :
	public int current_sort_criteria = 1; // 1 price, 2 duration, 3 departure
	
	public SearchResultListAdapter(Context c, Activity a, ArrayList<SearchResult> generic_list, int[] active_modes)
	{
		super();
		this.context = c;
		this.search_results = generic_list;
		// Both fields start as the same list object, so sorting or clearing before any filter acts
		// on a single list.
		this.filter_search_results = generic_list;
		// The caller's array is kept by reference, so the filter's writes to it are also seen
		// through the caller's array.
		this.active_transport_modes = active_modes;
		this.mActivity = a;
	}
	
	/**
	 * Removes all the content of the list
	 */
	public void clearData()
	{
		// With no filter published, both fields hold one list, which is cleared twice. After
		// filtering, the shown subset and the full set are cleared separately.
		this.search_results.clear();
		this.filter_search_results.clear();
	}

	@Override
	public int getCount()
	{
		// Counts the shown, possibly filtered list; a null list counts as empty instead of
		// failing.
		return this.search_results == null ? 0 : this.search_results.size();
	}

	@Override
	public Object getItem(int i)
	{
		return this.search_results.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The position serves as the id, so ids change whenever the list is sorted or filtered.
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A row is inflated only when there is no recycled view. A recycled row still carries the
		// previous result's texts, visibilities and background, which is why the later branches
		// set each marker and the background on every path.
		if(v == null)
		{
			LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false sizes the row from the parent's layout params without
			// attaching it; the list view attaches it itself.
			v = vi.inflate(R.layout.search_result_list_item, parent, false);
		}
		TextView dep_hour = (TextView)v.findViewById(R.id.dep_hour);
		TextView arr_hour = (TextView)v.findViewById(R.id.arr_hour);
		
		TextView departure_station = (TextView)v.findViewById(R.id.dep_station);
		
		TextView arrival_station = (TextView)v.findViewById(R.id.arr_station);
		TextView duration = (TextView)v.findViewById(R.id.duration);
		TextView price_entier = (TextView)v.findViewById(R.id.price_entier);
		TextView price_centimes = (TextView)v.findViewById(R.id.price_centimes);
		TextView company_name = (TextView)v.findViewById(R.id.company_name);
		TextView is_occasion = (TextView)v.findViewById(R.id.result_occasion);
		TextView is_new = (TextView)v.findViewById(R.id.result_new);
		
		RelativeLayout original_price_layout = (RelativeLayout)v.findViewById(R.id.original_currency_price);
		TextView original_price_text_entier = (TextView)v.findViewById(R.id.original_currency_price_text_entier);
		TextView original_price_text_centimes = (TextView)v.findViewById(R.id.original_currency_price_cents);
		
		View anchor = v.findViewById(R.id.anchor_for_centering_item_textviews);
		
		SearchResult result = this.search_results.get(i);
		
		ImageView icon_transport = (ImageView)v.findViewById(R.id.icon_transport);
		
		// Codes 1 to 4 pick an icon; any other code leaves the image as it was.
		switch(result.transport_type) // Types of transport
		{
			case 1: // TRAIN
				icon_transport.setImageResource(R.drawable.ic_train_plain);
				break;
			case 2: // BUS
				icon_transport.setImageResource(R.drawable.ic_bus_plain);
				break;
			case 3: // AVION
				icon_transport.setImageResource(R.drawable.ic_avion_plain);
				break;
			case 4:
				icon_transport.setImageResource(R.drawable.ic_voiture_plain);
				break;
		}
		
		// ajuster la largeur des vues à 40% de l'écran
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int actual_width = displayMetrics.widthPixels;
		
		ViewGroup.LayoutParams layout_parameters = anchor.getLayoutParams();
		// Integer division runs first, so a 1080-pixel width gives (1080 / 100) * 40 = 400 pixels,
		// not 432.
		layout_parameters.width = (actual_width / 100) * 40; // 40% center to center
		anchor.setLayoutParams(layout_parameters);
		
		// duration is treated as seconds: 9000 becomes 150 minutes, then 2 hours and 30 minutes,
		// which the format below shows as "2h30m".
		long minutes_duration = result.duration / 60;
		
		long hours = minutes_duration / 60;
		minutes_duration = minutes_duration % 60;
		
		String str_duration = String.format("%dh%02dm", hours, minutes_duration);
		
		duration.setText(str_duration);
		
		// Times show as 24-hour hour and minute in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		// A null date skips the text update for that time view.
		if(result.dep_date != null)
			dep_hour.setText(sdf.format(result.dep_date));
		if(result.arr_date != null)
			arr_hour.setText(sdf.format(result.arr_date));
		
		ViewGroup.LayoutParams layout_depart = departure_station.getLayoutParams();
		// The station labels get the same width as the anchor.
		layout_depart.width = (actual_width / 100) * 40; // 40% center to center
		departure_station.setLayoutParams(layout_depart);
		
		ViewGroup.LayoutParams layout_arrivee = arrival_station.getLayoutParams();
		layout_arrivee.width = (actual_width / 100) * 40; // 40% center to center
		arrival_station.setLayoutParams(layout_arrivee);
		
		// dep_station and arr_station must be non-null here.
		departure_station.setText(result.dep_station.name);
		arrival_station.setText(result.arr_station.name);
		
		SharedPreferences prefs = LantavanApplication.getSharedPreferences();
		// Falls back to EUR when no currency has been chosen; the same value picks the main price
		// templates below.
		String default_currency = prefs.getString("default_currency", "EUR");
		
		// The original-price block is shown only for GBP or EUR offers, the currencies that have
		// templates.
		if(!result.currency.equals(default_currency))
		{
			// On a une devise qui diffère de celle choisie par l'utilisateur, il faut donc afficher la devise originale.
			original_price_layout.setVisibility(View.VISIBLE);
			
			String entier_format = "";
			String centimes_format = "";
			
			if(result.currency.equals("GBP"))
			{
				// Whole units and cents are formatted into two separate templates and set on two
				// separate views.
				String template_entier = this.context.getResources().getString(R.string.results_offer_original_price_first_part_GBP_template);
				
				// The price is rounded to cents first; "##" then gives the whole units without
				// grouping or decimals, for example 12.5 becomes "12" and 12.999 becomes "13".
				DecimalFormat grouping_format = new DecimalFormat("##");
				String price_with_grouping_format = grouping_format.format(Math.round(result.price * 100) / 100);
				
				entier_format = String.format(template_entier, price_with_grouping_format);
				
				original_price_text_entier.setText(entier_format);
				
				String template_centimes = this.context.getResources().getString(R.string.results_offer_original_price_second_part_GBP_template);
				
				DecimalFormat cents_format = new DecimalFormat("00");
				
				// The cents of the same rounded price: 12.5 gives "50", 12.999 gives "00".
				centimes_format = String.format(template_centimes, cents_format.format(Math.round(result.price * 100) % 100));
				
				original_price_text_centimes.setText(centimes_format);
			}
			else if(result.currency.equals("EUR"))
			{
				String template_entier = this.context.getResources().getString(R.string.results_offer_original_price_first_part_EUR_template);
				
				DecimalFormat grouping_format = new DecimalFormat("##");
				String price_with_grouping_format = grouping_format.format(Math.round(result.price * 100) / 100);
				
				entier_format = String.format(template_entier, price_with_grouping_format);
				
				original_price_text_entier.setText(entier_format);
				
				String template_centimes = this.context.getResources().getString(R.string.results_offer_original_price_second_part_EUR_template);
				
				DecimalFormat cents_format = new DecimalFormat("00");
				
				centimes_format = String.format(template_centimes, cents_format.format(Math.round(result.price * 100) % 100));
				
				original_price_text_centimes.setText(centimes_format);
			}
			else
			{
				original_price_layout.setVisibility(View.GONE);
			}
		}
		else
		{
			// on masque la devise originale car elle est la même que celle choisie par l'utilisateur
			original_price_layout.setVisibility(View.GONE);
		}
		
		
		
		// The main price uses price_converted, which is already in the default currency. A GBP
		// default picks the pound templates; every other default, not only EUR, uses the euro
		// ones.
		if(default_currency.equals("GBP"))
		{
			String template_entier = this.context.getResources().getString(R.string.results_offer_price_first_part_GBP_template);
			
			DecimalFormat grouping_format = new DecimalFormat("##");
			// This is the same split as for the original price: 7.456 rounds to 746 cents, which
			// gives "7" here and "46" below.
			String price_with_grouping_format = grouping_format.format(Math.round(result.price_converted * 100) / 100);
			
			price_entier.setText(String.format(template_entier, price_with_grouping_format));
			
			DecimalFormat cents_format = new DecimalFormat("00");
			
			String template_centimes = this.context.getResources().getString(R.string.results_offer_price_second_part_GBP_template);
			
			// Math.round(x * 100) % 100 gives the cents, and "00" pads them to two digits, so 7.05
			// shows as "05".
			price_centimes.setText(String.format(template_centimes, cents_format.format(Math.round(result.price_converted * 100) % 100)));
			
		}
		else
		{
			String template_entier = this.context.getResources().getString(R.string.results_offer_price_first_part_EUR_template);
		
			DecimalFormat grouping_format = new DecimalFormat("##");
			String price_with_grouping_format = grouping_format.format(Math.round(result.price_converted * 100) / 100);
			
			price_entier.setText(String.format(template_entier, price_with_grouping_format));
			
			DecimalFormat cents_format = new DecimalFormat("00");
			
			String template_centimes = this.context.getResources().getString(R.string.results_offer_price_second_part_EUR_template);
			
			price_centimes.setText(String.format(template_centimes, cents_format.format(Math.round(result.price_converted * 100) % 100)));
		}
		
		// Second-hand offers show their marker, hide the company, show the new marker when flagged
		// and may take the premium background. Other offers show the company and reset the markers
		// and the background.
		if(result.isOccasion == true)
		{
			is_occasion.setVisibility(View.VISIBLE);
			
			// The text is cleared as well as hidden, so the company from a recycled row does not
			// linger.
			company_name.setText("");
			company_name.setVisibility(View.GONE);
			
			if(result.isNew == true)
				is_new.setVisibility(View.VISIBLE);
			else
				is_new.setVisibility(View.GONE);
			
			if(result.isPremium == true)
				v.setBackgroundColor(this.context.getResources().getColor(R.color.lantavan_premium_background));
			else
				v.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
		}
		else
		{
			company_name.setVisibility(View.VISIBLE);
			company_name.setText(result.company_name);
			is_occasion.setVisibility(View.GONE);
			is_new.setVisibility(View.GONE);
			
			v.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
		}
		
		
		return v;
	}
	
	/**
	 * Shows a new result set and makes it the base for later filters. The mask from an earlier
	 * filter is not reapplied.
	 */
	public void setData(ArrayList<SearchResult> results)
	{
		this.search_results = results;
		this.filter_search_results = results;
	}
	
	/**
	 * Sorts the shown list in place: 1 by converted price, 2 by duration, 3 by departure, and any
	 * other value by price. Before a filter is published this also reorders the full set, because
	 * both fields hold the same list. Afterwards only the subset is sorted, so the next filter
	 * returns rows in the full set's order.
	 */
	public void sortByCurrentCriteria()
	{
		switch(this.current_sort_criteria)
		{
			case 1:
				Collections.sort(this.search_results, new SortByPrice());
				break;
			case 2:
				Collections.sort(this.search_results, new SortByDuration());
				break;
			case 3:
				Collections.sort(this.search_results, new SortByDeparture());
				break;
			default:
				Collections.sort(this.search_results, new SortByPrice());
		}
	}

	@Override
	public Filter getFilter()
	{
		// Returns the same filter instance each time; it is created together with the adapter.
		return mFilter;
	}
	
	/**
	 * An inner, non-static class, so it reads and writes the enclosing adapter's lists, mode array
	 * and count.
	 */
	public class SearchResultFilter extends Filter
	{
		/**
		 * Android's Filter runs this on a worker thread, so the mode array and mNbFilteredResults
		 * are written off the UI thread.
		 */
		@Override
		public FilterResults performFiltering(CharSequence constraint)
		{
			// The constraint must be the decimal text of an integer; null or any other text throws
			// here. For example, "1204" sets the slots to 1, 2, 0, 4, which hides type 3.
			int mask = Integer.valueOf(constraint.toString());
				
			int current = 3; // last index of active_transport_modes, filled from the highest index down with the mask digits
				
			// Every slot is set, so the leading zeros that parsing drops still hide their types.
			while(current >= 0)
			{
				SearchResultListAdapter.this.active_transport_modes[current] = mask % 10;
				mask /= 10;
				current--;
			}
				
			FilterResults results = new FilterResults();
			
		    ArrayList<SearchResult> filt = new ArrayList<SearchResult>(filter_search_results.size());
		    
		    for(int i = 0; i < filter_search_results.size(); ++i)
		    {
		    	SearchResult sr = filter_search_results.get(i);
		    	// A result is added once for each nonzero slot equal to its type. With distinct
		    	// slot values that is at most once, and a type with no slot is dropped.
		    	for(int j = 0; j < SearchResultListAdapter.this.active_transport_modes.length; ++j)
		    	{
		    		if(SearchResultListAdapter.this.active_transport_modes[j] != 0)
		    		{
		    			if(sr.transport_type == SearchResultListAdapter.this.active_transport_modes[j])
		    			{
		    				filt.add(sr);
		    			}
		    		}
		    	}
		    }
	
		    results.values = filt;
		    results.count = filt.size();
		    
		    mNbFilteredResults = results.count;
			
			return results;
		}

		@Override
		public void publishResults(CharSequence constraint, FilterResults results)
		{    	
	    	// Runs on the UI thread after performFiltering; it swaps in the subset as the shown
	    	// list and redraws the rows.
	    	@SuppressWarnings("unchecked")
			ArrayList<SearchResult> filtered = (ArrayList<SearchResult>)results.values;
	    	SearchResultListAdapter.this.search_results = filtered;
	    	SearchResultListAdapter.this.notifyDataSetChanged();
	    
		}
	}
}
