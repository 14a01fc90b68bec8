/*
 * Checks the Play games features through the games API the test classpath provides. A second
 * GoogleApiClient signed in as the same player acts as that player's other device and shares the
 * cloud save "snapshotChess", so tests can seed or read the saved record. A record is 14
 * comma-separated numbers; its first two reach the native game through doneGooPlayWinLose. game()
 * reports one result in which only the first argument and the en passant count vary. Achievement
 * and leaderboard state is read from the extras of the screens the app starts.
 */
package com.evvolia.chess.wgmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;

/** Sign-in, the game result with the cloud save and achievements, and their screens. */
public class GamesTest extends ChessMasterRunner {
    /** Another device of the player. */
    private static GoogleApiClient device(String player) {
        GoogleApiClient c = new GoogleApiClient();
        // A client of its own, signed in as the given player, so it shares that player's cloud
        // save with the app.
        c.connect(player);
        return c;
    }

    private static Snapshot open(GoogleApiClient c) {
        // true creates the save if it is missing; await blocks until it is open.
        return Games.Snapshots.open(c, "snapshotChess", true).await().getSnapshot();
    }

    private static void commit(GoogleApiClient c, Snapshot s, String record) {
        s.getSnapshotContents().writeBytes(record.getBytes());
        // Commits with no metadata change, as another device saving its record would.
        Games.Snapshots.commitAndClose(c, s, new SnapshotMetadataChange.Builder().build());
    }

    private static void game(int win, int enPassant) {
        ChessMaster.doMutiPlayResult(win, 0, 0, 0, 0, 0, 0, 0, enPassant, 0, 0, 0, 0, false, false, false);
        idle();
    }

    private Bundle achievements() {
        ChessMaster.doAchievement();
        // The achievements screen carries its state as bundle keys made of a state prefix and the
        // achievement id from resources.
        return nextScreen().intent.getBundleExtra("achievements");
    }

    @Test
    public void signInMergesTheCloudRecordAndSignOutEndsIt() throws Exception {
        GoogleApiClient other = device("amy");
        // Saved from another device before the app starts, so sign-in has to load it.
        commit(other, open(other), "7,3,10,0,0,0,0,0,0,0,0,0,0,0");
        start();
        signIn("amy");
        // Sign-in is reported with 1 after the message code, and the record's 7 and 3 are passed
        // on as wins and losses.
        assertTrue(nativeCalls().contains("doneGooPlayMessage([103,1,0,0,0,0,0,0,0,0,0,0,0])"));
        assertTrue(nativeCalls().contains("doneGooPlayWinLose(7,3)"));
        assertTrue(app.isSignedIn());
        // Cleared so the sign-out check cannot match the earlier sign-in message.
        clearNativeCalls();
        ChessMaster.doGooPlayLogOut();
        idle();
        assertTrue(nativeCalls().contains("doneGooPlayMessage([103,0,"));
        assertFalse(app.isSignedIn());
    }

    @Test
    public void aCancelledSignInTellsTheNativeGame() {
        start();
        ChessMaster.doGooPlayLogIn();
        // A cancelled sign-in screen returns no data, and the same message code arrives with 0.
        shadowOf(app).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        assertTrue(nativeCalls().contains("doneGooPlayMessage([103,0,"));
        assertFalse(app.isSignedIn());
    }

    @Test
    public void aGameResultIsSavedLocallyAndWhenSignedInToTheCloud() throws Exception {
        start();
        ChessMaster.doMutiPlayResult(1, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false);
        idle();
        // The result (1,0,2,3,...) is stored locally as 1,0,1,2,3: first field 1, third field 1,
        // then 2 and 3.
        String local = "1,0,1,2,3,0,0,0,0,0,0,0,0,0";
        assertEquals(local, app.getSharedPreferences("", Context.MODE_PRIVATE).getString("", null));
        signIn("ben");
        ChessMaster.doMutiPlayResult(2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, true, false, false);
        GoogleApiClient other = device("ben");
        // The second result (2,0,0,...) turns the record into 2,0,2,2,3: the first field takes 2,
        // the third counts up to 2, and 2 and 3 are kept. The cloud write is not immediate, so
        // another device's read is polled.
        waitFor(() -> new String(open(other).getSnapshotContents().readFully()).equals("2,0,2,2,3,0,0,0,0,0,0,0,0,0"));
        // Unlocked after the second result, the one whose first boolean argument is true.
        assertTrue(achievements().getBoolean("unlocked:" + app.getString(R.string.achievement_perfect_lose_online_only)));
    }

