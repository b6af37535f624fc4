/*
 * Builds a three-column RecyclerView grid of card-brand logos. Whichever constructor runs,
 * setupHolder queries the NordaRex_AcceptedCards singleton once and collects one Drawable for each
 * brand it reports as accepted. It hands that list to the inner adapter and installs a
 * GridLayoutManager. The adapter makes a bare ImageView for each cell and binds the logo at the
 * same position. Padding and scale type are applied when each cell attaches to the window, not
 * when it is created.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A grid of logos for the card brands that the NordaRex_AcceptedCards singleton reports as
 * accepted.
 */
public class NordaRex_AcceptedCardsView extends RecyclerView {



    public NordaRex_AcceptedCardsView(Context context) {
        super(context);
        setupHolder();
    }

    public NordaRex_AcceptedCardsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setupHolder();
    }

    public NordaRex_AcceptedCardsView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupHolder();
    }

    /**
     * The accepted flags are read only here, at construction, and the adapter keeps the list built
     * at that moment. If no brand is accepted, the list is empty and the grid shows no cells.
     */
    private void setupHolder() {

        ArrayList<Drawable> cclists = new ArrayList<>();
        NordaRex_AcceptedCards acceptedlist = NordaRex_AcceptedCards.getInstance();

        // Logo order in the grid follows the order of these checks. For example, with only the
        // first and seventh brands accepted, the first sits in cell 0 and the seventh in cell 1.
        if (acceptedlist.acceptsVisa())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
        if (acceptedlist.acceptsMasterCard())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
        if (acceptedlist.acceptsAmericanExpress())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
        if (acceptedlist.acceptsDiners())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
        if (acceptedlist.acceptsDiscover())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
        if (acceptedlist.acceptsAura())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
        if (acceptedlist.acceptsElo())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
        if (acceptedlist.acceptsJCB())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
        if (acceptedlist.acceptsHyperCard())
            cclists.add(getContext().getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));


        AcceptedCardsAdapter adapter = new AcceptedCardsAdapter();
        adapter.setCcLogos(cclists);
        // With three columns, seven accepted brands fill rows of 3, 3 and 1 cells.
        this.setLayoutManager(new GridLayoutManager(getContext(), 3));
        this.setAdapter(adapter);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so any padding set in XML or before attaching is overwritten.
        // setPadding takes raw pixels, not dp.
        this.setPadding(40, 10, 40, 0);
    }

    public class AcceptedCardsAdapter extends RecyclerView.Adapter<AcceptedCardsAdapter.AcceptedCardsViewHolder> {

        /**
         * Assigned once through setCcLogos before the adapter is installed. getItemCount
         * dereferences it, so it must be non-null before the RecyclerView asks for items.
         */
        private ArrayList<Drawable> ccLogos;

        public void setCcLogos(ArrayList<Drawable> ccLogos) {
            this.ccLogos = ccLogos;
        }

        @Override
        public AcceptedCardsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored because every cell is the same plain ImageView.
            ImageView image = new ImageView(getContext());
            return new AcceptedCardsViewHolder(image);
        }

        /**
         * position indexes straight into ccLogos, which stays in range because getItemCount
         * reports that list's size.
         */
        @Override
        public void onBindViewHolder(AcceptedCardsViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageDrawable(ccLogos.get(position));
        }

        @Override
        public int getItemCount() {
            return ccLogos.size();
        }


        /**
         * Styling happens here instead of in onCreateViewHolder, so a recycled cell gets the same
         * padding and FIT_CENTER scale each time it reappears. requestLayout makes the new padding
         * take effect.
         */
        @Override
        public void onViewAttachedToWindow(AcceptedCardsViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            ImageView image = (ImageView) holder.itemView;
            image.setPadding(10,0,10,5);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.requestLayout();

        }


        /**
         * Plain holder. The ImageView is reached through itemView and cast where it is bound and
         * attached.
         */
        class AcceptedCardsViewHolder extends RecyclerView.ViewHolder {

            public AcceptedCardsViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
