package com.pririlio.onconnect.api.activity.model;

/**
 * Tags of a server activity. The app reads nothing from them: the activity list parser never
 * fills them.
 */
public class Tags {
}
