// Stand-in for the stravazpot Strava client, which no registry serves: the answer to an upload.
// The app only checks that the upload did not throw, so no field is kept.
package com.sweetzpot.stravazpot.upload.model;

public class UploadStatus {
}
