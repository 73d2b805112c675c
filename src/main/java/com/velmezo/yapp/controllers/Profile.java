/*
 * Profile is a lazily created singleton that runs the app's profile requests in the background:
 * editing the user's info, password and photo, and loading the ticket list and the user's own
 * record. Each public entry method builds one inner AsyncTask and executes it. The task's
 * doInBackground calls ApiConnection on a worker thread and records a success flag plus an error
 * type. Its onPostExecute then runs on the UI thread, parses the JSON reply, updates the User
 * singleton or the shared preferences file, and reports problems with toasts. The three update
 * paths check connectivity first and show a blocking progress dialog; the two load paths do
 * neither and share the outer preferences editor.
 */
package com.velmezo.yapp.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velmezo.yapp.EditPasswordActivity;
import com.velmezo.yapp.EditProfileActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.SplashActivity;
import com.velmezo.yapp.fragments.MisTiquetesFragment;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;

public class Profile {
    /**
     * Holds the one instance handed out by getInstance; it is created on the first call and reused
     * afterwards.
     */
    private static Profile instance = null;

    /**
     * Each field holds the last task started of its kind. Starting a new one replaces the
     * reference but does not cancel the earlier task.
     */
    private UpdateInfoTask updateInfoTask = null;
    private UpdateProfilePhotoTask updateProfilePhotoTask = null;
    private LoadTicketsTask loadTicketsTask = null;
    private LoadMeTask loadMeTask = null;
    private UpdatePasswordTask updatePasswordTask = null;

    /**
     * The preferences file is opened once in the constructor. The editor below is shared by the
     * inner tasks, which write through it and commit on the UI thread.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    protected Profile()
    {
        // Uses the application context from AndroidPlatformModule, so that context must be
        // available before the first getInstance call.
        sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    //Getters
    public LoadTicketsTask getLoadTicketsTask() {
        // Null until refreshTickets has run once; after that it is the most recent task, which a
        // caller can query for its status or cancel.
        return loadTicketsTask;
    }
    public LoadMeTask getLoadMeTask() {
        return loadMeTask;
    }

    //TASKS
    public class UpdatePasswordTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Sends a password change and, on success, closes the edit screen. It must be constructed
         * on the UI thread because the constructor creates and shows a dialog.
         */
        private EditPasswordActivity editPasswordActivity;
        private ProgressDialog progDialog;

        private String currentPassword;
        private String newPassword;

        /**
         * jsonString keeps the raw reply for onPostExecute. errorType is 0 for no error, 1 for an
         * HttpClientErrorException (Spring raises it for 4xx responses) and 2 for any other
         * exception.
         */
        private String jsonString = "";
        private int errorType = 0;

