/*
 * Keeps one process-wide SportManager, built on the first getInstance call, whose constructor
 * fills a fixed list of 28 sports. Screens look sports up by server id through getSportById, and
 * the sport dialog reads the shared list and records the user's pick with setSelectedSport.
 * Because the list and its Sport objects are shared, any reordering or flag the dialog sets is
 * seen by every later caller for the life of the process.
 */
package com.pririlio.onconnect.application;

import com.pririlio.onconnect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sports an activity can carry (the server's sport ids the app knows) with their name and
 * icons, plus the sport currently picked in the sport dialog.
 */
public class SportManager {

    /**
     * One sport: its server id, the string of its name and its icon in the normal and pressed
     * states. isPrefered and occurence are set by the sport dialog to put the user's favourite
     * sports first.
     */
    public static class Sport {
        /**
         * Matched by getSportById. The 28 ids added in the constructor are all distinct, so a
         * lookup has at most one hit.
         */
        public int id;
        public int idRessName;
        public int idDrawableNormal;
        /**
         * Shown while the sport's button is pressed; idDrawableNormal is shown otherwise.
         */
        public int idDrawablePressed;
        /**
         * These two fields are public and mutable on objects the singleton holds, so values set by
         * one opening of the dialog are still there at the next.
         */
        public boolean isPrefered = false;
        public int occurence = 0;

        public Sport(int id, int idRessName, int idDrawableNormal, int idDrawablePressed) {
            this.id = id;
            this.idRessName = idRessName;
            this.idDrawableNormal = idDrawableNormal;
            this.idDrawablePressed = idDrawablePressed;
        }
    }

    /**
     * Null until the first getInstance call.
     */
    private static SportManager sInstance;

    /**
     * Final only as a reference: its entries and their order can still change, since getListSport
     * hands out this same list.
     */
    private final List<Sport> mListSport = new ArrayList<Sport>();
    /**
     * Null until setSelectedSport is called. The setter takes any Sport, including null or one not
     * in mListSport.
     */
    private Sport mSelectedSport;

    private SportManager() {
        // Ids of ActivityTypeAdapterPririlio, which are also WsConst.myPririlioSportIds
        mListSport.add(new Sport(121, R.string.SportRun, R.drawable.ic_sport_run, R.drawable.ic_sport_run_pressed));
        mListSport.add(new Sport(113, R.string.SportWalk, R.drawable.ic_sport_walk, R.drawable.ic_sport_walk_pressed));
        mListSport.add(new Sport(168, R.string.SportHike, R.drawable.ic_sport_hike, R.drawable.ic_sport_hike_pressed));
        mListSport.add(new Sport(126, R.string.SportTrailRunning, R.drawable.ic_sport_trail_running, R.drawable.ic_sport_trail_running_pressed));
        mListSport.add(new Sport(381, R.string.SportCycling, R.drawable.ic_sport_cycling, R.drawable.ic_sport_cycling_pressed));
        mListSport.add(new Sport(385, R.string.SportRoadCycling, R.drawable.ic_sport_road_cycling, R.drawable.ic_sport_road_cycling_pressed));
        mListSport.add(new Sport(388, R.string.SportMountainBike, R.drawable.ic_sport_mountain_bike, R.drawable.ic_sport_mountain_bike_pressed));
        mListSport.add(new Sport(77, R.string.SportTriathlon, R.drawable.ic_sport_triathlon, R.drawable.ic_sport_triathlon_pressed));
        mListSport.add(new Sport(301, R.string.SportSailing, R.drawable.ic_sport_sailing, R.drawable.ic_sport_sailing_pressed));
        mListSport.add(new Sport(153, R.string.SportClimbing, R.drawable.ic_sport_climbing, R.drawable.ic_sport_climbing_pressed));
        mListSport.add(new Sport(185, R.string.SportSnowboard, R.drawable.ic_sport_snowboard, R.drawable.ic_sport_snowboard_pressed));
        mListSport.add(new Sport(176, R.string.SportAlpineSki, R.drawable.ic_sport_alpine_ski, R.drawable.ic_sport_alpine_ski_pressed));
        mListSport.add(new Sport(91, R.string.SportFitness, R.drawable.ic_sport_fitness, R.drawable.ic_sport_fitness_pressed));
        mListSport.add(new Sport(360, R.string.SportBmx, R.drawable.ic_sport_bmx, R.drawable.ic_sport_bmx_pressed));
        mListSport.add(new Sport(273, R.string.SportKitesurf, R.drawable.ic_sport_kitesurf, R.drawable.ic_sport_kitesurf_pressed));
        mListSport.add(new Sport(265, R.string.SportKayak, R.drawable.ic_sport_kayak, R.drawable.ic_sport_kayak_pressed));
        mListSport.add(new Sport(98, R.string.SportWorkout, R.drawable.ic_sport_workout, R.drawable.ic_sport_workout_pressed));
        mListSport.add(new Sport(200, R.string.SportHorseRiding, R.drawable.ic_sport_horse_riding, R.drawable.ic_sport_horse_riding_pressed));
        mListSport.add(new Sport(173, R.string.SportSnowshoe, R.drawable.ic_sport_snowshoe, R.drawable.ic_sport_snowshoe_pressed));
        mListSport.add(new Sport(374, R.string.SportSkateboard, R.drawable.ic_sport_skateboard, R.drawable.ic_sport_skateboard_pressed));
        mListSport.add(new Sport(395, R.string.SportTreadmill, R.drawable.ic_sport_treadmill, R.drawable.ic_sport_treadmill_pressed));
        mListSport.add(new Sport(367, R.string.SportInlineSkating, R.drawable.ic_sport_inline_skating, R.drawable.ic_sport_inline_skating_pressed));
        mListSport.add(new Sport(110, R.string.SportIndoorCycling, R.drawable.ic_sport_indoor_cycling, R.drawable.ic_sport_indoor_cycling_pressed));
        mListSport.add(new Sport(398, R.string.SportRowingMachine, R.drawable.ic_sport_rowing_machine, R.drawable.ic_sport_rowing_machine_pressed));
        mListSport.add(new Sport(320, R.string.SportGolf, R.drawable.ic_sport_golf, R.drawable.ic_sport_golf_pressed));
        mListSport.add(new Sport(263, R.string.SportRowing, R.drawable.ic_sport_rowing, R.drawable.ic_sport_rowing_pressed));
        mListSport.add(new Sport(280, R.string.SportWindsurf, R.drawable.ic_sport_windsurf, R.drawable.ic_sport_windsurf_pressed));
        mListSport.add(new Sport(397, R.string.SportCrossfit, R.drawable.ic_sport_crossfit, R.drawable.ic_sport_crossfit_pressed));
    }

    /**
     * Synchronized so two threads calling this at once cannot each build a manager and end up with
     * different lists and selections.
     */
    public static synchronized SportManager getInstance() {
        if (sInstance == null) {
            sInstance = new SportManager();
        }
        return sInstance;
    }

    /**
     * The shared list itself, not a copy: the sport dialog sorts it in place.
     */
    public List<Sport> getListSport() {
        return mListSport;
    }

    /**
     * @return the sport with this server id, or null when the app does not know it
     */
    public Sport getSportById(int id) {
        // Linear scan, so the result does not depend on the list's order after a sort. For
        // example, 381 gives the cycling entry wherever it now sits, and an id such as 0 gives
        // null.
        for (Sport sport : mListSport) {
            if (sport.id == id) {
                return sport;
            }
        }
        return null;
    }

    public Sport getSelectedSport() {
        return mSelectedSport;
    }

    /**
     * Only the reference is stored. Changes later made to the same Sport object, such as its
     * occurence, show through getSelectedSport.
     */
    public void setSelectedSport(Sport sport) {
        mSelectedSport = sport;
    }
}
