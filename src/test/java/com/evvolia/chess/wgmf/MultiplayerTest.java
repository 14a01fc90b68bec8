/*
 * Plays real-time multiplayer against a Peer: a second signed-in client in the same test process
 * that creates, joins or leaves rooms and sends and records messages as another phone would. Each
 * game message is 13 bytes with a type letter first. The app reports what it receives, and room
 * events, to the native game through doneGooPlayMessage and doneGooPlayOtherScore, and it sends
 * its own messages when the native side calls ChessMaster. The helpers build state in order:
 * signedIn, then matched (auto-matched, waiting room shown), then startedAsBlack (rolls exchanged,
 * start confirmed). Each test starts from the stage it needs.
 */
package com.evvolia.chess.wgmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Quick match, invitations, and the messages of a real-time game. */
public class MultiplayerTest extends ChessMasterRunner {
    /** The opponent: a second player with its own client, driven as the app on another phone drives it. */
    static class Peer implements RoomUpdateListener, RealTimeMessageReceivedListener {
        /**
         * A client separate from the app's, so the games service sees the peer as a different
         * player.
         */
        final GoogleApiClient client = new GoogleApiClient();
        /**
         * Every message the peer gets, in order of arrival; last() returns the newest.
         */
        final List<byte[]> received = new ArrayList<>();
        /**
         * Set by creating or joining a room; send needs it, so the peer must be in a room before
         * sending.
         */
        Room room;
        boolean connected;

        Peer(String player) {
            client.connect(player);
        }

        RoomConfig.Builder config() {
            // The peer handles its own room updates and messages. Variant 11 is set on every room
            // it builds, and auto-matching pairs only requests of equal variant, so the
            // quick-match tests depend on the app using the same one.
            return RoomConfig.builder(this).setMessageReceivedListener(this).setVariant(11);
        }

        int send(byte[] message) {
            // Sends reliably to the participant of the player "me", the app's signed-in player.
            // Returns -1 when the message cannot be sent, which tests use to show the room has
            // ended.
            return Games.RealTimeMultiplayer.sendReliableMessage(client, null, message, room.getRoomId(), room.getParticipantId("me"));
        }

        byte[] last() {
            // Idles first, so the app's latest send has been delivered. Throws if nothing has
            // arrived yet.
            idle();
            return received.get(received.size() - 1);
        }

        public void onRoomCreated(int statusCode, Room r) {
            room = r;
        }

        public void onJoinedRoom(int statusCode, Room r) {
            room = r;
        }

        public void onLeftRoom(int statusCode, String roomId) {
        }

        public void onRoomConnected(int statusCode, Room r) {
            connected = true;
        }

        public void onRealTimeMessageReceived(RealTimeMessage message) {
            // Tests read this list after idle or from inside waitFor.
            received.add(message.getMessageData());
        }
    }

    private Peer peer;
    private Intent waitingRoom;

    private static byte[] msg(int... bytes) {
        // Pads with zeros to the fixed 13 bytes. The byte cast keeps the low 8 bits, so 127 and -1
        // pass through as written; more than 13 values would throw.
        byte[] b = new byte[13];
        for (int i = 0; i < bytes.length; i++)
            b[i] = (byte) bytes[i];
        return b;
    }

    @After
    public void peerSignsOut() {
        // Signs the peer's player out, so it takes no part in later tests.
        if (peer != null)
            peer.client.disconnect();
    }

    private void signedIn() throws InterruptedException {
        start();
        signIn("me");
        // Later checks then see only calls made by the multiplayer steps.
        clearNativeCalls();
    }

