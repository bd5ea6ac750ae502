/*
 * Lists the offers for one search, sorted by converted price, and renders each row's price split
 * into a whole part and a two-digit cents part. The price in the user's chosen currency, read from
 * the default_currency preference, is always shown. When the offer's own currency differs, its
 * original price is also shown, but only for GBP and EUR offers. setOffers replaces the list with
 * a sorted copy but does not call notifyDataSetChanged, so the caller has to.
 */
package com.lantavan.lantavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.model.Offer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AggregatedOfferAdapter extends BaseAdapter {

    public Context context;
    /**
     * Kept in ascending price_converted order by setOffers; list positions index straight into it.
     */
    public ArrayList<Offer> mOffers;

    public AggregatedOfferAdapter(Context c) {
        context = c;
        mOffers = new ArrayList<>();
    }

    /**
     * Shows a copy of the given offers, cheapest first.
     */
    public void setOffers(List<Offer> offers) {
        mOffers = new ArrayList<>(offers);
        Collections.sort(mOffers, new OfferPriceComparator());
    }

    @Override
    public int getCount() {
        return mOffers.size();
    }

    @Override
    public Object getItem(int i) {
        // Indexes the sorted copy, so position 0 is the cheapest offer.
        return mOffers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.aggregated_offer_item, parent, false);
        } else {
            listItem = convertView;
        }

        TextView tv_offer_title = (TextView) listItem.findViewById(R.id.offer_title);
        TextView tv_offer_price_entier = (TextView) listItem.findViewById(R.id.price_entier);
        TextView tv_offer_price_centimes = (TextView) listItem.findViewById(R.id.price_centimes);
        RelativeLayout rl_original_currency_price = (RelativeLayout) listItem.findViewById(R.id.original_currency_price);
        TextView tv_offer_stroke_price_entier = (TextView) listItem.findViewById(R.id.original_currency_price_text_entier);
        TextView tv_offer_stroke_price_centimes = (TextView) listItem.findViewById(R.id.original_currency_price_cents);

        Offer currentOffer = mOffers.get(position);
        tv_offer_title.setText(currentOffer.partner_name);

        // Currency
        String prefCur = LantavanApplication.getSharedPreferences().getString("default_currency", "EUR");

        // Show original price with stroke if original currency != selected currency
        if (!currentOffer.currency.equals(prefCur)) {
            // Both price parts come from the price in cents, rounded once: for 7.999, round(799.9)
            // gives 800, so the whole part is 800 / 100 = 8 by integer division and the cents are
            // 800 % 100 = 0, printed as 00; for 12.05 the cents 5 print as 05 through the 00
            // pattern. Rounding before splitting lets a carry reach the whole part.
            rl_original_currency_price.setVisibility(View.VISIBLE);


            // Only GBP and EUR have templates; other original currencies hide the row.
            if (currentOffer.currency.equals("GBP")) {
                // Set GBP first part of price (hide the centimes)
                tv_offer_stroke_price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_first_part_GBP_template),
                        new DecimalFormat("##").format(Math.round(currentOffer.price * 100) / 100)));
                // Set the centimes
                tv_offer_stroke_price_centimes.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_second_part_GBP_template),
                        new DecimalFormat("00").format(Math.round(currentOffer.price * 100) % 100)));
            } else if (currentOffer.currency.equals("EUR")) {
                // Set first part of price
                tv_offer_stroke_price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_first_part_EUR_template),
                        new DecimalFormat("##").format(Math.round(currentOffer.price * 100) / 100)));
                // Set the centimes
                tv_offer_stroke_price_centimes.setText(String.format(context.getResources().getString(R.string.results_offer_original_price_second_part_EUR_template),
                        new DecimalFormat("00").format(Math.round(currentOffer.price * 100) % 100)));
            } else {
                // Reached for original currencies other than GBP and EUR, so such offers show only
                // the converted price.
                rl_original_currency_price.setVisibility(View.GONE);
            }
        } else {
            // Hide the original stroke price
            rl_original_currency_price.setVisibility(View.GONE);
        }

        // Any preferred currency other than GBP uses the EUR templates, with price_converted split
        // into whole part and cents the same way as the original price above.
        if (prefCur.equals("GBP")) {
            // Set GBP first part of price (hide the centimes)
            tv_offer_price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_price_first_part_GBP_template),
                    new DecimalFormat("##").format(Math.round(currentOffer.price_converted * 100) / 100)));
            // Set the centimes
            tv_offer_price_centimes.setText(String.format(context.getResources().getString(R.string.results_offer_price_second_part_GBP_template),
                    new DecimalFormat("00").format(Math.round(currentOffer.price_converted * 100) % 100)));
        } else {
            // Set EUR first part of price
            tv_offer_price_entier.setText(String.format(context.getResources().getString(R.string.results_offer_price_first_part_EUR_template),
                    new DecimalFormat("##").format(Math.round(currentOffer.price_converted * 100) / 100)));
            // Set the centimes
            tv_offer_price_centimes.setText(String.format(context.getResources().getString(R.string.results_offer_price_second_part_EUR_template),
                    new DecimalFormat("00").format(Math.round(currentOffer.price_converted * 100) % 100)));
        }


        return listItem;
    }
}
