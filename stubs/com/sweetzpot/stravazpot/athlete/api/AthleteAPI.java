// Stand-in for the stravazpot Strava client, which no registry serves: reads the athlete the
// configured token belongs to.
package com.sweetzpot.stravazpot.athlete.api;

import com.sweetzpot.stravazpot.athlete.model.Athlete;
import com.sweetzpot.stravazpot.common.api.StravaAPI;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

public class AthleteAPI extends StravaAPI {

    public AthleteAPI(StravaConfig config) {
        super(config);
    }

    public RetrieveCurrentAthleteRequest retrieveCurrentAthlete() {
        return new RetrieveCurrentAthleteRequest();
    }

    public class RetrieveCurrentAthleteRequest {

        private RetrieveCurrentAthleteRequest() {
        }

        /**
         * GET api/v3/athlete; throws when the server refuses the token.
         */
        public Athlete execute() {
            return request("GET", "api/v3/athlete", null, null, json -> new Athlete());
        }
    }
}