    /** The app and the peer are auto-matched; the app shows the waiting room. */
    private void matched() throws InterruptedException {
        signedIn();
        ChessMaster.doMultiPlayRoomEnter();
        // Entering the room starts a quick match, and the native side gets the 119-coded message
        // before any peer exists.
        idle();
        assertTrue(nativeCalls().contains("doneGooPlayMessage([119,"));
        peer = new Peer("rival");
        // Exactly one auto-matched opponent and no exclusive bit mask, so the peer pairs with the
        // app's open auto-match request.
        Games.RealTimeMultiplayer.create(peer.client, peer.config().setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(1, 1, 0)).build());
        // The app shows the waiting room as an activity for a result; its intent is kept to answer
        // later.
        waitingRoom = nextScreen().intent;
        assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", waitingRoom.getAction());
        assertTrue(peer.connected);
    }

    /** The waiting room closes full and the peer loses the roll: the app plays black. */
    private void startedAsBlack() throws InterruptedException {
        matched();
        // Closing the waiting room with RESULT_OK makes the app send its roll, type C.
        shadowOf(app).receiveResult(waitingRoom, Activity.RESULT_OK, null);
        assertEquals('C', peer.last()[0]);
        // Bytes 1–4 at 127 are the largest signed byte values. Bytes 5–8 (0,0,0,3) and 9–12
        // (0,0,0,4) read big-endian give the 3 and 4 at the end of the native call.
        peer.send(msg('C', 127, 127, 127, 127, 0, 0, 0, 3, 0, 0, 0, 4));
        waitForNative("doneGooPlayOtherScore([99,6,0,0,0,3,0,0,0,4,0,0,0],3,4)");
        ChessMaster.doBroadCastStart();
        // Once the native side starts, the app sends S; the peer's answering S reaches the native
        // game.
        assertEquals('S', peer.last()[0]);
        peer.send(msg('S'));
        waitForNative("doneGooPlayMessage([115,");
    }

    @Test
    public void aQuickMatchPlaysMovesBothWaysAndLeaves() throws Exception {
        startedAsBlack();
        ChessMaster.doPieceMove(1, 2, 3, 4);
        // The move's four values go out unchanged in bytes 1–4.
        assertArrayEquals(msg('M', 1, 2, 3, 4), peer.last());
        peer.send(msg('M', 4, 3, 2, 1));
        ChessMaster.doPromotion(5);
        // The promotion piece travels in byte 1.
        assertEquals(5, peer.last()[1]);
        peer.send(msg('P', 3));
        idle();
        // The received move and promotion both reach the native game with their values in the same
        // positions.
        assertTrue(nativeCalls().contains("doneGooPlayMessage([109,4,3,2,1,"));
        assertTrue(nativeCalls().contains("doneGooPlayMessage([112,3,"));
        ChessMaster.doMutlPlayEnd();
        idle();
        assertTrue(nativeCalls().contains("doneGooPlayMessage([108,"));
        // Ending the game leaves the room, so the peer's next send fails.
        assertEquals(-1, peer.send(msg('W')));
    }

    @Test
    public void theLargerRollPlaysWhiteAndATieRollsAgain() throws Exception {
        matched();
        shadowOf(app).receiveResult(waitingRoom, Activity.RESULT_OK, null);
        // Echoing the app's own roll makes a tie, so the app sends a second roll instead of
        // reporting a colour.
        peer.send(peer.last().clone());
        waitFor(() -> peer.received.size() == 2);
        assertFalse(nativeCalls().contains("doneGooPlayOtherScore"));
        // Bytes 5–8 (0,0,0,7) read as 7 and bytes 9–12 (0,0,1,0) as 256. The native game now gets
        // 0 as the second value, where the all-127 roll in startedAsBlack gave 6.
        peer.send(msg('C', -1, -1, -1, -1, 0, 0, 0, 7, 0, 0, 1, 0));
        waitForNative("],7,256)");
        assertTrue(nativeCalls().contains("doneGooPlayOtherScore([99,0,"));
    }

    @Test
    public void aStartThatOvertakesOurRollStillGivesUsAColour() throws Exception {
        matched();
        shadowOf(app).receiveResult(waitingRoom, Activity.RESULT_OK, null);
        byte[] roll = msg('C', 127, 127, 127, 127, 0, 0, 0, 3, 0, 0, 0, 4);
        peer.send(roll.clone());
        roll[0] = 'S';
        // The S reuses the roll's bytes and is sent right after it, so it arrives before the
        // native side has started.
        peer.send(roll);
        waitForNative("doneGooPlayOtherScore([99,6,");
        // The early S is held back at first.
        assertFalse(nativeCalls().contains("doneGooPlayMessage([115,"));
        ChessMaster.doBroadCastStart();
        // It is delivered once the native side starts, so it was kept, not dropped.
        waitForNative("doneGooPlayMessage([115,");
    }

    @Test
    public void pingsKeepTheGameAliveAndSilenceEndsIt() throws Exception {
        startedAsBlack();
        // The counter is set directly instead of waiting for time to pass.
        app.mPingTimer = 5;
        peer.send(msg('W'));
        idle();
        // Any W from the peer resets it to 0.
        assertEquals(0, app.mPingTimer);
        // From 4 the app sends its own W, and with no answer the native side gets the 100-coded
        // message.
        app.mPingTimer = 4;
        waitFor(() -> peer.last()[0] == 'W');
        waitForNative("doneGooPlayMessage([100,");
    }

    @Test
    public void aMessageOfTheWrongLengthIsDropped() throws Exception {
        matched();
        // One byte short of the fixed length.
        peer.send(Arrays.copyOf(msg('M', 1, 1, 1, 1), 12));
        peer.send(msg('M', 2, 2, 2, 2));
        idle();
        assertFalse(nativeCalls().contains("doneGooPlayMessage([109,1,"));
        // Only the 13-byte move reaches the native game, and the room stays usable.
        assertTrue(nativeCalls().contains("doneGooPlayMessage([109,2,2,2,2,"));
    }

    @Test
    public void thePeerLeavingAndTheDelayedEndAreTold() throws Exception {
        matched();
        // The peer leaves through the service; the app tells the native game.
        Games.RealTimeMultiplayer.leave(peer.client, peer, peer.room.getRoomId());
        idle();
        assertTrue(nativeCalls().contains("doneGooPlayMessage([111,"));
        ChessMaster.doMultiPlayDelayEnd();
        idle();
        // The delayed end waits on the main looper. A plain idle does not run it, but moving the
        // looper clock forward one second does.
        assertFalse(nativeCalls().contains("doneGooPlayMessage([108,"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(nativeCalls().contains("doneGooPlayMessage([108,"));
    }

    @Test
    public void sendingWithNoRoomIsAnError() {
        start();
        ChessMaster.doPieceMove(1, 1, 2, 2);
        idle();
        // A move with no room is reported as an error instead of being sent.
        assertTrue(nativeCalls().contains("doneGooPlayMessage([101,"));
    }

    @Test
    public void aCancelledWaitingRoomPickerOrInboxGoesBack() throws Exception {
        matched();
        shadowOf(app).receiveResult(waitingRoom, Activity.RESULT_CANCELED, null);
        idle();
        // Cancelling the waiting room leaves the room, so the peer can no longer send.
        assertEquals(-1, peer.send(msg('W')));
        ChessMaster.doSelectPlayers();
        shadowOf(app).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        ChessMaster.doInvitationInbox();
        shadowOf(app).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        // split gives one piece more than the number of matches, so length - 1 counts the three
        // cancels: waiting room, player picker and inbox.
        assertEquals(3, nativeCalls().split("doneGooPlayMessage\\(\\[98,").length - 1);
    }

    @Test
    public void anInvitedFriendJoinsTheRoom() throws Exception {
        signedIn();
        ChessMaster.doSelectPlayers();
        ArrayList<String> friends = new ArrayList<>(Arrays.asList("friend"));
        // The picker returns player ids, and the app creates a room inviting them.
        shadowOf(app).receiveResult(nextScreen().intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, friends));
        assertTrue(nativeCalls().contains("doneGooPlayMessage([119,"));
        peer = new Peer("friend");
        ArrayList<Invitation> inbox = Games.Invitations.getInvitationInboxIntent(peer.client).getParcelableArrayListExtra("invitations");
        // Joining by the invitation id makes the friend the second member; the app then shows its
        // waiting room.
        Games.RealTimeMultiplayer.join(peer.client, peer.config().setInvitationIdToAccept(inbox.get(0).getInvitationId()).build());
        assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", nextScreen().intent.getAction());
        assertTrue(peer.connected);
    }

    /** The peer invites the app, which accepts from its inbox; returns the waiting room. */
    private Intent invitedBy(Peer host) {
        // The host creates a room inviting the app's player.
        Games.RealTimeMultiplayer.create(host.client, host.config().addPlayersToInvite(new ArrayList<>(Arrays.asList("me"))).build());
        ChessMaster.doInvitationInbox();
        Intent inbox = nextScreen().intent;
        Invitation invitation = inbox.<Invitation>getParcelableArrayListExtra("invitations").get(0);
        // The inbox result carries the chosen invitation, which the app accepts by joining.
        shadowOf(app).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
        return nextScreen().intent;
    }

    @Test
    public void anAcceptedInvitationJoinsThatRoom() throws Exception {
        signedIn();
        peer = new Peer("host");
        assertEquals("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", invitedBy(peer).getAction());
        assertTrue(nativeCalls().contains("doneGooPlayMessage([119,"));
        assertTrue(peer.connected);
    }

    @Test
    public void aRollLeftFromAnAbortedMatchIsNotUsedInTheNextGame() throws Exception {
        matched();
        // A roll arrives while the app is still in the waiting room of the first match.
        peer.send(msg('C', 127, 127, 127, 127, 0, 0, 0, 3, 0, 0, 0, 4));
        idle();
        shadowOf(app).receiveResult(waitingRoom, Activity.RESULT_CANCELED, null);
        peer.client.disconnect();
        peer = new Peer("host");
        shadowOf(app).receiveResult(invitedBy(peer), Activity.RESULT_OK, null);
        // Gives the new room time to start before the peer sends its roll.
        Thread.sleep(300);
        peer.send(msg('C', 127, 127, 127, 127, 0, 0, 0, 7, 0, 0, 0, 8));
        // The native side must get the new 7 and 8, not the 3 and 4 from the aborted match.
        waitForNative("],7,8)");
    }

    @Test
    public void stoppingTheAppLeavesTheRoom() throws Exception {
        matched();
        // Stopping the activity, without destroying it, is enough to leave the room and tell the
        // native game.
        controller.pause().stop();
        assertTrue(nativeCalls().contains("doneGooPlayMessage([100,"));
        idle();
        assertEquals(-1, peer.send(msg('W')));
    }
}
