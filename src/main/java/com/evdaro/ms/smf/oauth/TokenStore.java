/*
 * Keeps a list of AccessTokens in memory and mirrors it into the private "oauth" SharedPreferences
 * file, using one instance per process. The constructor decrypts and loads every stored entry.
 * Each add or remove rewrites the whole file from the list, with key and value encrypted through
 * CryptoUtil. Lookups go by grant type and prune expired tokens that cannot be refreshed. The
 * public instance methods synchronize on the instance, so list changes and saves never interleave.
 */
package com.evdaro.ms.smf.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.evdaro.ms.smf.internal.net.CryptoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the most recent tokens from the server.
 */
public class TokenStore {

    private static final String TAG = "SMF-" + TokenStore.class.getSimpleName();
    private static TokenStore instance = null;
    /**
     * Weak so the singleton does not hold a Context; getInstance replaces it once it has been
     * cleared.
     */
    private WeakReference<Context> contextRef;
    private final SharedPreferences preferences;
    private final List<AccessToken> tokens = new ArrayList<AccessToken>();

    /**
     * Gets the singleton instance of the TokenStore.
     * @param context Context to be used
     * @return An instance of this class
     */
    public static TokenStore getInstance(Context context) {
        synchronized (TokenStore.class) {
            if (instance == null) {
                instance = new TokenStore(context.getApplicationContext());
            } else if (instance.contextRef.get() == null) {
                instance.contextRef = new WeakReference<Context>(context.getApplicationContext());
            }
        }

        return instance;
    }

    private TokenStore(Context context) {
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        preferences = context.getApplicationContext().getSharedPreferences("oauth",
                Context.MODE_PRIVATE);

        // Runs inside getInstance's class lock, before the instance is published, so the first
        // caller already sees the stored tokens.
        loadTokens();
    }

    /**
     * Fetches the cached token for the grant type provided.
     *
     * Expired tokens without a refresh token are removed from the store.
     * @param grantType The type of token that you want to fetch
     * @return The AccessToken object with the pertinent token details
     * saved.
     */
    public synchronized AccessToken getByGrantType(String grantType) {
        if (TextUtils.isEmpty(grantType)) {
            return null;
        }

        // A copy is iterated because removeToken changes the list mid-loop. The first match is
        // returned, even when expired, if it has a refresh token. For example, issuedAt 1000 with
        // expiresIn 3600 expires once the clock passes 4600 seconds; without a refresh token it is
        // removed and a later match can win.
        List<AccessToken> tokensCopy = new ArrayList<AccessToken>(tokens);
        for (AccessToken token : tokensCopy) {
            if (token == null) {
                continue;
            }

            if (TextUtils.equals(grantType, token.getGrantType())) {
                if (!token.isValid()) {
                    if (TextUtils.isEmpty(token.getRefreshToken())) {
                        removeToken(token);
                        continue;
                    }
                }

                return token;
            }
        }

        return null;
    }

    public synchronized boolean removeToken(AccessToken token) {
        // AccessToken does not override equals, so only the same instance is removed.
        boolean removed = tokens.remove(token);
        if (removed) {
            return saveTokens();
        }

        return false;
    }

    public synchronized boolean addToken(AccessToken token) {
        // ArrayList.add always returns true, so the result is that of saveTokens.
        boolean added = tokens.add(token);
        if (added) {
            return saveTokens();
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadTokens() {
        // Keys are ignored on load; each value is an encrypted JSON string.
        Map<String, String> tokenMap = (Map<String, String>) preferences.getAll();
        if (tokenMap == null || tokenMap.isEmpty()) {
            return;
        }

        if (contextRef.get() == null) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Context is empty");
            return;
        }

        for (Map.Entry<String, String> entry : tokenMap.entrySet()) {
            String encryptedTokenData = entry.getValue();
            String tokenData = CryptoUtil.decrypt(contextRef.get(), encryptedTokenData);

            // Entries that fail to decrypt or parse are skipped, so they do not stop the rest from
            // loading.
            if (TextUtils.isEmpty(tokenData)) {
                continue;
            }

            AccessToken newToken = AccessToken.fromJsonString(contextRef.get(), tokenData);
            if (newToken != null) {
                tokens.add(newToken);
            }
        }
    }

    private synchronized boolean saveTokens() {
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing and then rewriting keeps the file an exact image of the list. If the context is
        // gone, the editor is never committed and the old contents remain.
        editor.clear();
        if (contextRef.get() == null) {
            FirebaseCrash.logcat(Log.ERROR, TAG, "Context is empty");
            return false;
        }

        for (AccessToken token : tokens) {
            if (token == null) {
                continue;
            }

            String encryptedAccessToken = CryptoUtil.encrypt(contextRef.get(),
                    token.getAccessToken());
            // toJsonString puts the decrypted secret into the JSON, which is why the whole JSON is
            // encrypted again.
            String encryptedJsonString = CryptoUtil.encrypt(contextRef.get(),
                    token.toJsonString());

            if (TextUtils.isEmpty(encryptedAccessToken) 
                    || TextUtils.isEmpty(encryptedJsonString)) {
                continue;
            }

            // If two tokens give the same key, the later one in the list overwrites the earlier.
            editor.putString(encryptedAccessToken, encryptedJsonString);
        }
        // commit writes synchronously and reports success, which addToken and removeToken pass on.
        return editor.commit();        
    }
    
    
}
