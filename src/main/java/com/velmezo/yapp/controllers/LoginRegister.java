/*
 * Runs the app's sign-in and account creation against its own API, by email and password or by
 * Facebook login. Each network call runs in an AsyncTask that shows a blocking spinner, does the
 * request off the main thread and handles the JSON reply back on it. The public entry methods
 * check connectivity and start one task, and many tasks end by calling another entry method, so
 * the flows chain together. Lost password goes existEmail then lostPassword, email sign-up goes
 * existEmail, existUserName then signUp, and Facebook goes fbLogin, loadFbUserData, existEmail,
 * then either loginEmail or existUserName and signUpWithFB. Each path that ends signed in stores
 * the user JSON under the userData key, calls User.setAll and opens SplashActivity while finishing
 * the current screen.
 */
package com.velmezo.yapp.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velmezo.yapp.LoginActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.SignUpActivity;
import com.velmezo.yapp.SplashActivity;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;

/**
 * One instance owns one preferences editor and one CallbackManager, and all its inner tasks share
 * them. The tasks are non-static inner classes so they can write through that editor and call the
 * outer entry methods to carry a chain on to its next step.
 */
public class LoginRegister {

    /**
     * Each of these fields keeps the most recently started task of its kind; every new call
     * overwrites the reference, and a task keeps running whether or not its field still points to
     * it.
     */
    private ExistEmailTask existEmailTask = null;
    private LoginTask loginTask = null;
    private LostPasswordTask lostPasswordTask = null;
    private SignUpTask signUpTask = null;
    private ExistUserTask existUserTask = null;
    private ExistUserFBTask existUserFBTask = null;
    private LoginEmailTask loginEmailTask = null;
    private SignUpWithFBTask signUpWithFBTask = null;

    /**
     * The activity that starts a Facebook login has to pass its onActivityResult data to this
     * manager, as the Facebook SDK requires, or the callback registered in onFblogin is never
     * invoked; keep the same LoginRegister for the whole attempt.
     */
    public CallbackManager callbackManager = CallbackManager.Factory.create();

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private static final String TAG = "LoginRegister";

