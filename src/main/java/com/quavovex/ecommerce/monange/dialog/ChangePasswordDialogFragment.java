/*
 * Shows a dialog where the logged-in customer enters the old password and the new one twice,
 * checks the fields locally, then posts them as a form to the shop's PasswordChange controller.
 * onCreateDialog loads the customer id and token from shared preferences and, once the dialog is
 * shown, binds the three fields and routes Save to attemptChangePassword. That method clears old
 * errors, runs validateForm, checks connectivity and starts a PrestashopChangePasswordRequest,
 * which copies the field texts when it is built. onPostExecute matches the reply and either marks
 * a field in error or stores the new password and closes the dialog.
 */
package com.quavovex.ecommerce.monange.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.quavovex.ecommerce.monange.fonts.OmnesBoldEditText;
import com.quavovex.ecommerce.monange.service.prestashop.PrestashopCreateOrUpdate;
import com.quavovex.ecommerce.util.UtilAnge;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class ChangePasswordDialogFragment extends DialogFragment {

    /**
     * Kept so that onPostExecute can store the new password in the same preference file after a
     * success.
     */
    private SharedPreferences sharedPref;

    /**
     * Sent as id_customer; it is 0 when no user id is stored.
     */
    private long idCustomer;
    /**
     * Sent as the token form value; it is an empty string when no key is stored.
     */
    private String token;

    private PrestashopChangePasswordRequest mChangePasswordTask = null;

    private OmnesBoldEditText changeOldPassword;
    private OmnesBoldEditText changeNewPassword;
    private OmnesBoldEditText changeNewPasswordConfirm;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The preference file, user id and key are read once per dialog creation, before any
        // request can be built from them.
        sharedPref = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        idCustomer = sharedPref.getLong(getString(R.string.app_user_id), 0);
        token = sharedPref.getString(getString(R.string.app_user_key),"");

        builder.setView(inflater.inflate(R.layout.dialog_changepassword, null))
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled by the click listener set in onShow, so the dialog stays open on errors.
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChangePasswordDialogFragment.this.getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {


                // The fields exist only after the dialog is shown, so they are bound here rather
                // than in onCreateDialog; validateForm and the request both depend on them being
                // set.
                changeOldPassword = (OmnesBoldEditText) ((AlertDialog)dialogInterface).findViewById(R.id.changeOldPassword);
                changeNewPassword = (OmnesBoldEditText) ((AlertDialog)dialogInterface).findViewById(R.id.changeNewPassword);
                changeNewPasswordConfirm = (OmnesBoldEditText) ((AlertDialog)dialogInterface).findViewById(R.id.changeNewPasswordConfirm);

                int textcolor = ContextCompat.getColor(getActivity(),R.color.angeWhiteColor);
                int backgroundcolor = ContextCompat.getColor(getActivity(),R.color.angeBlackColor);
                int pressedcolor = ContextCompat.getColor(getActivity(),R.color.angeHaloColor);

                Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                if (nbutton != null) {
                    nbutton.setTextColor(textcolor);

                    nbutton.setBackgroundColor(backgroundcolor);

                    // Weight 1 on both buttons makes them share the button row equally; the cast
                    // expects the parent to supply LinearLayout params.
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

                    // The dialog is passed on so that the request can dismiss it, but only after a
                    // successful reply.
                    pbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attemptChangePassword(dialog);
                        }
                    });

                }

                // buttonPanel is the platform's own id, looked up by name; if it is not found, the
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
     * Sets the error text on field only when error is true, and returns the current focus target,
     * or field when no target was set yet, so the first failing field gets focus. Example: with
     * view null and error true it returns field; with error false it returns view unchanged.
     */
    public View setFieldError(boolean error, TextView field, int string, View view) {
        if (error) {
            field.setError(getString(string));
            view = view != null ? view : field;
        }
        return view;
    }

    /**
     * Clears messages left by a previous attempt or a server reply before the form is validated
     * again.
     */
    private void resetErrors() {

        this.changeOldPassword.setError(null);
        this.changeNewPassword.setError(null);
        this.changeNewPasswordConfirm.setError(null);
    }

    /**
     * Checks run in order: old password, new password, then confirmation. The method returns false
     * at the first failure, so at most one field shows an error per attempt and focus moves to
     * that field.
     */
    public boolean validateForm() {
        View focusView = null;

        //Check for a valid password, if the user entered one.
        focusView = setFieldError(!UtilAnge.isPasswordValid(this.changeOldPassword.getText().toString()),this.changeOldPassword,R.string.error_invalid_old_password,focusView);
        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }

        focusView = setFieldError(!UtilAnge.isPasswordValid(this.changeNewPassword.getText().toString()),this.changeNewPassword,R.string.error_invalid_password,focusView);
        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }

        // The confirmation must equal the new password exactly, including case and spaces; no
        // other check applies to it.
        focusView = setFieldError(!this.changeNewPassword.getText().toString().equals(this.changeNewPasswordConfirm.getText().toString()),this.changeNewPasswordConfirm,R.string.error_incorrect_confirm_password,focusView);

        if (focusView != null) {
            focusView.requestFocus();
        }

        return focusView == null;
    }

    public void attemptChangePassword(DialogInterface dialog) {
        // Reset errors.
        resetErrors();

        // Check the form
        if (validateForm()) {

            //First Check network before try to connect to the internet
            ConnectivityManager connMgr = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // The request starts only when the active network is connected; otherwise a toast
            // appears and the dialog stays open for another try.
            if (networkInfo != null && networkInfo.isConnected()) {

                // A new task is built for each attempt, and the latest one is kept in
                // mChangePasswordTask.
                mChangePasswordTask = new PrestashopChangePasswordRequest(getActivity().getString(R.string.prestashop_url),getActivity().getString(R.string.prestashop_apikey), dialog);
                mChangePasswordTask.execute("");
            } else {
                // Make toast
                Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }


        }
    }

    private class PrestashopChangePasswordRequest extends PrestashopCreateOrUpdate {

        private String oldPassword;
        private String newPassword;
        private String newPasswordConfirm;

        private DialogInterface dialog;

        /**
         * The three texts are copied at construction, so edits made after the tap do not change
         * what is sent.
         */
        public PrestashopChangePasswordRequest(String rootUrl, String apikey, DialogInterface popup) {
            super(rootUrl, true, apikey, null);
            this.requestType = "POST";
            this.oldPassword = changeOldPassword.getText().toString();
            this.newPassword = changeNewPassword.getText().toString();
            this.newPasswordConfirm = changeNewPasswordConfirm.getText().toString();
            this.dialog = popup;
        }

        @Override
        protected URI getURL() {
            return getFilteredURL(this.rootUrl+"/index.php?controller=PasswordChange");
        }

        @Override
        protected void setDefaultHeader() {
            super.setDefaultHeader();
            // The form content type matches the body from getPopulatedSchema, which is url-encoded
            // key=value pairs joined by &.
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }

        @Override
        protected void onPostExecute(final String result) {

            // Markers are tested in this order and the first match wins, so a reply containing
            // both passwords_dont_match and transaction_ok is handled as a mismatch. A reply with
            // none of the markers puts an unknown error on the new password field.
            if(result.contains("passwords_dont_match")){
                changeNewPasswordConfirm.setError(getString(R.string.error_incorrect_confirm_password));
                changeNewPasswordConfirm.requestFocus();
            }
            else if(result.contains("incorrect_old_password")){
                changeOldPassword.setError(getString(R.string.error_invalid_old_password));
                changeOldPassword.requestFocus();
            }
            else if(result.contains("transaction_ok")){
                // Change password OK
                // Set Password password preference
                sharedPref.edit().putString(getString(R.string.app_user_password), newPassword).apply();
                // The stored password is updated before the dialog is dismissed; apply writes it
                // asynchronously.
                dialog.dismiss();

            }
            else{
                changeNewPassword.setError(getString(R.string.error_unknown));
                changeNewPassword.requestFocus();
            }
        }

        @Override
        public void readBlankSchema() {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        @Override
        public String getPopulatedSchema() {
            // Every user-entered value goes through encodeFormValue, while idCustomer is a number
            // and needs no encoding. Example: an old password "a&b c" is sent as
            // old_passwd=a%26b+c, so & and spaces cannot break the field list.
            return "ajax=true&" +
                    "token=" + encodeFormValue(token) + "&" +
                    "id_customer=" + idCustomer + "&" +
                    "old_passwd=" + encodeFormValue(oldPassword) + "&" +
                    "new_passwd=" + encodeFormValue(newPassword) + "&" +
                    "confirm_passwd=" + encodeFormValue(newPasswordConfirm);
        }

        /**
         * UTF-8 is a charset every Java platform must support, so the checked exception is
         * rethrown unchecked and does not occur in practice.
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
