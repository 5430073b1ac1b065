/*
 * Robolectric tests drive the main screen's coins tab by clicks and wait on the server's answers.
 * Each test opens the main activity for a new user through Harness and reaches the plans list with
 * coins(). From there, sub screens open either in the plans fragment's parent container
 * (subContent) or in the activity's content container, and the tests check their texts. Helpers
 * read views by id, turn recycler rows into lists of texts, and find the latest dialog through
 * ShadowDialog. Stripe.paid is a static flag shared by all tests: one test sets it, and the @After
 * method clears it so the others see unpaid billing.
 */
package com.jalsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.fragments.BuyPlanFragment;
import com.jalsatra.fragments.BuyVotesWithTokensFragment;
import com.jalsatra.fragments.ManageCardsFragment;
import com.jalsatra.fragments.PlansFragment;
import com.jalsatra.fragments.TransactionsHistoryFragment;
import com.jalsatra.models.User;
import com.ralvovio.framework.FD;
import com.ralvovio.framework.api.ResponseHandler;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** J24 coins (balances, plans, earn, buying a plan with cards, history) and J25 buying votes with tokens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CoinsJobsTest {
    @org.junit.Rule
    public final Harness.StillSearches stillSearches = new Harness.StillSearches();
    /**
     * The address the server gives for receiving tokens. It is expected under both the MZI and MZG
     * tabs and in the clipboard after the copy button.
     */
    private static final String WALLET = "0x6a1f00000000000000000000000000000000c0de";

    /**
     * Runs after every test so that the paid flag set in buyingAPlanWithCards never leaks into a
     * later test, where adding a card must be refused.
     */
    @After
    public void unpaid() {
        Stripe.paid = false;
    }

    @Test
    public void coinsShowBalancesPlansEarnWaysAndNoTransactions() {
        MainActivity main = Harness.openMain("Coins User");
        PlansFragment plans = coins(main);
        View view = plans.getView();
        assertEquals("50", text(view, R.id.availableVotes));
        assertEquals("1", text(view, R.id.availableAddToQueue));
        assertEquals("1", text(view, R.id.availablePlayNow));
        assertEquals(View.GONE, view.findViewById(R.id.blockedVotes).getVisibility());
        assertEquals("You have 50 coins to spend.", text(view, R.id.coinsBeta));
        // The plans list holds four rows in this order: three coin plans, then the tokens row.
        // Later tests open the second plan by index 1 and the tokens screen by index 3.
        assertEquals(Arrays.asList(Arrays.asList("10 coins for 0.99"), Arrays.asList("60 coins for 4.99", "+ 1 Add to queue"),
                Arrays.asList("130 coins for 9.99", "+ 1 Play it now"), Arrays.asList("Buy votes with tokens")), rows(view));

        // The earn button refills the same recycler with three rows, so the wait checks both the
        // count and the first row's text. Otherwise the old four plan rows could still be read.
        view.findViewById(R.id.earnButton).performClick();
        Harness.waitFor("the earn list", () -> rows(view).size() == 3 && rows(view).get(0).get(0).equals("Check in"));
        row(view, 0).performClick();
        assertEquals(Arrays.asList("Check in", "Check in at a venue to get free coins."), dialogTexts());
        row(view, 1).performClick();
        assertTrue(dialogTexts().contains("Share a song on Facebook or Twitter and get free coins."));
        row(view, 2).performClick();
        // The started activity is a chooser. The real share intent sits inside it under
        // EXTRA_INTENT, and its text must equal the stored user's invitation link exactly.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://app.localhost/invitations/"));
        assertEquals(User.getLogged().getInvitationLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        view.findViewById(R.id.history).performClick();
        // The history opens in the activity's content container, not inside the coins tab, so it
        // is looked up through the activity's fragment manager.
        Harness.waitFor("no transactions", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TransactionsHistoryFragment
                && Harness.texts(main.getSupportFragmentManager().findFragmentById(R.id.content).getView()).contains("You have no transactions yet."));
        main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.back).performClick();
        // Back must empty the content container and show the very same PlansFragment instance
        // again, which the == comparison checks.
        Harness.waitFor("the back arrow to leave the history", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) == null
                && tab(main) == plans);
    }

    @Test
    public void buyingAPlanWithCards() {
        MainActivity main = Harness.openMain("Card User");
        PlansFragment plans = coins(main);
        row(plans.getView(), 1).performClick();
        Harness.waitFor("the plan", () -> sub(plans) instanceof BuyPlanFragment && sub(plans).getView() != null);
        View plan = sub(plans).getView();
        assertEquals("60 coins for 4.99", text(plan, R.id.title));
        assertEquals("+ 1 Add to queue", text(plan, R.id.addons));
        // Pay stays disabled until a payment method is shown on the plan.
        assertFalse(plan.findViewById(R.id.payButton).isEnabled());

        // Unpaid billing: no cards, so the add-card dialog opens; a card is refused; a wrong one is caught first.
        plan.findViewById(R.id.paymentMethod).performClick();
        Dialog add = addCardDialog();
        card(add, "4242424242424242", "12/40", "123");
        // Because the flag is still false here, the card is refused, and the cards list stays
        // empty.
        Harness.waitFor("the refusal", () -> "Your card was refused.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, cards(main).size());
        cardsScreen(main).getView().findViewById(R.id.add).performClick();
        add = addCardDialog();
        // This number differs from the valid one only in its last digit. The toast is read without
        // any wait, so the card input rejects it before any request is made.
        card(add, "4242424242424241", "12/40", "123");
        assertEquals("Wrong card informations", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.close).performClick();
        // Closing the add-card dialog also leaves the cards screen, so cardsScreen() returns null
        // again.
        Harness.waitFor("back on the plan", () -> cardsScreen(main) == null);
        assertEquals("Add a payment method", text(plan, R.id.sourceText));

        // Paid billing (set by this test alone): cards are added, listed and removed.
        Stripe.paid = true;
        plan.findViewById(R.id.paymentMethod).performClick();
        card(addCardDialog(), "4242424242424242", "12/40", "123");
        // Each card row yields one text, the brand and the masked number. cards() flattens all
        // rows into a single list.
        Harness.waitFor("the first card", () -> cards(main).equals(Arrays.asList("Visa   **** **** **** 4242")));
        main.onBackPressed();
        Harness.waitFor("back on the plan", () -> cardsScreen(main) == null);
        assertEquals("Add a payment method", text(plan, R.id.sourceText));
        // The payment method result (3003) reaches the plan: a new payment session selects the customer's default card.
        shadowOf(main).callOnActivityResult(BuyPlanFragment.REQUEST_PAYMENT_METHOD, Activity.RESULT_OK, null);
        // Only after the payment method result does the plan show the customer's default card and
        // enable pay.
        Harness.waitFor("the default card on the plan", () -> text(plan, R.id.sourceText).equals("Visa   **** **** **** 4242"));
        assertTrue(plan.findViewById(R.id.payButton).isEnabled());
        plan.findViewById(R.id.paymentMethod).performClick();
        Harness.waitFor("the cards", () -> cards(main).size() == 1);
        // count is read before each add, so the wait needs exactly one more card. A local variable
        // is used because the lambda needs an effectively final value.
        for (String number : new String[]{"5555555555554444", "6011111111111117"}) {
            int count = cards(main).size();
            cardsScreen(main).getView().findViewById(R.id.add).performClick();
            card(addCardDialog(), number, "12/40", "123");
            Harness.waitFor("one more card", () -> cards(main).size() == count + 1);
        }
        assertEquals(Arrays.asList("Visa   **** **** **** 4242", "MasterCard   **** **** **** 4444", "Discover   **** **** **** 1117"), cards(main));
        // The current latest dialog is kept so the test can prove that tapping the selected card's
        // icon opens no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        cardRow(main, 0).findViewById(R.id.icon).performClick();
        assertSame("the selected card is not removable", last, ShadowDialog.getLatestDialog());
        // The third card is not the selected one, so its icon asks for confirmation before
        // removing it.
        cardRow(main, 2).findViewById(R.id.icon).performClick();
        assertTrue(dialogTexts().contains("Remove the card Discover   **** **** **** 1117?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Harness.waitFor("the card removed", () -> cards(main).size() == 2);

        // Back on the plan with the chosen card, pay: the server charges and credits the plan's coins.
        cardRow(main, 1).performClick();
        // Tapping a card row closes the cards screen and puts that card on the plan.
        Harness.waitFor("the chosen card on the plan", () -> cardsScreen(main) == null
                && text(plan, R.id.sourceText).equals("MasterCard   **** **** **** 4444"));
        assertTrue(plan.findViewById(R.id.payButton).isEnabled());
        plan.findViewById(R.id.payButton).performClick();
        Harness.waitFor("the payment", () -> "Payment done.".equals(ShadowToast.getTextOfLatestToast()) && sub(plans) == null);
        // Worked number: the starting 50 coins plus the plan's 60 give 110. The add-to-queue count
        // goes from 1 to 2 with the plan's addon.
        Harness.waitFor("the credits message", () -> User.getLogged().getAvailableCoins() == 110);
        Harness.waitFor("the new balance on the coins screen", () -> text(plans.getView(), R.id.availableVotes).equals("110"));
        assertEquals(2, User.getLogged().getAvailableAddToQueue());
        // The first charge in the server's list is expected to be the one just paid: plan 2 (the
        // row at index 1), 60 votes, succeeded.
        JSONObject charge = ask(JalsatraAPI::charges).optJSONArray("data").optJSONObject(0);
        // The list mixes Long, Integer and String. So 2L and 60 must match the boxed types that
        // optLong and optInt give, or equals fails.
        assertEquals(Arrays.asList(2L, 60, "succeeded"), Arrays.asList(charge.optLong("plan_id"), charge.optInt("votes"), charge.optString("status")));

        // Left while a second charge runs: its answer still tells of the payment, and the coins follow.
        row(plans.getView(), 1).performClick();
        Harness.waitFor("the plan again", () -> sub(plans) instanceof BuyPlanFragment && sub(plans).getView() != null);
        // The toast count is taken before paying, so the wait below needs a new "Payment done."
        // and not the first payment's toast.
        int toasts = ShadowToast.shownToastCount();
        sub(plans).getView().findViewById(R.id.payButton).performClick();
        // Back is pressed right after pay, before the charge's answer arrives. The plan screen is
        // gone at once, yet the answer must still give the toast.
        main.onBackPressed();
        assertNull(sub(plans));
        Harness.waitFor("the second payment", () -> ShadowToast.shownToastCount() > toasts && "Payment done.".equals(ShadowToast.getTextOfLatestToast()));
        // Worked number: 110 + 60 = 170 once the second charge is credited.
        Harness.waitFor("the credits message", () -> User.getLogged().getAvailableCoins() == 170);

        plans.getView().findViewById(R.id.history).performClick();
        Harness.waitFor("the charge in the history", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TransactionsHistoryFragment
                && Harness.texts(main.getSupportFragmentManager().findFragmentById(R.id.content).getView()).containsAll(Arrays.asList("60", "succeeded")));
        // A refresh of the history that the server refuses ends its spinner and tells so.
        View history = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        Harness.failedRefresh(history.findViewById(R.id.refresher), history);
    }

    @Test
    public void buyingVotesWithTokens() {
        MainActivity main = Harness.openMain("Token User");
        PlansFragment plans = coins(main);
        row(plans.getView(), 3).performClick();
        // The tokens row opens its screen and, with no wallet stored, a dialog asking for one.
        Harness.waitFor("the wallet dialog", () -> sub(plans) instanceof BuyVotesWithTokensFragment && dialogShowing());
        assertTrue(dialogTexts().contains("Enter the address of the wallet you send tokens from."));
        // Closing the wallet dialog without saving also removes the tokens screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        Harness.waitFor("back on the plans", () -> sub(plans) == null);

        row(plans.getView(), 3).performClick();
        Harness.waitFor("the wallet dialog", () -> sub(plans) instanceof BuyVotesWithTokensFragment && dialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("0xmine0001");
        dialog.findViewById(R.id.save).performClick();
        // The saved wallet must reach both the locally stored user and the server's user, as read
        // from the plans answer.
        Harness.waitFor("the wallet stored", () -> "0xmine0001".equals(User.getLogged().getWallet()));
        assertEquals("0xmine0001", ask(JalsatraAPI::plans).optJSONObject("user").optString("wallet"));
        View view = sub(plans).getView();
        assertEquals("0xmine0001", text(view, R.id.myWalletAddress));

        ((EditText) view.findViewById(R.id.mzValue)).setText("5");
        // Worked numbers: 5 MZI tokens give 50 votes, 10 per token. After the switch, the same 5
        // under MZG give 20, 4 per token.
        assertEquals(Arrays.asList("MZI", "50", WALLET, "Send 5 tokens to the address above.", "You will get 50 votes."),
                Arrays.asList(text(view, R.id.mziName), text(view, R.id.mzVotesValue), text(view, R.id.mzWalletAddress),
                        text(view, R.id.step3Text), text(view, R.id.step4Text)));
        // The MZG tab reuses the same views, so mziName now reads MZG, and the address stays
        // WALLET.
        view.findViewById(R.id.mzgTab).performClick();
        assertEquals(Arrays.asList("MZG", "20", WALLET, "You will get 20 votes."), Arrays.asList(text(view, R.id.mziName),
                text(view, R.id.mzVotesValue), text(view, R.id.mzWalletAddress), text(view, R.id.step4Text)));
        // Copying puts WALLET on the system clipboard and names the current token in the toast.
        view.findViewById(R.id.copyWallet).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(WALLET, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("MZG wallet copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletNeedsAnAddressAndInviteNeedsALink() throws Exception {
        MainActivity main = Harness.openMain("Rule User");
        PlansFragment plans = coins(main);
        row(plans.getView(), 3).performClick();
        Harness.waitFor("the wallet dialog", () -> sub(plans) instanceof BuyVotesWithTokensFragment && dialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving an empty input keeps the dialog open and shows an error in it.
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter a valid wallet address.", text(dialog.getWindow().getDecorView(), R.id.error));

        // The stored user's JSON is read under "loggedUser", stripped of invitation_link and saved
        // back. The next User.getLogged() then has no link.
        JSONObject stored = new JSONObject((String) FD.storage().read("loggedUser"));
        stored.remove("invitation_link");
        User.save(new User(stored));
        dialog.findViewById(R.id.close).performClick();
        Harness.waitFor("back on the plans", () -> sub(plans) == null);
        plans.getView().findViewById(R.id.earnButton).performClick();
        Harness.waitFor("the earn list", () -> rows(plans.getView()).size() == 3 && rows(plans.getView()).get(0).get(0).equals("Check in"));
        // With no link, the invite row only shows a toast and starts no activity.
        row(plans.getView(), 2).performClick();
        assertEquals("Your invitation link is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Taps the coins tab and waits for the plans from the server. */
    private static PlansFragment coins(MainActivity main) {
        // The wait needs the plans tab's view with all four rows loaded from the server before any
        // row is clicked.
        main.findViewById(R.id.nav_graph_coins).performClick();
        Harness.waitFor("the plans", () -> tab(main) instanceof PlansFragment && tab(main).getView() != null
                && rows(tab(main).getView()).size() == 4);
        return (PlansFragment) tab(main);
    }

    /**
     * The activity's primary navigation fragment is the host; its own primary child is the shown
     * tab. While there is no host, the result is null.
     */
    private static Fragment tab(MainActivity main) {
        Fragment host = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * subContent is found through the plans fragment's parent manager: sub screens are siblings of
     * the tab, not its children.
     */
    private static Fragment sub(PlansFragment plans) {
        return plans.getParentFragmentManager().findFragmentById(R.id.subContent);
    }

    /**
     * Gives null both when content holds another fragment and before the cards fragment's view
     * exists, so waits can poll for the screen coming or going.
     */
    private static ManageCardsFragment cardsScreen(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment instanceof ManageCardsFragment && fragment.getView() != null ? (ManageCardsFragment) fragment : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The index counts the recycler's attached child views, that is, the rows laid out on screen.
     */
    private static View row(View screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * Each attached row becomes the list of texts Harness.texts finds in it.
     */
    private static List<List<String>> rows(View screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) rows.add(Harness.texts(recycler.getChildAt(i)));
        return rows;
    }

    private static View cardRow(MainActivity main, int index) {
        return row(cardsScreen(main).getView(), index);
    }

    /**
     * Gives an empty list while the cards screen is not showing, so waits can poll it before the
     * screen opens.
     */
    private static List<String> cards(MainActivity main) {
        List<String> cards = new ArrayList<>();
        if (cardsScreen(main) == null) return cards;
        for (List<String> row : rows(cardsScreen(main).getView())) cards.addAll(row);
        return cards;
    }

    private static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Collects the title's texts first, then the alert content's, so list order follows the dialog
     * from top to bottom.
     */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        List<String> texts = Harness.texts(dialog.findViewById(R.id.title));
        texts.addAll(Harness.texts(dialog.findViewById(R.id.alertContent)));
        return texts;
    }

    private static Dialog addCardDialog() {
        // The wait requires a showing dialog that holds the card input, so a different dialog that
        // is still the latest does not match.
        Harness.waitFor("the add-card dialog", () -> dialogShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.card_input_widget) != null);
        assertEquals("Add a card", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
        return ShadowDialog.getLatestDialog();
    }

    /** Types a card (number, MM/YY, CVC) into the dialog's card input and saves. */
    private static void card(Dialog dialog, String number, String expiry, String cvc) {
        // The widget's first three children are taken as the number, expiry and CVC fields, in
        // that order.
        ViewGroup input = dialog.findViewById(R.id.card_input_widget);
        ((EditText) input.getChildAt(0)).setText(number);
        ((EditText) input.getChildAt(1)).setText(expiry);
        ((EditText) input.getChildAt(2)).setText(cvc);
        dialog.findViewById(R.id.save).performClick();
    }

    /**
     * The one-element array lets the anonymous handler hand its answer back. A refused call throws
     * AssertionError from the handler instead of setting an answer.
     */
    private static JSONObject ask(Consumer<ResponseHandler> call) {
        JSONObject[] answer = new JSONObject[1];
        call.accept(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            @Override public void onFailure(JSONObject json) { throw new AssertionError("server refused: " + json); }
        });
        Harness.waitFor("the server", () -> answer[0] != null);
        return answer[0];
    }
}