    /**
     * The preferences are opened on the application context rather than on an activity, so one
     * instance can serve both LoginActivity and SignUpActivity.
     */
    public LoginRegister() {

        //Atributes
        sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE );
        // This single editor is reused by every task; all writes happen in onPostExecute, which
        // AsyncTask runs on the main thread, so two tasks never write through it at the same
        // moment.
        editor = sharedPreferences.edit();

    }

    /*___________________
      ___________________
      _______Login_______
      ___________________
      ___________________
      */

    //Login method only calls the asyncTask.
    public void login(LoginActivity loginActivity){

        // Connectivity is checked before anything is built, so when offline no task and no
        // progress dialog exist and only the toast appears.
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            // Fields are read and trimmed here on the main thread because the task never touches
            // the views; a password typed with surrounding spaces is sent without them.
            String email = loginActivity.getEmailTxt2().getText().toString().trim();
            String password = loginActivity.getPasswordTxt3().getText().toString().trim();
            loginTask = new LoginTask(loginActivity, email, password);
            // The single null argument only satisfies the Void varargs signature; doInBackground
            // ignores its params.
            loginTask.execute((Void) null);

        } else {

            // The offline message uses the activity as context, so it appears over the login
            // screen without starting any request.
            Toast.makeText(loginActivity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
    }

    //Call the method when the fb button is pressed
    public void onFblogin(final Context context){

        /*-----FACEBOOK LOGIN--------*/

        LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email", "user_events", "user_likes"));
        // The callback is registered right after the login is started; this works because the
        // result only arrives later, through callbackManager, when the activity forwards its
        // result. The context must be an Activity, since it is cast for the login call and later
        // finished.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    // A successful Facebook login does not sign the user in by itself; it only
                    // starts ExistUserFBTask, which asks the app's server about this account.
                    fbLogin(context);
                }

                @Override
                public void onCancel() {

                    Toast.makeText(context, R.string.cancelFbUser, Toast.LENGTH_LONG).show();

                }

                @Override
                public void onError(FacebookException error) {

                    // The detail in the FacebookException is dropped; the user only sees the
                    // generic Facebook error toast.
                    Toast.makeText(context, R.string.errorFbGeneral, Toast.LENGTH_LONG).show();

                }
            }
        );

    }

    //Check if the fb user exists
    public void fbLogin(Context context) {

        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            // The context passed here must be an Activity: the task builds a ProgressDialog on it
            // and later casts it to call finish.
            existUserFBTask = new ExistUserFBTask(context);
            existUserFBTask.execute((Void) null);

        } else {

            Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

        }

    }

    //Check if fb user exists
    public class ExistUserFBTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Used for the dialog, the preferences key lookup, the toasts and navigation; it is the
         * same context that later flows into loadFbUserData and the rest of the Facebook chain.
         */
        private Context context;
        /**
         * Starts empty and is filled only when the request returns normally, so onPostExecute
         * parses it only when success is true.
         */
        private String jsonString = "";
        private ProgressDialog progDialog;
        /**
         * 0 until a failure, 1 when the request throws HttpClientErrorException, Spring's
         * exception for a 4xx reply, and 2 for any other exception; it is read only when success
         * is false. The other tasks use the same three values.
         */
        private int errorType = 0;

        ExistUserFBTask(Context context) {
            this.context = context;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.context);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(this.context.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            // The dialog is shown from the constructor, so it appears as soon as the task is
            // built, before execute; it cannot be cancelled and stays until onPostExecute
            // dismisses it.
            progDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                // HttpClientErrorException is caught before the general Exception so the two cases
                // get different errorType values; the general catch takes every remaining failure,
                // so doInBackground never throws.
                jsonString = ApiConnection.existFBUser();

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);
            // Dismissed before any branch, so every outcome, including the silent one below,
            // removes the spinner.
            progDialog.dismiss();

            if (success){

                // A null result means the reply could not be read as a JSON object and is reported
                // as errorLoadingData.
                JSONObject jsonObject = ApiConnection.getJsonResponse(jsonString);

                if (jsonObject != null) {

                    // A true "creado" means the reply carries a user_yapp object for an account
                    // already linked to this Facebook login; false sends the flow on to fetch the
                    // Facebook profile and decide between email login and sign-up.
                    if (ApiConnection.getBoolean("creado", jsonObject)) {

                        JSONObject jsonObjectUserData = ApiConnection.getJsonObjectFromObject("user_yapp", jsonObject);

                        // If user_yapp is absent nothing more happens: the spinner is already
                        // gone, no toast is shown and the user stays on the current screen.
                        if (jsonObjectUserData != null) {

                            // Only the user_yapp member is stored, as a string, not the whole
                            // reply; LoginTask and LoginEmailTask store their full reply instead.
                            editor.putString(context.getString(R.string.userData), ApiConnection.getString("user_yapp", jsonObject));
                            // commit writes synchronously, so the entry is already saved when
                            // User.setAll is called on the next line.
                            editor.commit();

                            User.getInstance().setAll();

                            //To prevent that the user returns to the login activity if does back
                            Intent i = new Intent(context, SplashActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(i);
                            ((Activity) context).finish();

                        }

                    } else {

                        // The chain continues with a Graph profile request; the same context is
                        // passed along and reaches ExistEmailTask through option 3.
                        loadFbUserData(context);

                    }

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                // Type 1 is reported as a server connection problem; type 2, and any other value,
                // falls to the generic loading error.
                if (errorType == 1) {

                    Toast.makeText(context, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    //Login email task
    public class LoginEmailTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String email;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;

        /**
         * Signs in with an email address only, no password; within this class it is started by
         * loginEmail when the Facebook profile's email already belongs to an account.
         */
        LoginEmailTask(Context context, String email) {
            this.context = context;
            this.email = email;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.context);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.context.getResources().getString(R.string.loginProgressTitle));
            progDialog.setMessage(this.context.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                // Only the email is sent; the password fields of the login screen play no part in
                // this path.
                jsonString = ApiConnection.emailLogin(email);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            progDialog.dismiss();

            if (success){

                //Parse the api response
                JSONObject jsonObject = ApiConnection.getJsonResponse(jsonString);

                // No flag in the reply is checked here: any reply that parses as a JSON object
                // counts as a successful login and is stored whole.
                if (jsonObject != null) {

                    //Save de http response and send the user to home
                    editor.putString(context.getString(R.string.userData), jsonString);
                    editor.commit();

                    User.getInstance().setAll();

                    //To prevent that the user returns to the login activity if does back
                    Intent i = new Intent(context, SplashActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    ((Activity) context).finish();

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(context, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    //Login task
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The task keeps the LoginActivity itself, not a plain Context, so it can finish that
         * screen directly after a successful login.
         */
        private LoginActivity loginActivity;
        private String email;
        private String password;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;

        LoginTask(LoginActivity loginActivity, String email, String password) {
            this.loginActivity = loginActivity;
            this.email = email;
            this.password = password;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.loginActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.loginActivity.getResources().getString(R.string.loginProgressTitle));
            progDialog.setMessage(this.loginActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                // Email and password were captured when login was called, so text edited after the
                // tap does not affect this request.
                jsonString = ApiConnection.login(email, password);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;

            }

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            progDialog.dismiss();

            if (success){

                //Parse the api response
                JSONObject jsonObject = ApiConnection.getJsonResponse(jsonString);

                if (jsonObject != null) {

                    // A false "Existe" means the server answered but refused the credentials; that
                    // case shows errorLoggingIn, separate from errorLoadingData for a reply that
                    // cannot be parsed.
                    if (ApiConnection.getBoolean("Existe", jsonObject)) {

                        //Save de http response and send the user to home
                        editor.putString(loginActivity.getString(R.string.userData), jsonString);
                        editor.commit();

                        User.getInstance().setAll();

                        //To prevent that the user returns to the login activity if does back
                        Intent i = new Intent(loginActivity, SplashActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginActivity.startActivity(i);
                        loginActivity.finish();

                    } else {

                        Toast.makeText(loginActivity, R.string.errorLoggingIn, Toast.LENGTH_LONG).show();

                    }

                } else {

                    Toast.makeText(loginActivity, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(loginActivity, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(loginActivity, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }


    }

    //Lost password method only calls the asyncTask.
    public void lostPassword(LoginActivity loginActivity){

        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            // Reached either directly or from ExistEmailTask option 1; in the second case the
            // email field is read again here, so the text currently in the field is what gets
            // sent.
            String email = loginActivity.getEmailTxt2().getText().toString().trim();
            lostPasswordTask = new LostPasswordTask(loginActivity, email);
            lostPasswordTask.execute((Void) null);

        } else {

            Toast.makeText(loginActivity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

        }

    }

    //Lost password task
    public class LostPasswordTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sends the password recovery request for one email address; it neither changes the
         * preferences nor leaves the login screen.
         */
        private LoginActivity loginActivity;
        private String email;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;

        LostPasswordTask(LoginActivity loginActivity, String email) {
            this.loginActivity = loginActivity;
            this.email = email;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.loginActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(this.loginActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                jsonString = ApiConnection.lostPassword(email);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;

            }

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            progDialog.dismiss();

            if (success){

                JSONObject jsonObject = ApiConnection.getJsonResponse(jsonString);

                if (jsonObject != null) {

                    // A true "value" means the recovery email was sent; success is shown as a
                    // modal dialog so the user has to acknowledge it, while a false value only
                    // gets a toast.
                    if (ApiConnection.getBoolean("value", jsonObject)) {

                        //AlertDialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);

                        //Set the message and the title
                        builder.setMessage(R.string.successSendingEmail)
                            .setTitle(R.string.successTitle);

                        //Creating listener
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            // Closing the dialog only dismisses it; the user stays on the login
                            // screen to sign in.
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();

                            }

                        });

                        //Then create the AlertDialog and show it
                        AlertDialog dialog = builder.create();
                        dialog.show();


                    } else {

                        Toast.makeText(loginActivity, R.string.errorSendingEmail, Toast.LENGTH_LONG).show();

                    }

                } else {

                    Toast.makeText(loginActivity, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(loginActivity, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(loginActivity, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    /*______________________
      ______________________
      _______SignUp_________
      ______________________
      ______________________
      */

    //SignUp method only calls the asyncTask.
    public void signUp(SignUpActivity signUpActivity, String user) {

        // The username comes from the caller, ExistUserTask, already checked and possibly given a
        // numeric suffix; the other three values are read from the form here.
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            String name = signUpActivity.getNameTxt().getText().toString().trim();
            String email = signUpActivity.getEmailTxt().getText().toString().trim();
            // The password is trimmed like the other fields, so leading or trailing spaces are
            // never part of the stored password.
            String password = signUpActivity.getPasswordTxt().getText().toString().trim();

            signUpTask = new SignUpTask(signUpActivity, name, email, user, password);
            signUpTask.execute((Void) null);

        } else {

            Toast.makeText(signUpActivity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

        }

    }

    //SignUp task
    public class SignUpTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Carries the four sign-up values captured on the main thread so that doInBackground never
         * reads the form.
         */
        private SignUpActivity signUpActivity;
        private String name;
        private String email;
        private String user;
        private String password;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;

        SignUpTask(SignUpActivity signUpActivity, String name, String email, String user, String password) {
            this.signUpActivity = signUpActivity;
            this.name = name;
            this.email = email;
            this.user = user;
            this.password = password;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.signUpActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.signUpActivity.getResources().getString(R.string.signUpProgressTitle));
            progDialog.setMessage(this.signUpActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                // The username sent is the one chosen by ExistUserTask, which may differ from what
                // the user typed.
                jsonString = ApiConnection.signUp(name, email, user, password);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;

            }

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            progDialog.dismiss();

            if (success){

                //Parse the api response
                JSONObject jsonObject = ApiConnection.getJsonResponse(jsonString);

                if (jsonObject != null) {

                    // A false "creado" means the server refused to create the account and shows
                    // errorSigningUp; a reply that cannot be parsed shows errorLoadingData
                    // instead.
                    if (ApiConnection.getBoolean("creado", jsonObject)) {

                        JSONObject jsonObjectUserData = ApiConnection.getJsonObjectFromObject("user_yapp", jsonObject);

                        // As in the Facebook check, a reply without user_yapp ends with no toast
                        // and no navigation.
                        if(jsonObjectUserData != null) {

                            editor.putString(signUpActivity.getString(R.string.userData), ApiConnection.getString("user_yapp", jsonObject));
                            editor.commit();

                            User.getInstance().setAll();

                            //To prevent that the user returns to the login activity if does back
                            Intent i = new Intent(signUpActivity, SplashActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            signUpActivity.startActivity(i);
                            // Finishing the sign-up screen after starting SplashActivity means
                            // back navigation does not return to the form.
                            signUpActivity.finish();
                        }

                    } else {

                        Toast.makeText(signUpActivity, R.string.errorSigningUp, Toast.LENGTH_LONG).show();

                    }

                } else {

                    Toast.makeText(signUpActivity, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(signUpActivity, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(signUpActivity, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    //SignUp with fb: loads the profile picture, then calls the asyncTask.
    public void signUpWithFB(final Context context, final String user, final JSONObject jsonObject) {

        // With redirect=false the Graph picture path returns JSON whose data object holds the
        // image URL, instead of the image bytes, so the URL can be read below.
        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/picture?type=large&redirect=false",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        String image = "";

                        // Any Graph error falls back to a fixed default picture address, so
                        // sign-up goes ahead without the user's photo instead of failing.
                        if(response.getError() != null) {
                            image = "https://cdn.example/img/default_profile.png";
                        } else {
                            JSONObject jsonObjectImage= ApiConnection.getJsonObjectFromObject("data", response.getJSONObject());
                            image = ApiConnection.getString("url", jsonObjectImage);
                        }

                        // Connectivity is checked only after the picture request returns, inside
                        // the callback; when offline by then, the toast appears and no sign-up
                        // task starts.
                        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
                            signUpWithFBTask = new SignUpWithFBTask(context, user, image, jsonObject);
                            signUpWithFBTask.execute((Void) null);
                        } else {
                            Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                        }

                    }
                });
        // executeAsync returns at once; the rest of the sign-up happens in the callback above.
        graphRequest.executeAsync();

    }

    //SignUp with fb task
    public class SignUpWithFBTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String user;
        private String image;
        private JSONObject jsonObject;
        /**
         * Starts at 1 and is changed at most once, in the constructor.
         */
        private int gender = 1;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;

        SignUpWithFBTask(Context context, String user, String image, JSONObject jsonObject) {
            this.context = context;
            this.jsonObject = jsonObject;
            this.user = user;
            this.image = image;

            // Only the exact string "male" keeps 1; "female" or any other value gives 2, so for
            // example "Male" with a capital letter also gives 2.
            if(!ApiConnection.getString("gender", jsonObject).equals("male")){

                gender = 2;

            }

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.context);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.context.getResources().getString(R.string.signUpProgressTitle));
            progDialog.setMessage(this.context.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                // jsonObject is the whole Graph profile from loadFbUserData, passed unchanged
                // through ExistEmailTask and ExistUserTask; the server gets it alongside the
                // chosen username, picture URL and gender code.
                jsonString = ApiConnection.signUpWithFB(user, image, gender, jsonObject);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;

            }

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            progDialog.dismiss();

            if (success){

                //Parse the api response
                JSONObject jsonObject = ApiConnection.getJsonResponse(jsonString);

                if (jsonObject != null) {

                    if (ApiConnection.getBoolean("creado", jsonObject)) {

                        JSONObject jsonObjectUserData = ApiConnection.getJsonObjectFromObject("user_yapp", jsonObject);

                        if(jsonObjectUserData != null) {

                            // As in the other sign-up paths, only the user_yapp member is stored
                            // under userData.
                            editor.putString(context.getString(R.string.userData), ApiConnection.getString("user_yapp", jsonObject));
                            editor.commit();

                            User.getInstance().setAll();

                            //To prevent that the user returns to the login activity if does back
                            Intent i = new Intent(context, SplashActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(i);
                            ((Activity) context).finish();
                        }

                    } else {

                        Toast.makeText(context, R.string.errorSigningUp, Toast.LENGTH_LONG).show();

                    }

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(context, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    //Load all field for fb user
    public void loadFbUserData(final Context context) {

        // The requested fields include email and gender: email later decides between login and
        // sign-up and supplies the username, and gender sets the code sent at sign-up.
        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me?fields=id,first_name,last_name,email,gender,link,locale,name,timezone,updated_time,verified",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        if(response.getError() != null) {

                            // A Graph failure stops the chain here with a toast; no server request
                            // is made.
                            Toast.makeText(context, R.string.errorFbGeneral, Toast.LENGTH_LONG).show();

                        } else {

                            // Option 3 marks the Facebook flow in existEmail and carries the
                            // profile object with it.
                            existEmail(context, 3, response.getJSONObject());

                        }

                    }
                });
        graphRequest.executeAsync();

    }

    /*________________________
      ________________________
      _______ExistEmail_______
      ________________________
      ________________________
      */

    //Check if email exists
    public void existEmail(Context context, int option, JSONObject jsonObject) {

        //Check internet connection
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            // Option 1 is the lost-password check and needs a LoginActivity, option 2 is the
            // sign-up check and needs a SignUpActivity, and option 3 is the Facebook flow and uses
            // the profile object; any other value starts nothing and shows no toast.
            switch (option) {

                case 1:

                    LoginActivity loginActivity = (LoginActivity) context;
                    String email = loginActivity.getEmailTxt2().getText().toString().trim();
                    existEmailTask = new ExistEmailTask(loginActivity, email, option);
                    existEmailTask.execute((Void) null);
                    break;

                case 2:

                    SignUpActivity signUpActivity = (SignUpActivity) context;
                    // Reuses the email variable declared in case 1; Java scopes it to the whole
                    // switch, and here it is assigned before use.
                    email = signUpActivity.getEmailTxt().getText().toString().trim();
                    existEmailTask = new ExistEmailTask(signUpActivity, email, option);
                    existEmailTask.execute((Void) null);
                    break;

                case 3:

                    // In the Facebook flow the email comes from the Graph profile, not from a form
                    // field.
                    email = ApiConnection.getString("email", jsonObject);
                    existEmailTask = new ExistEmailTask(context, email, option, jsonObject);
                    existEmailTask.execute((Void) null);
                    break;

            }

        } else {

            Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

        }

    }

    //Check if email exists task
    public class ExistEmailTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Only the fields matching option are set: loginActivity for 1, signUpActivity for 2,
         * jsonObject for 3, while every constructor sets context.
         */
        private Context context;
        private LoginActivity loginActivity;
        private SignUpActivity signUpActivity;
        private String email;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;
        private int option = 0;
        private JSONObject jsonObject;

        ExistEmailTask(Context context, String email, int option, JSONObject jsonObject) {
            this.context = context;
            this.option = option;
            this.email = email;
            this.jsonObject = jsonObject;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.context);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(this.context.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        ExistEmailTask(LoginActivity loginActivity, String email, int option) {
            this.loginActivity = loginActivity;
            // context becomes the application context for the toasts, while the dialog is built on
            // the activity itself, because a dialog needs an activity window.
            this.context =  this.loginActivity.getApplicationContext();
            this.option = option;
            this.email = email;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.loginActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(this.loginActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        ExistEmailTask(SignUpActivity signUpActivity, String email, int option) {
            this.signUpActivity = signUpActivity;
            this.context =  this.signUpActivity.getApplicationContext();
            this.option = option;
            this.email = email;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.signUpActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(this.signUpActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                jsonString = ApiConnection.existEmail(email);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;

            }

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progDialog.dismiss();

            if (success){

                //Parse the api response
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);

                if (jsonResponse != null) {

                    // A true "value" means the email is already registered; the switch reads it
                    // differently per option: 1 needs it to exist, 2 needs it to be free, and 3
                    // picks login when it exists and sign-up when it does not.
                    boolean exists = ApiConnection.getBoolean("value", jsonResponse);

                    // option is always 1, 2 or 3 here, because existEmail builds this task only in
                    // those three cases.
                    switch (option) {

                        case 1:

                            if (exists) {

                                // The email is known to exist, so the recovery request goes out;
                                // lostPassword checks connectivity again and starts its own
                                // spinner.
                                lostPassword(loginActivity);

                            } else {

                                Toast.makeText(loginActivity, R.string.errorEmail, Toast.LENGTH_LONG).show();

                            }

                            break;

                        case 2:

                            if (exists) {

                                Toast.makeText(signUpActivity, R.string.errorUsedEmail, Toast.LENGTH_LONG).show();

                            } else {

                                // Option 1 makes existUserName read the username field of the
                                // sign-up form, so the null profile is never used.
                                existUserName(signUpActivity, 1, null);

                            }

                            break;

                        case 3:

                            if (exists) {

                                // An email that already has an account signs in by email alone
                                // through LoginEmailTask instead of creating a second account.
                                loginEmail(context, email);

                            } else {

                                // The context here is the one handed to the option 3 constructor,
                                // the activity that started the Facebook login, so the next task
                                // can show its dialog on it.
                                existUserName(context, 2, jsonObject);

                            }

                            break;

                    }

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(context, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

    //Method to loggin in using an email
    public void loginEmail(Context context, String email) {

        //Check internet connection
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            // Within this class it is called from ExistEmailTask option 3; the context must be an
            // Activity because the task casts it to finish.
            loginEmailTask = new LoginEmailTask(context, email);
            loginEmailTask.execute((Void) null);

        } else {

            Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

        }

    }

    /*________________________
      ________________________
      _______ExistUser_______
      ________________________
      ________________________
      */

    //Check if the user name is already in use
    public void existUserName(Context context, int option, JSONObject jsonObject) {

        //Check internet connection
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {

            String user;

            // Option 1 takes the typed username with every space removed; option 2 derives it from
            // the part of the profile email before the "@".
            switch (option) {

                case 1:

                    SignUpActivity signUpActivity = (SignUpActivity) context;
                    // For example " Ana Lu " becomes "AnaLu": trim removes the outer spaces and
                    // replace removes the inner one.
                    user = signUpActivity.getUsernameTxt().getText().toString().trim().replace(" ", "");
                    existUserTask = new ExistUserTask(signUpActivity, option, user, null);
                    existUserTask.execute((Void) null);
                    break;

                case 2:

                    user = ApiConnection.getString("email" ,jsonObject).split("@")[0].trim();
                    existUserTask = new ExistUserTask(context, option, user, jsonObject);
                    existUserTask.execute((Void) null);
                    break;

            }

        } else {

            Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

        }

    }

    //Check if user exists task
    public class ExistUserTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String user;
        /**
         * Mirrors option from existUserName: 1 means email sign-up with a SignUpActivity context,
         * 2 means Facebook sign-up with the profile in jsonObject.
         */
        private int type;
        private JSONObject jsonObject;
        private String jsonString = "";
        private ProgressDialog progDialog;
        private int errorType = 0;

        ExistUserTask(Context context, int type, String user, JSONObject jsonObject) {

            this.context = context;
            this.user = user;
            this.type = type;
            this.jsonObject = jsonObject;

            //Set progress dialog properties
            progDialog = new ProgressDialog(this.context);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setMessage(this.context.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = true;

            try {

                jsonString = ApiConnection.existUser(user);

            } catch (HttpClientErrorException e){

                success  = false;
                errorType = 1;

            } catch (Exception e) {

                success  = false;
                errorType = 2;

            }

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progDialog.dismiss();

            if (success){

                //Parse the api response
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);

                if (jsonResponse != null) {

                    // A true "value" means the name is already taken.
                    if (ApiConnection.getBoolean("value", jsonResponse)) {

                        Random random = new Random();
                        // nextInt(9000) returns 0 to 8999, so adding 1000 gives a four-digit
                        // suffix from 1000 to 9999; a taken "jane.doe" with 4821 becomes
                        // "jane.doe4821", and that name goes to sign-up with no second check.
                        int val = random.nextInt(9000) + 1000;

                        user = user + val;

                        switch (type) {

                            case 1:

                                // The cast needs the SignUpActivity that existUserName option 1
                                // passed in.
                                signUp((SignUpActivity) context, user);
                                break;

                            case 2:

                                signUpWithFB(context, user, jsonObject);
                                break;

                        }

                    } else {

                        // A free name is used unchanged; this branch calls the same sign-up
                        // methods, only without the suffix.
                        switch (type) {

                            case 1:

                                signUp((SignUpActivity) context, user);
                                break;

                            case 2:

                                signUpWithFB(context, user, jsonObject);
                                break;

                        }

                    }

                } else {

                    // The toast uses whatever context existUserName received, the sign-up screen
                    // or the Facebook activity.
                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            } else {

                if (errorType == 1) {

                    Toast.makeText(context, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(context, R.string.errorLoadingData, Toast.LENGTH_LONG).show();

                }

            }

        }

    }

}
