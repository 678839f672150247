/*
 * Builds a one-column RecyclerView of the screen class names in R.array.activity_000_classes, in
 * array order, and opens the tapped one as an activity. Each row's text is its class's title
 * string, or the bare class name when no such string exists.
 */
package com.mivorio.dev127586.app330167;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The dashboard: lists the radio screens that R.array.activity_000_classes names, each under its
 * string RadioNNNNN_activity_title, and opens the one that is tapped.
 */
public class Dashboard_000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The root of simple_list_item_1 is a TextView, which the cast in onBindViewHolder
                // relies on.
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                return new Row(row);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                final String name = classes[position];
                // getIdentifier returns 0 when the string is missing. For example, "Radio113699"
                // looks up "Radio113699_activity_title", and if that is absent the row shows
                // "Radio113699".
                int title = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
                ((TextView) holder.itemView).setText(title != 0 ? getString(title) : name);
                // Holders are reused, so the listener is set again on every bind; it captures this
                // position's name, so a recycled row opens its current class.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The name is resolved in the app's package. A name with no such class
                            // is only logged by the catch below, and the tap does nothing.
                            startActivity(new Intent(Dashboard_000.this, Class.forName(getPackageName() + "." + name)));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classes.length;
            }
        });
        setContentView(list);
    }

    /** A screen's row, with a divider below it. */
    private static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {

        Row(View itemView) {
            super(itemView);
        }

        @Override
        public boolean shouldDivide() {
            return true;
        }
    }
}
