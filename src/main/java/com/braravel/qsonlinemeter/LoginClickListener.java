/*
 * Handles a click on the login button. It marks each empty field with an error. Only when both
 * fields are filled does it build a login URL from the credentials, a fixed app code and the
 * activity's device id, and hand that URL to a LoginTask bound to the activity.
 */
package com.braravel.qsonlinemeter;

import android.view.View;

import com.braravel.taximeter.network.LoginTask;
import com.braravel.taximeter.util.DirectionsUrlBuilder;

/**
 * Click listener for the Login button.
 *
 * Validates that username and password fields are not empty,
 * then starts the login task.
 *
 */
class LoginClickListener implements View.OnClickListener {

    final LoginActivity loginActivity;

    LoginClickListener(LoginActivity activity) {
        loginActivity = activity;
    }

    @Override
    public void onClick(View v) {
        // The text is stored on the activity before it is checked, so the activity's username and
        // password hold the last submitted values even when validation fails.
        loginActivity.username = loginActivity.usernameField.getText().toString();
        loginActivity.password = loginActivity.passwordField.getText().toString();

        // Both-empty is tested first so both errors show together; each later branch flags only
        // its own field.
        if (loginActivity.username.equals("") && loginActivity.password.equals("")) {
            loginActivity.usernameField.setError("Username required!");
            loginActivity.passwordField.setError("Password required!");
        } else if (loginActivity.username.equals("")) {
            loginActivity.usernameField.setError("Username required!");
        } else if (loginActivity.password.equals("")) {
            loginActivity.passwordField.setError("Password required!");
        } else {
            String loginUrl = new DirectionsUrlBuilder().buildLoginUrl(
                    loginActivity.username, loginActivity.password, "APP_CODE", loginActivity.deviceId);
            new LoginTask(loginActivity).execute(new String[]{loginUrl});
        }
    }
}
