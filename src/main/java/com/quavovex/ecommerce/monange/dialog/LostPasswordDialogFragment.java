/*
 * Shows a dialog that takes an email address and asks the shop's password controller to send a new
 * password to it. onCreateDialog builds the dialog and, once it is shown, styles the buttons and
 * routes the positive button to loadReinit. loadReinit validates the address, checks connectivity
 * and starts a PrestashopSendNewPasswordRequest. It then copies the address into the host
 * activity's email field and closes the dialog without waiting for a reply.
 */
package com.quavovex.ecommerce.monange.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class LostPasswordDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.dialog_lostpassword, null))
                .setPositiveButton(R.string.reinit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the click listener set in onShow, so the dialog stays open on errors.
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LostPasswordDialogFragment.this.getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Styling happens here because AlertDialog.getButton only returns the buttons once
                // the dialog has been created and shown.
                int textcolor = ContextCompat.getColor(getActivity(),R.color.angeWhiteColor);
                int backgroundcolor = ContextCompat.getColor(getActivity(),R.color.angeBlackColor);
                int pressedcolor = ContextCompat.getColor(getActivity(),R.color.angeHaloColor);

                Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                if (nbutton != null) {
                    nbutton.setTextColor(textcolor);

                    nbutton.setBackgroundColor(backgroundcolor);

                    // Weight 1 gives the two buttons equal shares of the row; the cast expects
                    // LinearLayout params from the parent.
                    LinearLayout.LayoutParams buttonLL = (LinearLayout.LayoutParams) nbutton.getLayoutParams();
                    buttonLL.weight = 1;
                    nbutton.setLayoutParams(buttonLL);
                }

                if (pbutton != null) {
                    pbutton.setTextColor(textcolor);
                    pbutton.setBackgroundColor(backgroundcolor);
                    LinearLayout.LayoutParams buttonLL = (LinearLayout.LayoutParams) pbutton.getLayoutParams();
                    buttonLL.weight = 1;
                    pbutton.setLayoutParams(buttonLL);

                    // Replacing the button's listener keeps the dialog open when loadReinit
                    // rejects the input; loadReinit dismisses the dialog itself on success.
                    pbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadReinit(dialog);
                        }
                    });

                }

                // buttonPanel is the platform's own id, looked up by name; if it is absent, the
                // panel keeps its default background.
                View buttonPanel = dialog.findViewById(getResources()
                        .getIdentifier("buttonPanel", "id", "android"));
                if (buttonPanel != null) {
                    buttonPanel.setBackgroundColor(backgroundcolor);
                }

                nbutton.invalidate();
                pbutton.invalidate();
            }
        });

        return dialog;
    }

    /**
     * There are three outcomes. An invalid address puts an error on the email field. A valid
     * address with no connected network shows a toast. Otherwise the request starts and the dialog
     * closes at once. In the first two cases the dialog stays open.
     */
    public void loadReinit(DialogInterface dialog) {
        // getDialog returns the same dialog that was passed in, and the view exists only once that
        // dialog is shown.
        TextView email = (TextView) this.getDialog().findViewById(R.id.lostPasswordEmail);

        String sEmail = email.getText().toString();

        if(UtilAnge.isEmailValid(sEmail)){
            ConnectivityManager connMgr = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                PrestashopSendNewPasswordRequest mSendNewPasswordTask = new PrestashopSendNewPasswordRequest(getActivity().getString(R.string.prestashop_url),getActivity().getString(R.string.prestashop_apikey), sEmail);
                mSendNewPasswordTask.execute("");

                // The host activity must contain a TextView with id email; it receives the address
                // the user typed.
                TextView emailLogin = (TextView) getActivity().findViewById(R.id.email);
                emailLogin.setText(sEmail);

                // The dialog closes as soon as the request starts, and onPostExecute ignores the
                // reply.
                dialog.dismiss();
            }
            else {
                // Make toast
                Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
        else{
            email.setError(getString(R.string.error_invalid_email));
        }
    }

    private class PrestashopSendNewPasswordRequest extends PrestashopCreateOrUpdate {

        private String email;

        /**
         * The address is fixed at construction, and requestType is set to POST after the
         * superclass constructor has run.
         */
        public PrestashopSendNewPasswordRequest(String rootUrl, String apikey, String email) {
            super(rootUrl, true, apikey, null);
            this.requestType = "POST";
            this.email = email;
        }

        @Override
        public void readBlankSchema() {
        }

        @Override
        protected URI getURL() {
            return getFilteredURL(this.rootUrl+"/index.php?controller=password");
        }

        @Override
        protected void setDefaultHeader() {
            super.setDefaultHeader();
            // The form content type matches the url-encoded body from getPopulatedSchema.
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        public String getPopulatedSchema() {
            return "ajax=true&" +
                    "email=" + encodeFormValue(email);
        }

        /**
         * UTF-8 is required on every Java platform, so the checked exception is rethrown unchecked
         * and does not occur in practice.
         */
        private String encodeFormValue(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