    @Test
    public void aSnapshotConflictResolvesToTheLaterSnapshot() throws Exception {
        GoogleApiClient phone = device("cid"), tablet = device("cid");
        Snapshot fromPhone = open(phone), fromTablet = open(tablet);
        commit(phone, fromPhone, "1,1,2,0,0,0,0,0,0,0,0,0,0,0");
        // Both devices opened the save before either commits, so the second commit conflicts; the
        // pause gives the tablet's commit the later time.
        Thread.sleep(5);
        commit(tablet, fromTablet, "5,2,7,0,0,0,0,0,0,0,0,0,0,0");
        start();
        signIn("cid");
        // The app takes the tablet's 5,2 record. The phone then reads that record too, so the
        // resolved save was written back.
        assertTrue(nativeCalls().contains("doneGooPlayWinLose(5,2)"));
        assertEquals("5,2,7,0,0,0,0,0,0,0,0,0,0,0", new String(open(phone).getSnapshotContents().readFully()));
    }

    @Test
    public void theLeaderboardsAndAchievementsScreensShowThePlayersProgress() throws Exception {
        start();
        signIn("dee");
        game(1, 0);
        ChessMaster.doLeaderboards();
        // After one game with first argument 1, the scores extra holds 1 under this resource id.
        assertEquals(1, nextScreen().intent.getBundleExtra("scores").getLong(app.getString(R.string.achievement_win_5_online_only)));
        assertEquals(1, achievements().getInt("steps:" + app.getString(R.string.achievement_pawn_100_online_only)));
    }

    @Test
    public void theCloudRecordKeepsTheLargerOfEachFieldAndIgnoresAMalformedOne() {
        start();
        app.mWin = 5;
        // The stored win count 5 is larger than the record's 3 and stays; the record's 4 losses
        // are taken. The 14th field lands in m_aTotalCnt[10].
        app.setUserWinLose("3,4,1,0,0,0,0,0,0,0,0,0,0,9");
        assertEquals(5, app.mWin);
        assertEquals(4, app.mLose);
        assertEquals(9, app.m_aTotalCnt[10]);
        // A record of only 3 fields, and one with a non-number, both leave the counts unchanged.
        app.setUserWinLose("9,9,9");
        app.setUserWinLose("9,x,9,0,0,0,0,0,0,0,0,0,0,0");
        assertEquals(5, app.mWin);
        assertEquals(4, app.mLose);
        // Each record is printed, then doneGooPlayWinLose(5,4) follows with unchanged values, so
        // the native side is told even when the record is ignored.
        assertTrue(nativeCalls().contains("9,9,9\ndoneGooPlayWinLose(5,4)\n9,x,9,0,0,0,0,0,0,0,0,0,0,0\ndoneGooPlayWinLose(5,4)\n"));
    }

    @Test
    public void theSecondSteppedAchievementIsRevealedAtFiveAndCountsAfter() throws Exception {
        start();
        signIn("eve");
        String first = "steps:" + app.getString(R.string.achievement_enpassant_10_online_only);
        String second = app.getString(R.string.achievement_castling_5_online_only);
        // Four games with one en passant each: the second stepped achievement stays hidden.
        for (int i = 0; i < 4; i++)
            game(0, 1);
        assertFalse(achievements().getBoolean("revealed:" + second));
        // The fifth en passant reveals it.
        game(0, 1);
        assertTrue(achievements().getBoolean("revealed:" + second));
        // Two more en passant captures, seven in all: the first achievement shows 5 steps and the
        // second 1.
        game(0, 2);
        Bundle b = achievements();
        assertEquals(5, b.getInt(first));
        assertEquals(1, b.getInt("steps:" + second));
    }

    @Test
    public void fiveWinsInARowUnlockTheStreakAchievement() throws Exception {
        start();
        signIn("fay");
        String streak = "unlocked:" + app.getString(R.string.achievement_10only_win_online_only);
        // First arguments 1 to 4 and then 4 again: the repeated 4 is a game without a new win, so
        // the run of wins restarts.
        for (int win = 1; win <= 4; win++)
            game(win, 0);
        game(4, 0);
        // Wins 5 to 8 make four in a row, not enough for the streak.
        for (int win = 5; win <= 8; win++)
            game(win, 0);
        assertFalse(achievements().getBoolean(streak));
        assertTrue(achievements().getBoolean("unlocked:" + app.getString(R.string.achievement_win_10_online_only)));
        // Win 9 is the fifth in a row and unlocks it.
        game(9, 0);
        assertTrue(achievements().getBoolean(streak));
    }
}
