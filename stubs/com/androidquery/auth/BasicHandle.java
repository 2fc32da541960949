/*
 * Stand-in for com.androidquery.auth.BasicHandle, which the served android-query 0.25.9 jar lacks:
 * an AccountHandle of that jar written from the app's callers.
 */
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * HTTP Basic authentication for AQuery requests: every request made with this handle carries an
 * {@code Authorization: Basic ...} header built from the user name and password.
 */
public class BasicHandle extends AccountHandle {

    private final String token;

    public BasicHandle(String username, String password) {
        try {
            token = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The credentials are given up front, so there is never a sign-in to wait for. */
    @Override
    public boolean authenticated() {
        return true;
    }

    /** Nothing to fetch: AQuery asks only when {@link #authenticated()} is false. */
    @Override
    protected void auth() {
    }

    /** Basic credentials do not expire; a rejected request is answered as it is. */
    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return false;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
        request.addHeader("Authorization", "Basic " + token);
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", "Basic " + token);
    }
}
