/*
 * A dialog wrapping a Stripe CardInputWidget that passes a validated Card to the caller's
 * OnCardSave. The constructor makes the dialog non-closable and renders it at once, with the base
 * render building the frame through customView. Saving does not dismiss the dialog, so closing it
 * is left to the callback.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

public class AddCardAlert extends JalsatraAlert {
    private final OnCardSave onCardSave;
    private Button save;
    private CardInputWidget cardInput;

    public AddCardAlert(Context context, String title, OnCardSave onCardSave) {
        super(context, title);

        this.onCardSave = onCardSave;
        // This must come before render, because render reads closable when it calls setCancelable.
        this.setClosable(false);
        this.render();
    }

    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getCard may return null, so the null check runs before validateCard. Any failure
            // shows the same toast.
            if(cardInput.getCard() != null &&
                    cardInput.getCard().validateCard()) {
                onCardSave.onCardSave(cardInput.getCard());
            } else {
                Toast.makeText(context, "Wrong card informations", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    View customView() {
        View view = layoutInflater.inflate(R.layout.alert_add_card, null);
        cardInput = view.findViewById(R.id.card_input_widget);
        save = view.findViewById(R.id.save);

        // The save click is wired through FD by view id, not through the save field.
        FD.view().click(view, saveClick, R.id.save);

        return view;
    }

    public interface OnCardSave {
        void onCardSave(Card card);
    }
}
