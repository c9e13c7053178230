// Stand-in for the stravazpot Strava client, which no registry serves: the athlete a token
// belongs to. The app only checks that one came back, so no field is kept.
package com.sweetzpot.stravazpot.athlete.model;

public class Athlete {
}
