package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the invite screen of Google App Invites (not on the registries here): it takes the
 * intent that AppInviteInvitation.IntentBuilder builds and answers as that screen does once the
 * user sends, RESULT_OK with the ids of the invitations. No invitation leaves this machine.
 */
public class AppInviteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("AppInvite", "invitation for " + getIntent().getParcelableExtra("link"));
        setResult(RESULT_OK, new Intent().putExtra(AppInviteInvitation.EXTRA_IDS,
                new String[] { UUID.randomUUID().toString() }));
        finish();
    }
}
