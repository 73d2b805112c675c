/*
 * Robolectric tests of the account screens: sign-up, e-mail login, lost-password mail and Facebook
 * login. Each test drives a real activity by typing into and clicking its views, then checks the
 * resulting toast, dialog or next activity together with the test server's Store tables and the
 * stored preferences. Results that depend on a server reply are awaited with the base class's
 * waitFor, while local validation toasts are asserted right after the click. assertLoggedIn is the
 * shared end state of every login path.
 */
package com.velmezo.yapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.Switch;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.velmezo.yapp.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends YappTestBase {

    /**
     * Replaces the whole text of the EditText with the given id; the cast throws if the view is
     * some other type.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Waits until the latest toast equals the given string resource; used where the toast only
     * appears after the server answers.
     */
    private static void waitForToast(int text) throws Exception {
        waitFor(() -> app().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen finished and sent the user to Splash with the server's user stored and loaded. */
    private static void assertLoggedIn(Activity a, String email) throws Exception {
        // Waiting for the finish first means the Splash start and the stored user, checked next,
        // are read after the screen has handed off.
        waitFor(a::isFinishing);
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A "{}" default turns a missing userData entry into a failing getString on Email_Primario
        // rather than a parse error.
        JSONObject stored = new JSONObject(prefs().getString(app().getString(R.string.userData), "{}"));
        assertEquals(email, stored.getString("Email_Primario"));
        // The in-memory User singleton must carry the same Id_Usuario as the server's row for that
        // e-mail.
        assertEquals(Store.find("users", "Email_Primario", email).getInt("Id_Usuario"), User.getInstance().getId_Usuario());
    }

    /**
     * Opens SignUpActivity with every field valid, matching eight-character passwords and the
     * terms switch on, so a test can spoil one field and expect only that error.
     */
    private static SignUpActivity fillSignUp(String email, String user) {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(a, R.id.nameTxt, "Luis Soto");
        type(a, R.id.emailTxt, email);
        type(a, R.id.usernameTxt, user);
        type(a, R.id.passwordTxt, "luis1234");
        type(a, R.id.passwordTxt2, "luis1234");
        ((Switch) a.findViewById(R.id.acceptTyCSwitch)).setChecked(true);
        return a;
    }

    @Test
    public void signUpCreatesTheUserWithAFreeUsernameAndGoesToSplash() throws Exception {
        // The username is not kept as typed: the assertion below expects four digits appended,
        // e.g. anaruiz0421.
        SignUpActivity a = fillSignUp("luis@yapp.test", "anaruiz");

        click(a, R.id.signUpBtn);

        assertLoggedIn(a, "luis@yapp.test");
        JSONObject u = Store.find("users", "Email_Primario", "luis@yapp.test");
        // The users table stores the password exactly as typed.
        assertEquals("luis1234", u.getString("Password"));
        assertTrue(u.getString("Nombre_Usuario"), u.getString("Nombre_Usuario").matches("anaruiz\\d{4}"));
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndAUsedEmail() throws Exception {
        SignUpActivity a = fillSignUp("ana@yapp.test", "anita");
        // The test expects whitespace-only input to be rejected as empty.
        type(a, R.id.usernameTxt, "  ");

        click(a, R.id.signUpBtn);
        // Local validation toasts at once, so no waiting is needed here, unlike the used-email
        // check below that needs the server.
        assertEquals(app().getString(R.string.invalidEmpty), ShadowToast.getTextOfLatestToast());

        type(a, R.id.usernameTxt, "anita");
        // Seven characters, one below the minimum the message names.
        type(a, R.id.passwordTxt, "luis123");
        click(a, R.id.signUpBtn);
        assertEquals("La contraseña debe tener al menos 8 caracteres", ShadowToast.getTextOfLatestToast());

        type(a, R.id.passwordTxt, "luis1234");
        click(a, R.id.signUpBtn);
        waitForToast(R.string.errorUsedEmail);
        assertFalse(a.isFinishing());
        assertEquals(null, Store.find("users", "Nombre_Usuario", "anita"));
    }

    @Test
    public void loginWithWrongThenRightPassword() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.emailTxt2, "ana@yapp.test");
        type(a, R.id.passwordTxt3, "ana00000");

        click(a, R.id.loginBtn);
        // A refused login writes nothing under userData.
        waitForToast(R.string.errorLoggingIn);
        assertFalse(prefs().contains(app().getString(R.string.userData)));

        type(a, R.id.passwordTxt3, "ana12345");
        click(a, R.id.loginBtn);
        assertLoggedIn(a, "ana@yapp.test");
    }

    @Test
    public void lostPasswordMailsAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.emailTxt2, "carlos@yapp.test");

        // A known address gets a success AlertDialog and exactly one outbox row addressed to it.
        click(a, R.id.lostPasswordBtn);
        String success = app().getString(R.string.successSendingEmail);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // getMessage returns a CharSequence, so String.valueOf makes it comparable; a null
            // message becomes "null" and just fails the match.
            return d != null && d.isShowing() && success.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        assertEquals(1, Store.where("outbox", "Para", "carlos@yapp.test").size());

        type(a, R.id.emailTxt2, "nadie@yapp.test");
        click(a, R.id.lostPasswordBtn);
        waitForToast(R.string.errorEmail);
        // The unknown address adds no mail: the whole outbox still holds only the first one.
        assertEquals(1, Store.table("outbox").length());
    }

    @Test
    public void facebookAnswerForAKnownFacebookUserLogsHerIn() throws Exception {
        // Initialises the SDK with the app's Facebook id so the Facebook button can start the
        // Facebook login activity under Robolectric.
        FacebookSdk.setApplicationId(app().getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(app());
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();

        click(a, R.id.loginFbBtn3);

        // Facebook's answer as its login screen hands it back: the request it was given, signed in.
        ShadowActivity.IntentForResult fb = shadowOf(a).getNextStartedActivityForResult();
        // The request Facebook was given is read back from the started intent so the answer can be
        // built for that same request.
        Parcelable request = fb.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "10150000000000003",
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // createTokenResult is not public, so it is looked up by reflection and made accessible;
        // it builds the result object for a granted token.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        // Delivers the answer as if the Facebook activity had returned RESULT_OK to the sign-up
        // screen.
        shadowOf(a).receiveResult(fb.intent, Activity.RESULT_OK, answer);

        assertLoggedIn(a, "maria@yapp.test");
        assertEquals(3, Store.table("users").length());
    }
}