        UpdatePasswordTask(EditPasswordActivity editPasswordActivity, String currentPassword, String newPassword) {
            this.editPasswordActivity = editPasswordActivity;
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;

            // The dialog appears as soon as the task is constructed, before execute. It is
            // non-cancelable, so the user cannot dismiss it while the request is in flight.
            progDialog = new ProgressDialog(this.editPasswordActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.editPasswordActivity.getResources().getString(R.string.updatingProgressTitle));
            progDialog.setMessage(this.editPasswordActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts true and is cleared only by one of the catch blocks, which also set
            // errorType.
            Boolean success = true;

            try {
                jsonString = ApiConnection.updatePassword(currentPassword,newPassword);
            } catch (HttpClientErrorException httpClientErrorException) {
                success = false;
                errorType = 1;
            } catch (Exception ex) {
                success = false;
                errorType = 2;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The dialog is dismissed before any branch runs, so every outcome, including each
            // toast, is shown with the dialog gone.
            progDialog.dismiss();

            if (success) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);

                if(jsonResponse != null) {
                    // The reply flags are checked in order. "creado" true means saved, and the
                    // screen closes. Otherwise "existe" false is read as a wrong current password.
                    // Anything else is a generic save error. Example:
                    // {"creado":false,"existe":false} shows invalidCurrentPassword.
                    if (ApiConnection.getBoolean("creado",jsonResponse)) {
                        editPasswordActivity.onBackPressed();
                    } else if(!ApiConnection.getBoolean("existe",jsonResponse)){
                        Toast.makeText(editPasswordActivity, R.string.invalidCurrentPassword, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(editPasswordActivity, R.string.errorSaving, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A reply that could not be parsed into an object is reported as a data-saving
                    // error.
                    Toast.makeText(editPasswordActivity, R.string.errorSavingData, Toast.LENGTH_LONG).show();
                }
            } else {
                // Failure messages depend on errorType: 1 shows the server-connection message, and
                // any other value shows the generic one.
                if(errorType == 1) {
                    Toast.makeText(editPasswordActivity, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(editPasswordActivity, R.string.errorSavingData, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public class UpdateProfilePhotoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Uploads the given photo bytes and, on success, stores the new image URL on User and
         * shows it in the edit screen's profile image view.
         */
        private EditProfileActivity editProfileActivity;
        private ProgressDialog progDialog;

        private byte[] photo;
        private String jsonString = "";
        private int errorType = 0;

        UpdateProfilePhotoTask(EditProfileActivity editProfileActivity, byte[] photo) {
            this.editProfileActivity = editProfileActivity;
            this.photo = photo;

            progDialog = new ProgressDialog(this.editProfileActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.editProfileActivity.getResources().getString(R.string.updatingProgressTitle));
            progDialog.setMessage(this.editProfileActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = true;

            try {
                // The byte array is passed as given; any resizing or encoding must already have
                // happened before updatePhoto was called.
                jsonString = ApiConnection.updatePhoto(this.photo);
            } catch (HttpClientErrorException httpClientErrorException) {
                success = false;
                errorType = 1;
            } catch (Exception ex) {
                ex.printStackTrace();
                success = false;
                errorType = 2;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progDialog.dismiss();

            if (success) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);

                if(jsonResponse != null) {
                    // On "creada" true, the "imagen" URL is read. The User record, image view and
                    // success toast are updated only when that URL is non-empty. An empty URL
                    // leaves everything unchanged and shows no message.
                    if (ApiConnection.getBoolean("creada",jsonResponse)) {
                        String imageUrl = ApiConnection.getString("imagen",jsonResponse);
                        if(!imageUrl.equals("")) {
                            User.getInstance().setImagen_Perfil(imageUrl);
                            // Glide's later load(...) call sets the model that is used, so the
                            // view is filled from the URL just stored on User.
                            Glide.with(editProfileActivity)
                                    .load(R.drawable.user)
                                    .load(User.getInstance().getImagen_Perfil())
                                    .into(editProfileActivity.getProfileImg());
                            Toast.makeText(editProfileActivity, R.string.successSavingPhoto, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(editProfileActivity, R.string.errorSaving, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(editProfileActivity, R.string.errorSavingPhoto, Toast.LENGTH_LONG).show();
                }
            } else {
                if(errorType == 1) {
                    Toast.makeText(editProfileActivity, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(editProfileActivity, R.string.errorSavingPhoto, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public class UpdateInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Saves name, username, gender and birthdate. On success it copies them into User and
         * restarts from SplashActivity.
         */
        private EditProfileActivity editProfileActivity;
        private ProgressDialog progDialog;

        private String firstName;
        private String lastName;
        private String user;
        /**
         * The gender is an integer id, passed unchanged to the API and later to setId_Genero.
         */
        private int gender;
        private Date birthdate;

        private String jsonString = "";
        private int errorType = 0;

        UpdateInfoTask(EditProfileActivity editProfileActivity, String firstName, String lastName, String user, int gender, Date birthdate)
        {
            this.editProfileActivity = editProfileActivity;
            this.firstName = firstName;
            this.lastName = lastName;
            this.user = user;
            this.gender = gender;
            this.birthdate = birthdate;

            progDialog = new ProgressDialog(this.editProfileActivity);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle(this.editProfileActivity.getResources().getString(R.string.updatingProgressTitle));
            progDialog.setMessage(this.editProfileActivity.getResources().getString(R.string.waitProgressText));
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(false);
            progDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = true;

            try {
                // Formatting happens inside the try, so an exception from getDateToSaveString is
                // reported like any other failure, with errorType 2.
                String birthdateFormatted = User.getInstance().getDateToSaveString(this.birthdate);
                jsonString = ApiConnection.updateInfo(firstName,lastName,user,gender,birthdateFormatted);
            } catch (HttpClientErrorException httpClientErrorException) {
                success = false;
                errorType = 1;
            } catch (Exception ex) {
                success = false;
                errorType = 2;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progDialog.dismiss();

            if (success) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);

                if(jsonResponse != null) {
                    // When "value" is true, User is updated from the values that were submitted,
                    // not from the server reply. The full name joins the two parts with one space;
                    // for example, "Ana" and "Ruiz" become "Ana Ruiz".
                    if (ApiConnection.getBoolean("value",jsonResponse)) {
                        User.getInstance().setNombre_Completo(this.firstName + " " + this.lastName);
                        User.getInstance().setNombre_Usuario(this.user);
                        User.getInstance().setId_Genero(this.gender);
                        User.getInstance().setFecha_Nacimiento(this.birthdate);
                        // The edit screen is closed before SplashActivity is started. CLEAR_TOP
                        // with SINGLE_TOP means that if a SplashActivity is already in the task,
                        // the activities above it are cleared and that instance is reused.
                        editProfileActivity.onBackPressed();
                        Intent intent = new Intent(editProfileActivity, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        editProfileActivity.startActivity(intent);
                    } else {
                        Toast.makeText(editProfileActivity, R.string.errorSaving, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(editProfileActivity, R.string.errorSavingData, Toast.LENGTH_LONG).show();
                }
            } else {
                if(errorType == 1) {
                    Toast.makeText(editProfileActivity, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(editProfileActivity, R.string.errorSavingData, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public class LoadTicketsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The fragment may be null. In that case a successful load only refreshes the cached JSON
         * in preferences.
         */
        MisTiquetesFragment misTiquetesFragment;

        private String jsonString = "";
        private int errorType = 0;

        LoadTicketsTask(MisTiquetesFragment misTiquetesFragment) {
            this.misTiquetesFragment = misTiquetesFragment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = true;

            try {
                // Unlike the update tasks, this one has no progress dialog and holds no activity,
                // so its messages use the application context.
                jsonString = ApiConnection.getTickets(0);
            } catch (HttpClientErrorException httpClientErrorException) {
                success = false;
                errorType = 1;
            } catch (Exception ex) {
                success = false;
                errorType = 2;
            }

            return success;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if(this.misTiquetesFragment != null) {
                    // With a fragment present, a LoadMeTask is also started here, so the user
                    // record is refreshed alongside the tickets. That task finishes on its own
                    // later.
                    refreshMe(this.misTiquetesFragment);
                    misTiquetesFragment.setFirstTime(false);
                    // The raw reply is stored under the key named by R.string.ticketsJson. commit
                    // writes synchronously, so the cache is on disk before the fragment is filled.
                    editor.putString(
                            AndroidPlatformModule.getApplicationContext().getString(R.string.ticketsJson),
                            jsonString
                    );
                    editor.commit();

                    // The fragment receives the same string it was cached with and then rebuilds
                    // its list from it.
                    misTiquetesFragment.setTicketsJsonString(jsonString);
                    misTiquetesFragment.fillTickets();
                } else {
                    editor.putString(
                            AndroidPlatformModule.getApplicationContext().getString(R.string.ticketsJson),
                            jsonString
                    );
                    editor.commit();
                }
            } else {
                if(errorType == 1) {
                    // Failure toasts follow the same errorType mapping as the update tasks but use
                    // the loading-data message for other errors.
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(), R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(), R.string.errorLoadingData, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    public class LoadMeTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Fetches the signed-in user's record and caches it in preferences.
         */
        MisTiquetesFragment misTiquetesFragment;

        private String jsonString = "";
        private int errorType = 0;

        LoadMeTask(MisTiquetesFragment misTiquetesFragment) {
            this.misTiquetesFragment = misTiquetesFragment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = true;

            try {
                jsonString = ApiConnection.getMe();
            } catch (HttpClientErrorException httpClientErrorException) {
                success = false;
                errorType = 1;
            } catch (Exception ex) {
                success = false;
                errorType = 2;
            }

            return success;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // The reply is expected to hold a "value" array whose first element is the user
                // record, for example {"value":[{...}]}.
                JSONArray jsonMeArray = ApiConnection.getJsonArrayFromObject("value", ApiConnection.getJsonResponse(jsonString));

                // If either the array or its first element is null, nothing is stored and no
                // message is shown.
                if(jsonMeArray != null) {
                    JSONObject jObj = ApiConnection.getJsonObjectFromArray(0, jsonMeArray);

                    if (jObj != null) {
                        // The record is committed under the R.string.userData key before setAll is
                        // called, so anything setAll reads from these preferences already sees the
                        // new data.
                        editor.putString(
                                AndroidPlatformModule.getApplicationContext().getString(R.string.userData),
                                jObj.toString()
                        );
                        editor.commit();

                        User.getInstance().setAll();
                    }
                }
            } else {
                if(errorType == 1) {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(), R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(), R.string.errorLoadingData, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //USER'S INFORMATION
    public void updateInfo(EditProfileActivity editProfileActivity, String firstName, String lastName, String user, int gender, Date birthdate) {
        // Only the three update paths check isOnline first. When offline they show
        // noInternetConnection, and no task or dialog is created.
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            updateInfoTask = new UpdateInfoTask(editProfileActivity,firstName,lastName,user,gender,birthdate);
            updateInfoTask.execute((Void) null);
        } else {
            Toast.makeText(editProfileActivity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * This follows the same pattern as updateInfo: a connectivity check, then a new task whose
     * constructor shows the dialog immediately.
     */
    public void updatePassword(EditPasswordActivity editPasswordActivity, String currentPassword, String newPassword) {
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            updatePasswordTask = new UpdatePasswordTask(editPasswordActivity, currentPassword, newPassword);
            updatePasswordTask.execute((Void) null);
        } else {
            Toast.makeText(editPasswordActivity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The photo upload is started only when online; the task keeps the given activity so it can
     * update its image view when the reply arrives.
     */
    public void updatePhoto(EditProfileActivity editProfileActivity,byte[] photo) {
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            updateProfilePhotoTask = new UpdateProfilePhotoTask(editProfileActivity,photo);
            updateProfilePhotoTask.execute((Void) null);
        } else {
            Toast.makeText(editProfileActivity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * There is no connectivity check here; network problems surface as toasts from onPostExecute.
     * Pass a null fragment to only refresh the cache.
     */
    public void refreshTickets(MisTiquetesFragment misTiquetesFragment) {
        loadTicketsTask = new LoadTicketsTask(misTiquetesFragment);
        loadTicketsTask.execute((Void) null);
    }
    /**
     * This is called directly by callers and also from LoadTicketsTask after a successful ticket
     * load with a fragment present.
     */
    public void refreshMe(MisTiquetesFragment misTiquetesFragment) {
        loadMeTask = new LoadMeTask(misTiquetesFragment);
        loadMeTask.execute((Void) null);
    }
}
