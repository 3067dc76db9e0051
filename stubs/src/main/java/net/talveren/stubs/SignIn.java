// Stand-in for the platform's sign-in service, a sign-in service that is not rebuilt: it signs a
// given user in by storing the user id and an access token where the library reads its session.
package net.talveren.stubs;

import android.content.Context;

import java.util.UUID;

public class SignIn {
    public static void signIn(Context context, String userId) {
        context.getSharedPreferences("gree_session", Context.MODE_PRIVATE).edit()
                .putString("user_id", userId)
                .putString("access_token", UUID.randomUUID().toString())
                .commit();
    }
}
