package com.evvolia.chess.wgmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Start, Korean users, ads, more games, cross promotion, share, rate, lifecycle. */
public class StartTest extends ChessMasterRunner {
    /**
     * Joins every message logged under the tag, one per line, so a test can search the whole
     * stream with contains. The result is empty when nothing was logged under that tag.
     */
    private static String log(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            sb.append(item.msg).append('\n');
        return sb.toString();
    }

    /**
     * The activity's root content frame, looked up again on each call.
     */
    private ViewGroup content() {
        return app.findViewById(android.R.id.content);
    }

    /**
     * Returns the first AdView in the content frame that is not the static banner
     * ChessMaster.adView, which is the middle ad. It returns null when no such view was added.
     */
    private AdView middleAd() {
        for (int i = 0; i < content().getChildCount(); i++)
            if (content().getChildAt(i) instanceof AdView && content().getChildAt(i) != ChessMaster.adView)
                return (AdView) content().getChildAt(i);
        return null;
    }

    private static void browserOpens(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void startTellsTheNativeGameAndSetsUpTheViewAndAds() {
        // Seeds a comma-separated record in shared preferences. Its first two fields, 3 and 2,
        // must reappear as doneGooPlayWinLose(3,2).
        RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE).edit()
            .putString("", "3,2,5,0,0,0,0,0,0,0,0,0,0,0").commit();
        start();
        String calls = nativeCalls();
        // The four calls must appear back to back in this order. Country and language code 0 are
        // the non-Korean default; compare koreanUsersAgreeOnceToBothAgreements, where the country
        // code is 1, and aLowScreenGetsNoMiddleAd, where the middle ad location is 0.
        assertTrue(calls, calls.contains("doneCountryCode(0)\ndoneLanguageCode(0)\ndoneGooPlayWinLose(3,2)\ndoneMiddleAdLoc(190)"));
        // The game's GL surface sits inside the first child frame. The banner must come after it
        // in the content frame so that it draws over the game.
        assertTrue(((FrameLayout) content().getChildAt(0)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(content().indexOfChild(ChessMaster.adView) > 0);
        // Both ads start hidden until one of the show calls asks for them.
        assertEquals(View.GONE, ChessMaster.adView.getVisibility());
        assertEquals(View.GONE, middleAd().getVisibility());
        // An interstitial load has already completed by the end of start().
        assertTrue(app.mbInterAdReady);
        // Outside Korea no agreement dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void koreanUsersAgreeOnceToBothAgreements() {
        // A network country of kr is what makes the user Korean, and the native side is then told
        // doneCountryCode(1).
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
            .setNetworkCountryIso("kr");
        start();
        assertTrue(nativeCalls().contains("doneCountryCode(1)"));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(2, dialogs.size());
        for (Dialog d : dialogs)
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Restarts after a full teardown to check that acceptance is remembered.
        // ShadowDialog.reset clears the list, so only dialogs from the second start are counted.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void adsShowAndHideAndTheMiddleAdReplacesTheBanner() {
        start();
        ChessMaster.doAdView(true);
        idle();
        assertEquals(View.VISIBLE, ChessMaster.adView.getVisibility());
        // Showing the middle ad hides the banner. Hiding the middle ad brings the banner back
        // without another doAdView call.
        ChessMaster.doMiddleAdView(true);
        idle();
        assertEquals(View.GONE, ChessMaster.adView.getVisibility());
        assertEquals(View.VISIBLE, middleAd().getVisibility());
        ChessMaster.doMiddleAdView(false);
        idle();
        assertEquals(View.VISIBLE, ChessMaster.adView.getVisibility());
        assertEquals(View.GONE, middleAd().getVisibility());
        ChessMaster.doAdView(false);
        idle();
        assertEquals(View.GONE, ChessMaster.adView.getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void aLowScreenGetsNoMiddleAd() {
        // A screen 470dp high gets middle ad location 0. After doMiddleAdView(true), no AdView of
        // any kind is a direct child of the content frame.
        start();
        assertTrue(nativeCalls().contains("doneMiddleAdLoc(0)"));
        ChessMaster.doMiddleAdView(true);
        idle();
        for (int i = 0; i < content().getChildCount(); i++)
            assertFalse(content().getChildAt(i) instanceof AdView);
    }

    @Test
    public void fullScreenAdShowsOnceLoadedElseLoads() {
        start();
        // While mbInterAdReady is true, doFullAdView shows the interstitial.
        ChessMaster.doFullAdView(3);
        idle();
        assertTrue(log("Ads").contains("show interstitial"));
        ShadowLog.clear();
        // With the flag cleared, the same call loads the interstitial instead of showing it. By
        // the end of the call the flag is true again.
        app.mbInterAdReady = false;
        ChessMaster.doFullAdView(3);
        idle();
        assertTrue(log("Ads").contains("load interstitial"));
        assertFalse(log("Ads").contains("show"));
        assertTrue(app.mbInterAdReady);
    }

    @Test
    public void moreGamesOpenTheGridAndThePublisherPage() {
        start();
        // doHome opens the more-games grid at position 0. doRecommand does the same and also sends
        // a main-menu analytics event.
        ChessMaster.doHome();
        idle();
        assertTrue(log("ImoAds").contains("CallMoreGameGrid pos=0"));
        ShadowLog.clear();
        ChessMaster.doRecommand();
        idle();
        assertTrue(log("Analytics").contains("category=MAINMENU, action=SELECT, label=END_CALLSHOP"));
        assertTrue(log("ImoAds").contains("CallMoreGameGrid pos=0"));
        // The first call starts the market search link because no resolver check is on yet. After
        // browserOpens, the market link cannot resolve, so the publisher web page is started
        // instead.
        ChessMaster.SmoregameLink();
        assertEquals("market://search?q=pub:SamplePublisher", shadowOf(app).getNextStartedActivity().getDataString());
        browserOpens("https://play.google.com/store/apps/developer?id=SamplePublisher");
        ChessMaster.SmoregameLink();
        assertEquals("https://play.google.com/store/apps/developer?id=SamplePublisher",
            shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void crossPromotionTracksTheClickAndOpensTheStorePage() {
        start();
        // The argument is "image,package": the image name becomes the analytics label and the
        // package builds the market link. A bare package also works. Three comma-separated parts
        // start nothing.
        ChessMaster.doGameCall("icon_knight.png,com.evvolia.knight");
        idle();
        assertTrue(log("Analytics").contains("category=CROSSIMAGE, action=CLICK, label=icon_knight.png"));
        assertEquals("market://details?id=com.evvolia.knight", shadowOf(app).getNextStartedActivity().getDataString());
        ChessMaster.doGameCall("com.evvolia.rook");
        idle();
        assertEquals("market://details?id=com.evvolia.rook", shadowOf(app).getNextStartedActivity().getDataString());
        ChessMaster.doGameCall("a.png,com.evvolia.rook,extra");
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // doViewBanner sends a screen view for the main menu.
        ChessMaster.doViewBanner();
        idle();
        assertTrue(log("Analytics").contains("screen=MAINMENU {type=screenview}"));
    }

    @Test
    public void shareOffersTheAppNameAndStoreLink() {
        start();
        // Sharing starts a chooser that wraps the send intent. The app name is the subject and the
        // store link is in the text.
        ChessMaster.doShare();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Chess Master", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.evvolia.chess.wgmf"));
    }

    @Test
    public void rateOpensTheAppsStorePageWithTheWebAsFallback() {
        start();
        // Same fallback as the publisher link: the market url first, then the http store page once
        // browserOpens has turned checking on.
        ChessMaster.rate();
        assertEquals("market://details?id=com.evvolia.chess.wgmf", shadowOf(app).getNextStartedActivity().getDataString());
        browserOpens("http://play.google.com/store/apps/details?id=com.evvolia.chess.wgmf");
        ChessMaster.rate();
        assertEquals("http://play.google.com/store/apps/details?id=com.evvolia.chess.wgmf",
            shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void lifecycleTellsAdsAndAppEventsAndThePowerKeyPauses() {
        start();
        // Starting the activity activates app events and resumes the smart banner.
        assertTrue(log("AppEvents").contains("activateApp"));
        assertTrue(log("Ads").contains("resume SMART_BANNER"));
        // The power key is consumed (true is returned) and the native game is told to pause.
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
        assertTrue(nativeCalls().contains("doneGamePause()"));
        // Pausing and stopping deactivates app events, pauses the middle ad, which is the medium
        // rectangle, and sends a doneGooPlayMessage.
        controller.pause().stop();
        assertTrue(log("AppEvents").contains("deactivateApp"));
        assertTrue(log("Ads").contains("pause MEDIUM_RECTANGLE"));
        assertTrue(nativeCalls().contains("doneGooPlayMessage([100,"));
        // Destroying the activity clears the static banner reference and destroys the smart
        // banner.
        controller.destroy();
        assertNull(ChessMaster.adView);
        assertTrue(log("Ads").contains("destroy SMART_BANNER"));
    }
}
