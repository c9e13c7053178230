package com.pririlio.onconnect.api.activity.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity model whose dates are kept as strings. Instances sort by start date through compareTo.
 */
public class Activity implements Comparable<Activity> {


    protected String id;
    protected String startdate;
    protected int sportid;
    protected String libelle;
    protected DataSummary datasummary;
    protected About about;
    protected int manual;
    protected Tags tags;
    protected int devicemodelid;
    protected String createdat;

    protected String shareToken;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public int getSportid() {
        return sportid;
    }

    public void setSportid(int sportid) {
        this.sportid = sportid;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    /**
     * Creates an empty DataSummary on first access, so callers never receive null from this
     * getter.
     */
    public DataSummary getDatasummary() {
        if (datasummary == null) {
            datasummary = new DataSummary();
        }
        return datasummary;
    }

    public void setDatasummary(DataSummary datasummary) {
        this.datasummary = datasummary;
    }

    public About getAbout() {
        return about;
    }

    public void setAbout(About about) {
        this.about = about;
    }

    public int getManual() {
        return manual;
    }

    public void setManual(int manual) {
        this.manual = manual;
    }

    public Tags getTags() {
        return tags;
    }

    public void setTags(Tags tags) {
        this.tags = tags;
    }

    public int getDevicemodelid() {
        return devicemodelid;
    }

    public void setDevicemodelid(int devicemodelid) {
        this.devicemodelid = devicemodelid;
    }

    public String getCreatedat() {
        return createdat;
    }

    public void setCreatedat(String createdat) {
        this.createdat = createdat;
    }


    /**
     * Permet de trier les timelines par date de début d'activité
     */
    @Override
    public int compareTo(Activity timeline) {


        try {

            // Start dates must match "yyyy-MM-dd HH:mm:ss" (LinkData's STARTDATE), for example
            // "2020-03-05 14:07:00". A new formatter is made on every call, so no SimpleDateFormat
            // instance is shared between threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // An activity with a null start date sorts before any other activity; a null in the
            // argument sorts after this one. Equal dates, or two null start dates, return 0.
            if (getStartdate() != null) {
                Date date1 = dateFormat.parse(getStartdate());
                if (timeline.getStartdate() != null) {
                    Date date2 = dateFormat.parse(timeline.getStartdate());
                    if (date1.compareTo(date2) == 0) {
                        return 0;
                    } else if (date1.compareTo(date2) < 0) {
                        return -1;
                    }
                }
                return 1;

            }
            return timeline.getStartdate() == null ? 0 : -1;


        } catch (Exception e) {

            // Any parse failure or other exception makes the two activities compare as equal (0).
            return 0;


        }


    }

    public void setShareToken(String token) {
        shareToken = token;
    }

    public String getShareToken() {
        return shareToken;
    }


}
