/*
 * Shows a full-screen update notice whose only action opens the download link. open starts it in a
 * fresh task. onCreate takes the version name and link from the intent, falls back to the last
 * values VersionCheck holds, and passes the link through UpdateGate.resolveDownloadUrl. If either
 * value is still missing, it fetches the policy and updates the label and the download target from
 * the reply.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateRequiredActivity extends BaseActivity{
  public static final String EXTRA_LATEST_NAME = "latest_name";
  public static final String EXTRA_DOWNLOAD_URL = "download_url";

  private TextView tvLatest;
  /**
   * Starts blank and is set in onCreate, and again by the policy callback, always from
   * resolveDownloadUrl.
   */
  private String downloadUrl = "";

  /**
   * Null arguments become blank extras, which onCreate treats as missing. NEW_TASK with CLEAR_TASK
   * replaces the current task, so no earlier screen stays behind this one; a failure to start is
   * swallowed.
   */
  public static void open(Context c, String latestName, String downloadUrl) {
    try {
      Intent i = new Intent(c, UpdateRequiredActivity.class);
      i.putExtra(EXTRA_LATEST_NAME, latestName==null ? "" : latestName);
      i.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl==null ? "" : downloadUrl);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      c.startActivity(i);
    } catch (Throwable ignored) {}
  }

  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    scaffold(Lang.t(this,"upd_title"), false, false);

    // getStringExtra returns null for an absent extra, so both values are null-checked before use.
    String latest = getIntent()==null ? "" : getIntent().getStringExtra(EXTRA_LATEST_NAME);
    String link = getIntent()==null ? "" : getIntent().getStringExtra(EXTRA_DOWNLOAD_URL);
    // A launch without extras falls back to the last values known to VersionCheck.
    if (latest == null || latest.isEmpty()) latest = VersionCheck.lastLatestName();
    if (link == null || link.isEmpty()) link = VersionCheck.lastDownloadUrl();
    downloadUrl = UpdateGate.resolveDownloadUrl(link);

    body.addView(Ui.spacer(this,24));
    TextView icon = Ui.tv(this,"⬇️",54,Ui.INK,false);
    icon.setGravity(Gravity.CENTER);
    body.addView(icon);
    body.addView(Ui.spacer(this,12));

    TextView h = Ui.tv(this,Lang.t(this,"upd_title"),20,Ui.INK,true);
    h.setGravity(Gravity.CENTER);
    body.addView(h);
    body.addView(Ui.spacer(this,8));

    tvLatest = Ui.tv(this,latestLine(latest),15,Ui.MUTED,false);
    tvLatest.setGravity(Gravity.CENTER);
    // The latest-version line is hidden while no version name is known.
    tvLatest.setVisibility(latest==null || latest.isEmpty() ? View.GONE : View.VISIBLE);
    body.addView(tvLatest);

    body.addView(Ui.spacer(this,10));
    TextView note = Ui.tv(this,Lang.t(this,"upd_note"),14,Ui.MUTED,false);
    note.setGravity(Gravity.CENTER);
    body.addView(note);

    body.addView(Ui.spacer(this,22));
    Button b1 = Ui.btn(this,Lang.t(this,"upd_now"),true);
    b1.setTextSize(17);
    b1.setOnClickListener(new android.view.View.OnClickListener(){
      @Override public void onClick(android.view.View v){ VersionCheck.openDownload(UpdateRequiredActivity.this, downloadUrl); }
    });
    body.addView(b1, Ui.matchWrap(4));

    // If the launch carried no version info, fill the card and the
    // Update-now target from the server policy.
    if (latest == null || latest.isEmpty() || link == null || link.isEmpty()) {
      final String latestFallback = latest;
      VersionCheck.fetchPolicy(this, (blockBelow, softBelow, latestName, url) -> {
        // The fetched url replaces the download target, even one that came with the intent, and is
        // checked by resolveDownloadUrl again.
        downloadUrl = UpdateGate.resolveDownloadUrl(url);
        if (latestName != null && !latestName.isEmpty()) {
          tvLatest.setText(latestLine(latestName)); tvLatest.setVisibility(View.VISIBLE);
        } else if (latestFallback != null && !latestFallback.isEmpty()) {
          tvLatest.setText(latestLine(latestFallback));
        }
      });
    }
  }

  private String latestLine(String name){
    return Lang.t(this,"upd_latest")+" "+(name==null ? "" : name);
  }

  /**
   * Back does nothing here, because the method neither calls super nor finishes.
   */
  @Override public void onBackPressed(){}
}
