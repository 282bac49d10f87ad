/*
 * Asks the server to send a password-recovery email for the address typed in. Recover validates
 * the address, then PostData sends it and reports the outcome in a dialog.
 */
package tdc.testesdecodigo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

public class ActivityRecoverPassword extends ActivityHome {

    EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_recoverpassword, null, false);
        emailText = findViewById(R.id.email);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void Recover(View view) {
        // The address is trimmed both when it is checked and when it is sent. An invalid address
        // never opens the loading dialog.
        if (isValidEmail(emailText.getText().toString().trim())) {

            LoadingWindow();
            new PostData(emailText.getText().toString().trim()).execute();
        } else {
            ShowMessage(getString(R.string.entervalidemail), R.drawable.ic_error);
        }
    }

    private class PostData extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String email;

        PostData(String email) {
            this.email = email;
        }
        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> data = new HashMap<>();
            data.put("email", email);
            // The stored "pass" preference is sent along with the email. An empty string is sent
            // when none is stored.
            data.put("pass", prefsPerfil.getString("pass", ""));
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_recoverpassword.php", data);
        }

        @Override
        protected void onPostExecute(String response) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // Both "ok" and "error2" count as sent: the dialog's button closes the screen. Any
            // other reply keeps the user on the form.
            if (response.equals("ok") || response.equals("error2")) {
                ShowMessage(getString(R.string.verifyemail), R.drawable.ic_verified, new DialogButtons(v -> ActivityRecoverPassword.this.finish()));
            } else {
                ShowMessage(getString(R.string.cannotsendemail), R.drawable.ic_error);
            }
        }
    }
}
