/*
 * Sign-up screen that checks name, email, username, two password fields and a terms switch locally
 * before handing off to LoginRegister. The sign-up button runs validateRegister and calls
 * loginRegister.existEmail(this, 2, null) only when the result is 1. The Facebook button calls
 * loginRegister.onFblogin, and onActivityResult forwards every activity result to
 * loginRegister.callbackManager. The third button opens LoginActivity. Getters and setters expose
 * four of the input fields.
 */
package com.velmezo.yapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velmezo.yapp.controllers.LoginRegister;
import com.velmezo.yapp.utils.LocaleHelper;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {


    private Button signUpBtn;
    private Button loginFbBtn3;
    private Button goToLoginBtn;
    private EditText nameTxt;
    private EditText emailTxt;
    private EditText usernameTxt;
    private EditText passwordTxt;
    private EditText passwordTxt2;
    private Switch acceptTyCSwitch;

    /**
     * Created in onCreate; used by the sign-up and Facebook buttons and by onActivityResult.
     */
    private LoginRegister loginRegister;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        this.loginRegister = new LoginRegister();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        this.signUpBtn = findViewById(R.id.signUpBtn);
        this.loginFbBtn3 = findViewById(R.id.loginFbBtn3);
        this.goToLoginBtn = findViewById(R.id.goToLoginBtn);

        this.nameTxt = findViewById(R.id.nameTxt);
        this.emailTxt = findViewById(R.id.emailTxt);
        this.usernameTxt = findViewById(R.id.usernameTxt);
        this.passwordTxt = findViewById(R.id.passwordTxt);
        this.passwordTxt2 = findViewById(R.id.passwordTxt2);

        // Both password fields get the default typeface and a transformation that masks their
        // characters.
        this.passwordTxt.setTypeface(Typeface.DEFAULT);
        this.passwordTxt.setTransformationMethod(new PasswordTransformationMethod());
        this.passwordTxt2.setTypeface(Typeface.DEFAULT);
        this.passwordTxt2.setTransformationMethod(new PasswordTransformationMethod());

        this.acceptTyCSwitch = findViewById(R.id.acceptTyCSwitch);


        this.signUpBtn.setOnClickListener(this);
        this.goToLoginBtn.setOnClickListener(this);
        this.loginFbBtn3.setOnClickListener(this);

        // Each input background is tinted white.
        this.nameTxt.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        this.emailTxt.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        this.usernameTxt.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        this.passwordTxt.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        this.passwordTxt2.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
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
        // Set the current screen for analytics
        mFirebaseAnalytics.setCurrentScreen(this, "Sign Up", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signUpBtn:
                // Only a fully valid form triggers the email check.
                if (validateRegister() == 1) {
                    loginRegister.existEmail(SignUpActivity.this, 2, null);
                }

                break;
            case R.id.loginFbBtn3:
                loginRegister.onFblogin(this);
                break;
            case R.id.goToLoginBtn:

                Intent goToSignInIntent = new Intent(this, LoginActivity.class);
                startActivity(goToSignInIntent);

                break;
        }
    }

    /**
     * Checks run in order and the first failure shows its toast and returns its code: -1 for any
     * blank field after trimming, -2 for a bad email, -3 for a short password, -4 for mismatched
     * passwords, -5 when terms are not accepted; 1 means all passed. Example: valid email but a
     * 7-character password returns -3.
     */
    public int validateRegister(){

        if(nameTxt.getText().toString().trim().equals("") || emailTxt.getText().toString().trim().equals("") || usernameTxt.getText().toString().trim().equals("") || passwordTxt.getText().toString().trim().equals("") || passwordTxt2.getText().toString().trim().equals("")){
            Toast.makeText(this, R.string.invalidEmpty, Toast.LENGTH_LONG).show();
            return -1;
        }

        if(!validateEmail(emailTxt.getText().toString().trim())){
            Toast.makeText(this, R.string.invalidEmail, Toast.LENGTH_LONG).show();
            return -2;
        }

        // Length is counted on the raw text, spaces included, while the match check below compares
        // trimmed values.
        if(!(passwordTxt.length() >= 8)){
            Toast.makeText(this, R.string.invalidNewPassword, Toast.LENGTH_LONG).show();
            return -3;
        }

        if(!passwordTxt.getText().toString().trim().equals(passwordTxt2.getText().toString().trim())){
            Toast.makeText(this, R.string.invalidMatchPassword, Toast.LENGTH_LONG).show();
            return -4;
        }

        if(!acceptTyCSwitch.isChecked()){
            Toast.makeText(this, R.string.invalidTyC, Toast.LENGTH_LONG).show();
            return -5;
        }

        return 1;
    }

    public boolean validateEmail(CharSequence email) {
        // Valid when non-empty and matched by Android's EMAIL_ADDRESS pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public EditText getNameTxt() {
        return nameTxt;
    }

    public void setNameTxt(EditText nameTxt) {
        this.nameTxt = nameTxt;
    }

    public EditText getEmailTxt() {
        return emailTxt;
    }

    public void setEmailTxt(EditText emailTxt) {
        this.emailTxt = emailTxt;
    }

    public EditText getUsernameTxt() {
        return usernameTxt;
    }

    public void setUsernameTxt(EditText usernameTxt) {
        this.usernameTxt = usernameTxt;
    }

    public EditText getPasswordTxt() {
        return passwordTxt;
    }

    public void setPasswordTxt(EditText passwordTxt) {
        this.passwordTxt = passwordTxt;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to callbackManager after the framework handles it.
        loginRegister.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
