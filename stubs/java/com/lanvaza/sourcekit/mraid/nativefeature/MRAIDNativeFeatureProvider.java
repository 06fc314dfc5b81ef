// Stand-in for the MRAID kit, which can't be had here: each native feature starts the plain
// Android intent, or download, that does it.
package com.lanvaza.sourcekit.mraid.nativefeature;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;

import com.lanvaza.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

import org.json.JSONObject;

public class MRAIDNativeFeatureProvider {

    private final Context context;

    /**
     * The stub ignores nativeFeatureManager, so each method below acts without checking that its
     * feature is supported, while the MRAID kit's provider checks with its manager before acting.
     */
    public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager nativeFeatureManager) {
        this.context = context;
    }

    public void callTel(String url) {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    public void sendSms(String url) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    public void openBrowser(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void playVideo(String url) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
    }

    // eventJSON as MRAID gives it: description, location, start and end (ISO 8601 or milliseconds)
    public void createCalendarEvent(String eventJSON) {
        try {
            JSONObject event = new JSONObject(eventJSON);
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, event.optString("description"))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"));
            if (event.has("start")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time(event.getString("start")));
            }
            if (event.has("end")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time(event.getString("end")));
            }
            start(intent);
        } catch (Exception e) {
            android.util.Log.w("MRAID", "Bad calendar event: " + eventJSON, e);
        }
    }

    public void storePicture(String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    private static long time(String value) {
        return value.matches("\\d+") ? Long.parseLong(value) : java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli();
    }

    private void start(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
