/*
 * Builds the main screen footer from the activity_main_footer layout, wires the about button, and
 * uses updateItems to decide which service rows are shown. The news row appears only when a blog
 * URL preference exists for the current market, and the ticket, deals and header rows are always
 * hidden. updateItems reads preferences on each call, so calling it again after the market changes
 * refreshes the news row.
 */
package com.lantavan.lantavan.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;

public class ActivityMainFooterView extends FrameLayout {

    public View mView;
    public View.OnClickListener mItemNewsListener;
    public View.OnClickListener mAboutButtonListener;

    public RelativeLayout mItemTicket, mItemNews, mItemDeals;
    public TextView mAboutButton;
    public ActivityMainFooterView(Context context,
                                  View.OnClickListener _cTicketItemListener,
                                  View.OnClickListener _cNewsItemListener,
                                  View.OnClickListener _cDealsItemListener,
                                  View.OnClickListener _cAboutButtonListener) {
        super(context);
        mItemNewsListener = _cNewsItemListener;
        mAboutButtonListener = _cAboutButtonListener;
        // Inflated without a parent and then added, so this FrameLayout wraps the layout root; the
        // child lookups below all go through mView.
        mView = inflate(getContext(), R.layout.activity_main_footer, null);
        addView(mView);
        mItemTicket = (RelativeLayout) mView.findViewById(R.id.services_ticket);
        mItemNews = (RelativeLayout) mView.findViewById(R.id.services_news);
        mItemDeals = (RelativeLayout) mView.findViewById(R.id.services_deals);
        mAboutButton = (TextView) mView.findViewById(R.id.about_button);

        mAboutButton.setOnClickListener(mAboutButtonListener);
        // Must run after all row references are assigned, since updateItems uses mItemNews,
        // mItemTicket and mItemDeals.
        updateItems();
    }

    public void updateItems() {
        RelativeLayout item_kb_header = (RelativeLayout) mView
            .findViewById(R.id.services_kb_header_layout);
        item_kb_header.setVisibility(View.GONE);
        // News
        View item_news_border = mView.findViewById(R.id.services_news_border);
        item_news_border.setVisibility(View.GONE);

        // The key is "blog_url" joined with the market code. For example, market "FR" (also the
        // default when no market is stored) reads "blog_urlFR". A missing key yields "", which
        // hides the row.
        String blog_url = LantavanApplication.getSharedPreferences().getString("blog_url"
            + LantavanApplication.getSharedPreferences().getString("market_country", "FR"), "");

        if (!blog_url.equals("")) {
            // The listener is attached only when the row becomes visible; a hidden row keeps any
            // listener set by an earlier call.
            mItemNews.setOnClickListener(mItemNewsListener);
            mItemNews.setVisibility(View.VISIBLE);
            item_news_border.setVisibility(View.VISIBLE);
        } else {
            mItemNews.setVisibility(View.GONE);
            item_news_border.setVisibility(View.GONE);
        }
        // Ticket
        mItemTicket.setVisibility(View.GONE);
        View item_ticket_border = mView.findViewById(R.id.services_ticket_border);
        item_ticket_border.setVisibility(View.GONE);
        // Deals
        mItemDeals.setVisibility(View.GONE);
        View item_deals_border = mView.findViewById(R.id.services_deals_border);
        item_deals_border.setVisibility(View.GONE);

    }
}
