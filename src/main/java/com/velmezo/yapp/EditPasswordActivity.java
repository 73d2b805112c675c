/*
 * Lets the user change their password by entering the current one and the new one twice. Choosing
 * the toolbar done action copies and trims the three fields and checks them with validateUpdate.
 * Only a result of 1 opens a yes/no dialog, and "yes" passes the current and new passwords to
 * Profile.updatePassword. Firebase Analytics records the screen on each resume.
 */
package com.velmezo.yapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velmezo.yapp.controllers.Profile;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.provider.ApiConnection;

public class EditPasswordActivity extends BaseActivity {

    /**
     * These hold the trimmed field values copied when done is pressed, and the confirm dialog's
     * listener reads them later.
     */
    private String currentPasswordTxt = "";
    private String newPasswordTxt = "";
    private String newPasswordTxt2 = "";

    private EditText editPasswordTxt;
    private EditText editPassword2Txt;
    private EditText editPassword3Txt;


    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);

        editPasswordTxt = findViewById(R.id.editPasswordTxt);
        editPassword2Txt = findViewById(R.id.editPassword2Txt);
        editPassword3Txt = findViewById(R.id.editPassword3Txt);

        // Each field masks its text with the password transformation while keeping the default
        // typeface.
        editPasswordTxt.setTypeface(Typeface.DEFAULT);
        editPasswordTxt.setTransformationMethod(new PasswordTransformationMethod());

        editPassword2Txt.setTypeface(Typeface.DEFAULT);
        editPassword2Txt.setTransformationMethod(new PasswordTransformationMethod());

        editPassword3Txt.setTypeface(Typeface.DEFAULT);
        editPassword3Txt.setTransformationMethod(new PasswordTransformationMethod());

        editPasswordTxt.setText("");
        editPassword2Txt.setText("");
        editPassword3Txt.setText("");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported to Analytics as "Edit Password" every time it comes to the front.
        mFirebaseAnalytics.setCurrentScreen(this, "Edit Password", null);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            case R.id.action_done:
                // Trimming means a field holding only spaces counts as empty in validateUpdate.
                currentPasswordTxt = editPasswordTxt.getText().toString().trim();
                newPasswordTxt = editPassword2Txt.getText().toString().trim();
                newPasswordTxt2 = editPassword3Txt.getText().toString().trim();
                if (validateUpdate() == 1){
                        ApiConnection.hideSoftKeyboard(this);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button sends the update; "no" just closes the
                                // dialog and keeps the typed values.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Profile.getInstance().updatePassword(EditPasswordActivity.this, currentPasswordTxt, newPasswordTxt);
                                        break;
                                }

                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.makeChangesTitle).setPositiveButton(R.string.yes, dialogClickListener)
                                .setNegativeButton(R.string.no, dialogClickListener).show();

                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in order and returns the first failure, with a toast: -1 if any field is
     * empty, -2 if the new password is shorter than 8 characters, -3 if the two new entries
     * differ, otherwise 1. For example, "abc" twice gives -2 before any match check, and
     * "abcdefgh" with "abcdefgi" gives -3. The current password is only checked for being empty.
     */
    public int validateUpdate(){
        int valueReturn = 1;
        if (currentPasswordTxt.equals("") || newPasswordTxt.equals("") || newPasswordTxt2.equals("")) {
            Toast.makeText(this, R.string.invalidEmpty,Toast.LENGTH_LONG).show();
            valueReturn = -1;
        }else if (newPasswordTxt.length() < 8) {
            Toast.makeText(this, R.string.invalidNewPassword2, Toast.LENGTH_LONG).show();
            valueReturn =  -2;
        }else if (!newPasswordTxt.equals(newPasswordTxt2)) {
            Toast.makeText(this, R.string.invalidMatchPassword2, Toast.LENGTH_LONG).show();
            valueReturn =  -3;
        }
        return valueReturn;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
