/*
 * Sets a new password from a link whose data URI carries a token in "t" and an email in "e".
 * Recover checks the two password fields locally, and PasswordTask sends token, email and both
 * passwords, then maps the reply to a message.
 */
package tdc.testesdecodigo;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

public class ActivityResetPassword extends ActivityHome {

    EditText emailText, passwordText, repasswordText;
    String email = "", token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_changepassword, null, false);
        emailText = findViewById(R.id.email);
        passwordText = findViewById(R.id.password);
        repasswordText = findViewById(R.id.repassword);
        // Both query values are stored in fields and sent unchanged with the request. The email is
        // also shown in the form.
        Uri data = getIntent().getData();
        token = data.getQueryParameter("t");
        email = data.getQueryParameter("e");
        emailText.setText(email);
    }

    public void Recover(View view) {
        // Empty fields are rejected first, then a mismatch. Equality is tested on the raw text
        // while trimmed copies are sent, so "abc " and "abc" are refused here even though they
        // would be sent the same.
        if (!passwordText.getText().toString().equals("") && !repasswordText.getText().toString().equals("")) {
            if (!passwordText.getText().toString().equals(repasswordText.getText().toString())) {
                ShowMessage(getString(R.string.passwordsdontmatch), R.drawable.ic_error);
            } else {
                LoadingWindow();
                new PasswordTask(passwordText.getText().toString().trim(), repasswordText.getText().toString().trim()).execute();
            }
        } else {
            ShowMessage(getString(R.string.enternewpassword), R.drawable.ic_error);
        }
    }

    private class PasswordTask extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String password, repassword;

        PasswordTask(String password, String repassword) {
            this.password = password;
            this.repassword = repassword;
        }
        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> data = new HashMap<>();
            data.put("token", token);
            data.put("email", email);
            data.put("password", password);
            data.put("repassword", repassword);
            return rh.sendPostRequest(getApplicationContext(), URL + "resetpassword/tdc_resetpasswordapp.php", data);
        }

        @Override
        protected void onPostExecute(String response) {
            progressDialog.cancel();

            // Only "ok" closes the screen, through the dialog button. "error1" reuses the local
            // mismatch message, and any other reply gets the generic failure.
            if (response.equals("ok")) {
                ShowMessage(getString(R.string.passwordchangedsuccessfully), R.drawable.ic_verified, new DialogButtons(v -> ActivityResetPassword.this.finish()));
            } else if (response.equals("error1")) {
                ShowMessage(getString(R.string.passwordsdontmatch), R.drawable.ic_error);
            } else {
                ShowMessage(getString(R.string.cannotchangepassword), R.drawable.ic_error);
            }
        }
    }
}
