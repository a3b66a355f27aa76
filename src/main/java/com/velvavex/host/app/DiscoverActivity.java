/*
 * Asks AdManager for cards with an argument of 1, then inflates each returned CardItem into the
 * cards container; the loading view hides on either a result or onDone.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velvavex.host.R;
import com.velvavex.host.ads.AdCallback;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.ads.CardItem;

import java.util.List;

/**
 * The discover screen: the cards of AdManager.loadCards, or a message when there are none.
 */
public class DiscoverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ViewGroup cards = (ViewGroup) findViewById(R.id.cards);
        AdManager.getInstance().loadCards(1, new AdCallback<List<CardItem>>() {
            @Override
            public void onResult(List<CardItem> items) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                for (CardItem item : items) {
                    // Each card makes its own view, given the container as parent.
                    cards.addView(item.createView(getLayoutInflater(), cards));
                }
                // An empty result shows the empty message at once.
                findViewById(R.id.empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onDone() {
                findViewById(R.id.loading).setVisibility(View.GONE);
                // onDone shows the message only if no card was ever added, so it never hides cards
                // from an earlier result.
                if (cards.getChildCount() == 0) {
                    findViewById(R.id.empty).setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
