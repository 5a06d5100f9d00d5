package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google App Invites (not on the registries here): the intent it builds opens the
 * stand-in invite screen (AppInviteActivity), whose result carries the ids read back here.
 */
public class AppInviteInvitation {
    private static final String ACTION = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    static final String EXTRA_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = result != null ? result.getStringArrayExtra(EXTRA_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setEmailSubject(String subject) {
            intent.putExtra("subject", subject);
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String html) {
            intent.putExtra("html", html);
            return this;
        }

        public IntentBuilder setDeepLink(Uri link) {
            intent.putExtra("link", link);
            return this;
        }

        public IntentBuilder setAndroidMinimumVersionCode(int versionCode) {
            intent.putExtra("minVersion", versionCode);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
