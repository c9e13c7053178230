// Stand-in for the stravazpot Strava client, which no registry serves: exchanges an authorization
// code for an access token.
package com.sweetzpot.stravazpot.authenticaton.api;

import com.sweetzpot.stravazpot.authenticaton.model.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.model.LoginResult;
import com.sweetzpot.stravazpot.authenticaton.model.Token;
import com.sweetzpot.stravazpot.common.api.AuthenticationConfig;
import com.sweetzpot.stravazpot.common.api.StravaAPI;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AuthenticationAPI extends StravaAPI {

    public AuthenticationAPI(AuthenticationConfig config) {
        super(config);
    }

    public TokenRequest getTokenForApp(AppCredentials credentials) {
        return new TokenRequest(credentials);
    }

    public class TokenRequest {

        private final AppCredentials mCredentials;
        private String mCode;

        private TokenRequest(AppCredentials credentials) {
            mCredentials = credentials;
        }

        public TokenRequest withCode(String code) {
            mCode = code;
            return this;
        }

        /**
         * POST oauth/token with the form client_id, client_secret and code; reads access_token
         * from the JSON answer.
         */
        public LoginResult execute() {
            String form = "client_id=" + mCredentials.getClientID()
                    + "&client_secret=" + URLEncoder.encode(mCredentials.getClientSecret(), StandardCharsets.UTF_8)
                    + "&code=" + URLEncoder.encode(mCode, StandardCharsets.UTF_8);
            return request("POST", "oauth/token", "application/x-www-form-urlencoded",
                    form.getBytes(StandardCharsets.UTF_8),
                    json -> new LoginResult(new Token(json.getString("access_token"))));
        }
    }
}
