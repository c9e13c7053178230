package com.pririlio.onconnect.api.activity.model;

/**
 * "About" part of a server activity. The app reads nothing from it: the activity list parser
 * never fills it.
 */
public class About {
}
