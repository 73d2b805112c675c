/*
 * Shows the logged-out landing layout and sends both of its buttons through one shared click
 * handler. onCreate looks the buttons up and registers the activity itself as their listener, and
 * onClick picks the next screen by the clicked view's id. The base context is wrapped by
 * LocaleHelper before it is attached, so resources resolve in the device language.
 */
package com.velmezo.yapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velmezo.yapp.utils.LocaleHelper;

/**
 * Landing screen for a logged-out user: one button to the login screen, one to the sign-up screen.
 */
public class LoginSignUpActivity extends BaseActivity implements View.OnClickListener {

    private Button goToLoginBtn2;
    private Button goToSignUpBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sign_up);

        this.goToLoginBtn2 = findViewById(R.id.goToLoginBtn2);
        this.goToSignUpBtn = findViewById(R.id.goToSignUpBtn);

        this.goToLoginBtn2.setOnClickListener(this);
        this.goToSignUpBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An id that matches neither button does nothing; since finish is never called, this
        // screen stays under whichever screen is started.
        switch (v.getId()) {
            case R.id.goToLoginBtn2:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.goToSignUpBtn:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
