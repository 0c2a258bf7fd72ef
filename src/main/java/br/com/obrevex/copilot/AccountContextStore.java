package br.com.obrevex.copilot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Guarda a conta ativa e deriva dela o escopo usado nas preferências locais. */
public final class AccountContextStore {
    public static final String ACTION_CONTEXT_CHANGED = "br.com.obrevex.copilot.ACCOUNT_CONTEXT_CHANGED";
    public static final String EXTRA_PREVIOUS_SCOPE = "previous_scope";
    public static final String EXTRA_ACTIVE_SCOPE = "active_scope";
    private static final String PREFERENCES = "obrevex_account_context";
    private static final String KEY_ACCOUNT_ID = "active_account_id";
    private static final int MAX_ACCOUNT_ID_LENGTH = 256;

    private AccountContextStore() { }

    /** Grava a conta ativa e avisa o app quando o escopo muda. */
    public static synchronized boolean setActiveAccountId(Context context, String accountId) {
        final String normalized = normalizeAccountId(accountId);
        if (normalized.isEmpty()) return false;
        // Read before the write, so it still holds the scope of the account being replaced.
        final String previousScope = activeScope(context);
        // commit() is synchronous, so receivers of the broadcast already read the new account from
        // activeScope().
        final boolean saved = preferences(context)
                .edit()
                .putString(KEY_ACCOUNT_ID, normalized)
                .commit();
        final String nextScope = scopeForAccountId(normalized);
        if (saved && !previousScope.equals(nextScope)) {
            broadcastContextChanged(context, previousScope, nextScope);
        }
        return saved;
    }

    /** Limpa a conta e avisa os componentes ativos da troca de escopo. */
    public static synchronized void clear(Context context) {
        final String previousScope = activeScope(context);
        final boolean cleared = preferences(context)
                .edit()
                .remove(KEY_ACCOUNT_ID)
                .commit();
        // Nothing is broadcast when no account was active, even if the remove succeeded.
        if (cleared && !previousScope.isEmpty()) {
            broadcastContextChanged(context, previousScope, "");
        }
    }

    public static String activeAccountId(Context context) {
        return normalizeAccountId(preferences(context).getString(KEY_ACCOUNT_ID, ""));
    }

    public static boolean hasActiveAccount(Context context) {
        return !activeAccountId(context).isEmpty();
    }

    public static String activeScope(Context context) {
        return scopeForAccountId(activeAccountId(context));
    }

    /**
     * Returns 64 lowercase hex chars of SHA-256, or "" for a blank id. The result always passes
     * isValidScope.
     */
    public static String scopeForAccountId(String accountId) {
        final String normalized = normalizeAccountId(accountId);
        if (normalized.isEmpty()) return "";
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(normalized.getBytes(StandardCharsets.UTF_8));
            final StringBuilder output = new StringBuilder(64);
            // Masking with 0xff makes each byte 0..255, so it always prints as exactly two hex
            // digits.
            for (byte value : hash) output.append(String.format("%02x", value & 0xff));
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 indisponível no aparelho.", error);
        }
    }

    public static boolean isValidScope(String scope) {
        return scope != null && scope.matches("[a-f0-9]{64}");
    }

    /** Falha fechado quando um componente tenta ler/gravar sem conta autenticada. */
    public static String scopedPreferencesName(String prefix, String scope) {
        if (!isValidScope(scope)) throw new IllegalStateException("Conta autenticada obrigatória.");
        return prefix + "_account_" + scope;
    }

    public static String activeScopedPreferencesName(Context context, String prefix) {
        return scopedPreferencesName(prefix, activeScope(context));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void broadcastContextChanged(Context context, String previousScope, String activeScope) {
        final Context application = context.getApplicationContext();
        final Intent intent = new Intent(ACTION_CONTEXT_CHANGED)
                .setPackage(application.getPackageName())
                .putExtra(EXTRA_PREVIOUS_SCOPE, previousScope == null ? "" : previousScope)
                .putExtra(EXTRA_ACTIVE_SCOPE, activeScope == null ? "" : activeScope);
        application.sendBroadcast(intent);
    }

    /**
     * Trims the value. Returns "" when the result is empty or longer than 256 chars, so those
     * values count as no account.
     */
    private static String normalizeAccountId(String value) {
        final String normalized = value == null ? "" : value.trim();
        return !normalized.isEmpty()
                && normalized.length() <= MAX_ACCOUNT_ID_LENGTH
                ? normalized
                : "";
    }
}
