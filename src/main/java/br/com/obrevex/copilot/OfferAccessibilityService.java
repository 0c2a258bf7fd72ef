package br.com.obrevex.copilot;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** Reads ride offers from the driver app's screen (skeleton; the copilot issue builds it). */
public final class OfferAccessibilityService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }
}
