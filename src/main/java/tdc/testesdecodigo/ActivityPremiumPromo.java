/*
 * Lets a user redeem a promo code typed into five separate boxes. Each box moves focus forward
 * once it holds text and back once it is emptied; the last box hides the keyboard instead. The buy
 * button requires a saved profile name and all five boxes filled. It then shows a loading dialog
 * and has PostData send the joined code together with the stored uid and pass. A reply of "ok"
 * grants premium in memory, in the drawer and in prefsPerfil. "error2" and any other reply each
 * show their own error message.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

public class ActivityPremiumPromo extends ActivityHome {

    Button buttonclick, close;
    EditText code1, code2, code3, code4, code5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_premiumpromocode, "", true);

        buttonclick = findViewById(R.id.buyPremium);
        close = findViewById(R.id.close);
        code1 = findViewById(R.id.code1);
        code2 = findViewById(R.id.code2);
        code3 = findViewById(R.id.code3);
        code4 = findViewById(R.id.code4);
        code5 = findViewById(R.id.code5);

        buttonclick.setOnClickListener(view -> {
            // A missing "nome" preference stops the redemption. The dialog instead offers to open
            // ActivityProfile with register set to true.
            if (prefsPerfil.getString("nome", null) == null) {
                ShowMessage(getString(R.string.info), getString(R.string.tousepromocodecreateprofile), R.drawable.ic_warning, new DialogButtons(getString(R.string.createprofile), view1 -> {
                    Intent i = new Intent(ActivityPremiumPromo.this, ActivityProfile.class);
                    i.putExtra("register", true);
                    startActivity(i);
                }), new DialogButtons(getString(R.string.cancel)));
                return;
            }
            // Any empty box silently ignores the press, so a request is only sent when all five
            // parts are present.
            if (code1.getText().toString().equals("") || code2.getText().toString().equals("") || code3.getText().toString().equals("") || code4.getText().toString().equals("") || code5.getText().toString().equals("")) {
                return;
            }
            // The loading dialog opened here is cancelled at the start of PostData.onPostExecute,
            // whatever the reply.
            LoadingWindow();

            // The parts are joined with no separator, so boxes holding "AB", "CD", "EF", "GH" and
            // "IJ" send "ABCDEFGHIJ".
            new PostData(code1.getText().toString()+
                    code2.getText().toString()+
                    code3.getText().toString()+
                    code4.getText().toString()+
                    code5.getText().toString()).execute();
        });
        close.setOnClickListener(view -> CloseActivity());
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text in the first box moves focus to the second. Emptying it keeps focus here
                // because there is no earlier box.
                if (!code1.getText().toString().equals("")) {
                    code2.requestFocus();
                }
            }
        });
        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!code2.getText().toString().equals("")) {
                    code3.requestFocus();
                } else {
                    code1.requestFocus();
                }
            }
        });
        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!code3.getText().toString().equals("")) {
                    code4.requestFocus();
                } else {
                    code2.requestFocus();
                }
            }
        });
        code4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!code4.getText().toString().equals("")) {
                    code5.requestFocus();
                } else {
                    code3.requestFocus();
                }
            }
        });
        code5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!code5.getText().toString().equals("")) {
                    // The last box has no next field, so filling it drops focus and hides the
                    // keyboard, leaving the buy button reachable.
                    code5.clearFocus();
                    HideKeyboard(code5);
                } else {
                    code4.requestFocus();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }

    private class PostData extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        /**
         * The code is read from the views on the UI thread when the task is built, so
         * doInBackground touches no views.
         */
        String code;
        PostData(String code) {
            this.code = code;
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> data = new HashMap<>();
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("code", code);

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_premiumcodeuse.php", data);
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            progressDialog.cancel();
            // Only the exact string "ok" counts as success, and its dialog button finishes the
            // activity. "error2" gets its own message; every other reply gets the generic error.
            if (strFromDoInBg.equals("ok")) {
                ShowMessage(getString(R.string.purchasesuccessfull), R.drawable.ic_verified, new DialogButtons(view1 -> finish()));
                isPremium = true;
                drawerPremium.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putBoolean("premium", true);
                editor.apply();
            } else if(strFromDoInBg.equals("error2")) {
                ShowMessage(getString(R.string.premiumerror2), R.drawable.ic_error);
            } else {
                ShowMessage(getString(R.string.premiumerror), R.drawable.ic_error);
            }
        }
    }
}
