package com.velmezo.yapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velmezo.yapp.controllers.LoginRegister;
import com.velmezo.yapp.utils.LocaleHelper;

/**
 * Login screen: e-mail and password login, lost password and Facebook login, all through
 * LoginRegister, and a link to the sign-up screen.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button loginBtn;
    private Button lostPasswordBtn;
    private Button loginFbBtn2;
    private Button goToSignUpBtn2;
    private EditText emailTxt2;
    private EditText passwordTxt3;

    private LoginRegister loginRegister;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.loginRegister = new LoginRegister();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        this.loginBtn = findViewById(R.id.loginBtn);
        this.lostPasswordBtn = findViewById(R.id.lostPasswordBtn);
        this.loginFbBtn2 = findViewById(R.id.loginFbBtn2);
        this.goToSignUpBtn2 = findViewById(R.id.goToSignUpBtn2);
        this.emailTxt2 = findViewById(R.id.emailTxt2);
        this.passwordTxt3 = findViewById(R.id.passwordTxt3);

        this.loginBtn.setOnClickListener(this);
        this.lostPasswordBtn.setOnClickListener(this);
        this.loginFbBtn2.setOnClickListener(this);
        this.goToSignUpBtn2.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set the current screen for analytics
        mFirebaseAnalytics.setCurrentScreen(this, "Login", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtn:
                loginRegister.login(this);
                break;
            case R.id.lostPasswordBtn:
                // Option 1: the e-mail in emailTxt2 must exist before the password mail is sent.
                loginRegister.existEmail(this, 1, null);
                break;
            case R.id.loginFbBtn2:
                loginRegister.onFblogin(this);
                break;
            case R.id.goToSignUpBtn2:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }

    public EditText getEmailTxt2() {
        return emailTxt2;
    }

    public EditText getPasswordTxt3() {
        return passwordTxt3;
    }

    /**
     * Each activity result is also passed to loginRegister.callbackManager after the base class
     * handles it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginRegister.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
