/*
 * Turns Overfly decision statuses into short Portuguese phrases and speaks them through one
 * TextToSpeech engine, which the constructor creates. Each public entry point posts its work to
 * the main looper, so the flags ready, pendingText, pendingPreview and released change on that
 * thread. Until onInit reports success, the latest decision phrase or a preview request is held.
 * It is replayed once the voice is configured. After release, the engine is shut down and later
 * calls return early.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.Locale;
import java.util.Set;

/**
 * Speaks ride decisions in Portuguese through a single Android TextToSpeech engine.
 */
public final class CopilotSpeech implements TextToSpeech.OnInitListener {
    private static final String TAG = "ObreVex.Speech";
    /**
     * configureVoice tries this locale first. It falls back to pt-PT only when the engine reports
     * pt-BR data as missing or unsupported.
     */
    private static final Locale PRIMARY_LOCALE = new Locale("pt", "BR");
    private static final Locale FALLBACK_LOCALE = new Locale("pt", "PT");

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextToSpeech textToSpeech;
    private boolean ready;
    /**
     * Set by a preview request made before init. It wins over pendingText when onInit runs, and
     * setting it clears pendingText.
     */
    private boolean pendingPreview;
    private boolean released;
    private String pendingText;
    /**
     * Pre-incremented before each speak call, so the first utterance ID ends in 1 and each ID is
     * distinct.
     */
    private int utteranceNumber;

    public CopilotSpeech(Context context) {
        this.context = context.getApplicationContext();
        // Engine setup is asynchronous, so ready stays false until onInit succeeds.
        textToSpeech = new TextToSpeech(this.context, this);
    }

    @Override
    public void onInit(int status) {
        // The handling is posted to the main handler so it runs on the same thread as every other
        // state change.
        mainHandler.post(() -> {
            if (released || textToSpeech == null) return;
            if (status != TextToSpeech.SUCCESS) {
                Log.w(TAG, "Mecanismo de voz indisponivel: " + status);
                // On failure, ready stays false, so later decisions are only stored in
                // pendingText.
                pendingText = null;
                return;
            }
            configureVoice();
            ready = true;
            // A pending preview takes priority and discards any held decision phrase.
            if (pendingPreview) {
                pendingPreview = false;
                pendingText = null;
                speakPreviewNow();
            } else if (pendingText != null) {
                String text = pendingText;
                pendingText = null;
                speakNow(text);
            }
        });
    }

    public void speakDecision(String overflyDecision) {
        mainHandler.post(() -> speakDecisionNow(overflyDecision));
    }

    /**
     * Unknown statuses give null and are ignored. For example, "good" becomes "Boa corrida." and
     * is spoken at once if the engine is ready.
     */
    void speakDecisionNow(String overflyDecision) {
        String text = phraseForDecision(overflyDecision);
        if (text == null || released || textToSpeech == null) return;
        if (!ready) {
            pendingText = text; // Newer rides replace stale not-yet-audible guidance.
            return;
        }
        speakNow(text);
    }

    /** Maps a decision status to its spoken phrase, or null when unknown. */
    public static String phraseForDecision(String overflyDecision) {
        // The literal is the receiver, so a null status maps to null. The match is case-sensitive,
        // so "Good" also maps to null.
        if ("good".equals(overflyDecision)) return "Boa corrida.";
        if ("attention".equals(overflyDecision)) return "Atenção.";
        if ("bad".equals(overflyDecision)) return "Não compensa.";
        return null;
    }

    /** Previews all supported decisions as one continuous voice sequence. */
    public void speakPreview() {
        mainHandler.post(() -> {
            if (released || textToSpeech == null) return;
            if (!ready) {
                pendingPreview = true;
                pendingText = null;
                return;
            }
            speakPreviewNow();
        });
    }

    /**
     * Stops current speech, flushes the queue with the first phrase and appends the other two. The
     * three then play back to back in the same order as phraseForDecision.
     */
    private void speakPreviewNow() {
        if (textToSpeech == null) return;
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        textToSpeech.stop();
        textToSpeech.speak("Boa corrida.", TextToSpeech.QUEUE_FLUSH, params,
                "obrevex-preview-" + (++utteranceNumber));
        textToSpeech.speak("Atenção.", TextToSpeech.QUEUE_ADD, params,
                "obrevex-preview-" + (++utteranceNumber));
        textToSpeech.speak("Não compensa.", TextToSpeech.QUEUE_ADD, params,
                "obrevex-preview-" + (++utteranceNumber));
    }

    private void configureVoice() {
        textToSpeech.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // Fallback chain: pt-BR, then pt-PT, then the device default with a warning.
        int languageStatus = textToSpeech.setLanguage(PRIMARY_LOCALE);
        if (languageStatus == TextToSpeech.LANG_MISSING_DATA ||
                languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
            languageStatus = textToSpeech.setLanguage(FALLBACK_LOCALE);
        }
        if (languageStatus == TextToSpeech.LANG_MISSING_DATA ||
                languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
            textToSpeech.setLanguage(Locale.getDefault());
            Log.w(TAG, "Voz pt-BR não instalada; usando a voz padrão do dispositivo.");
        }
        // Runs after setLanguage so that an installed Portuguese voice can replace the engine's
        // pick.
        selectBestPortugueseVoice();
        // Slightly slower than the normal rate of 1.0.
        textToSpeech.setSpeechRate(0.92f);
        textToSpeech.setPitch(1.0f);
    }

    private void selectBestPortugueseVoice() {
        Set<Voice> voices = textToSpeech.getVoices();
        if (voices == null || voices.isEmpty()) return;
        Voice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            if (locale == null || !"pt".equalsIgnoreCase(locale.getLanguage())) continue;
            // Quality is capped at 500 and can outweigh the 40-point country bonus. An offline
            // pt-BR voice of quality 400 scores 100+20+400=520, while an offline pt-PT voice of
            // quality 500 scores 580 and wins. On equal scores, the first voice seen is kept.
            int score = locale.getCountry().equalsIgnoreCase("BR") ? 100 : 60;
            if (!voice.isNetworkConnectionRequired()) score += 20;
            score += Math.min(voice.getQuality(), 500);
            if (score > bestScore) { bestScore = score; best = voice; }
        }
        // With no Portuguese voice, the voice chosen by setLanguage stays.
        if (best != null) textToSpeech.setVoice(best);
    }

    private void speakNow(String text) {
        if (textToSpeech == null || text == null || text.isEmpty()) return;
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        // QUEUE_FLUSH drops anything still queued, including an unfinished preview, so only the
        // newest decision is heard.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params,
                "obrevex-decision-" + (++utteranceNumber));
    }

    public void stop() { mainHandler.post(this::stopNow); }

    /**
     * Clearing the pending state keeps an engine that is not yet ready from speaking stale text
     * after init.
     */
    void stopNow() {
        pendingText = null;
        pendingPreview = false;
        // After release only the pending state is cleared; the engine is gone.
        if (!released && textToSpeech != null) textToSpeech.stop();
    }

    public void release() {
        mainHandler.post(() -> {
            // Setting released first makes every callback posted after this one return early.
            // Nothing resets it, so the instance cannot be reused.
            released = true;
            ready = false;
            pendingText = null;
            pendingPreview = false;
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        });
    }
}
