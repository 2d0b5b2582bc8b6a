/*
 * Follows the ad page flow between MainActivity and AdActivity. The page's openUrlByInnerV2 call
 * starts AdActivity for result with request code 31. AdActivity then reports each event to the
 * main page, as a javascript URL loaded into the main WebView that calls onAppInnerUrlEvent with
 * an event code, a number and the tag. With no main page open, the events come back in the result
 * intent instead, and MainActivity.onActivityResult passes them on. Screens supplies the main
 * screen, its bridge and the looper idling.
 */
package com.talreria.open.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renrarix.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    /**
     * Runs queued main-looper work first, so any event already posted has been loaded into the
     * main WebView before the URL is read.
     */
    private static String pageUrl(MainActivity main) {
        Screens.idleFor(0L);
        return shadowOf(main.mWebView).getLastLoadedUrl();
    }

    /** openUrlByInnerV2 opens the ad page; its load, countdown end and keyword hit reach the page as they happen. */
    @Test
    public void countdownAndKeywordHitReachThePageLive() throws Exception {
        ActivityController<MainActivity> main = Screens.mainScreen();
        MainActivity.JsBridge bridge = Screens.bridge(main.get());
        // The arguments are the ad URL, 3 seconds, the countdown template, the end text, a keyword
        // and the tag; the template turns 3 into 3s.
        bridge.openUrlByInnerV2("https://ad.example/landing", 3, "${x}s", "可关闭", "中奖", "s2:a1");
        ShadowActivity.IntentForResult open = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(AdActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(31, open.requestCode);

        // The activity is built from the very intent MainActivity started, so it sees the same
        // extras.
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, open.intent).setup();
        TextView countdown = ad.get().findViewById(R.id.tvCountdown);
        assertEquals("3s", countdown.getText().toString());
        WebView adWeb = ad.get().findViewById(R.id.webView);
        assertEquals("https://ad.example/landing", shadowOf(adWeb).getLastLoadedUrl());

        // Robolectric's WebView loads no page, so the page-finished callback is delivered by hand.
        shadowOf(adWeb).getWebViewClient().onPageFinished(adWeb, "https://ad.example/landing");
        // The middle argument is matched only as digits; the event code and tag are checked
        // exactly.
        assertTrue(pageUrl(main.get()).matches("javascript:try\\{onAppInnerUrlEvent\\(\"1\", \"\\d+\", \"s2:a1\"\\)\\}catch\\(error\\)\\{\\}"));
        // Idling 3 s lets the countdown reach zero, when the label switches to the end text.
        Screens.idleFor(3_000L);
        assertEquals("可关闭", countdown.getText().toString());
        assertTrue(pageUrl(main.get()).contains("onAppInnerUrlEvent(\"3\""));

        // Full progress starts the keyword check; the 1.5 s idle lets it run and evaluate its
        // script.
        shadowOf(adWeb).getWebChromeClient().onProgressChanged(adWeb, 100);
        Screens.idleFor(1_500L);
        assertTrue(shadowOf(adWeb).getLastEvaluatedJavascript().contains("\"中奖\""));
        // Answering the script's callback with the keyword counts as a hit.
        shadowOf(adWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("\"中奖\"");
        assertTrue(pageUrl(main.get()).contains("onAppInnerUrlEvent(\"7\""));

        ad.get().findViewById(R.id.btnExit).performClick();
        assertTrue(pageUrl(main.get()).contains("onAppInnerUrlEvent(\"5\""));
        assertEquals(Activity.RESULT_OK, shadowOf(ad.get()).getResultCode());
        // The events were all delivered live, so the result carries an empty type.
        assertEquals("", shadowOf(ad.get()).getResultIntent().getStringExtra("type"));
        main.pause().stop().destroy();
    }

    /** With no main page to take them, the events come back in the result, and the main page hands them on. */
    @Test
    public void undeliveredEventsComeBackInTheResult() throws Exception {
        // No MainActivity exists yet, so no main page is there to take the events.
        Intent open = new Intent().putExtra("url", "https://ad.example/landing").putExtra("time", 5)
                .putExtra("timeText", "${x}s").putExtra("endText", "可关闭").putExtra("tag", "s1:b2");
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, open).setup();
        ad.get().findViewById(R.id.btnCloseAd).performClick();
        Intent result = shadowOf(ad.get()).getResultIntent();
        // type carries the event code and number as the code, a semicolon and digits.
        assertTrue(result.getStringExtra("type"), result.getStringExtra("type").matches("4;\\d+"));
        assertEquals("s1:b2", result.getStringExtra("tag"));

        ActivityController<MainActivity> main = Screens.mainScreen();
        // Calling onActivityResult with request code 31 replays what the system would deliver to
        // the main screen.
        main.get().onActivityResult(31, Activity.RESULT_OK, result);
        assertTrue(pageUrl(main.get()).matches(".*onAppInnerUrlEvent\\(\"4\", \"\\d+\", \"s1:b2\"\\).*"));
        main.pause().stop().destroy();
    }
}
