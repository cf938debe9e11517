/*
 * Shows the sponsor credit popup: a user without a sponsor tier gets a single alert, while a
 * sponsor gets a name dialog whose confirm button checks the text, dismisses the dialog and hands
 * the name and tier to CreditService.post. On every path the caller's resolve is called with null
 * once the user closes the last dialog, whether they posted, cancelled, or acknowledged an alert.
 * A failed post is shown as an alert, so resolve then waits for that alert's button.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * The popup through which a sponsor posts a name to the credits. Runs on the main looper.
 */
public class CreditPostPopupController {
    private final Activity activity;
    private final LocalizeModel localize;
    private final CreditService creditService;
    private final ShopService shopService;

    public CreditPostPopupController(Activity activity, LocalizeModel localize, UserModel userModel, CreditService creditService, ShopService shopService) {
        this.activity = activity;
        this.localize = localize;
        this.creditService = creditService;
        this.shopService = shopService;
    }

    /**
     * resolve is called once the user is done: after a post, a cancel, or an alert.
     */
    public void show(final ResolveCallback resolve) {
        // The tier is read once and captured, so the post carries the tier the user owned when the
        // popup opened.
        final String tier = shopService.getSponsorTier();
        if (tier == null) {
            alert(localize.getText("credit_post_sponsors_only"), resolve);
            return;
        }

        final EditText nameField = new EditText(activity);
        nameField.setSingleLine(true);
        // setCancelable(false) keeps the back key and outside taps from dismissing the dialog, so
        // it closes only through its buttons.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(localize.getText("credit_post_title"))
                .setMessage(localize.getText("credit_post_message"))
                .setView(nameField)
                .setPositiveButton(localize.getText("ok"), null)
                .setNegativeButton(localize.getText("cancel"), resolving(resolve))
                .setCancelable(false)
                .show();
        // Set after show, so that an empty name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes a name of only spaces count as empty, which shows the error and
                // leaves the dialog open.
                String name = nameField.getText().toString().trim();
                if (name.isEmpty()) {
                    nameField.setError(localize.getText("credit_post_empty_name"));
                    return;
                }
                dialog.dismiss();
                // On success the promise resolves straight into resolve; on failure the message is
                // appended to the localized text and resolve waits for the alert's button.
                creditService.post(name, tier, new Promise(resolve, new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Exception e) {
                        alert(localize.getText("credit_post_failed") + " " + message, resolve);
                    }
                }));
            }
        });
    }

    private void alert(String message, final ResolveCallback resolve) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(localize.getText("ok"), resolving(resolve))
                .setCancelable(false)
                .show();
    }

    /**
     * The same listener serves every button that ends the flow; it ignores which button was
     * pressed and resolves with null.
     */
    private static DialogInterface.OnClickListener resolving(final ResolveCallback resolve) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resolve.invoke(null);
            }
        };
    }
}
