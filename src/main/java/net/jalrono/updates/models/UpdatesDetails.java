/*
 * Gson model of the server's latest release: the code is used for comparisons, the name and HTML
 * changelog for display, and the link for downloading.
 */
package net.jalrono.updates.models;

import com.google.gson.annotations.SerializedName;

public class UpdatesDetails {
    @SerializedName("versionCode")
    public int versionCode;
    @SerializedName("versionName")
    public String versionName;
    @SerializedName("changelog")
    public String changelog;
    @SerializedName("downloadUrl")
    public String downloadUrl;
}
