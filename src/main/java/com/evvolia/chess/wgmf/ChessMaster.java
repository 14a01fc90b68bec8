/*
 * Hosts the native chess game in a Cocos2d-x activity and bridges it to Android. Static do*
 * methods fill shared fields and post codes to mHandler, which runs ads, store links, analytics,
 * sign-in, achievements and multiplayer actions; results return through the native done* methods.
 * A two-player game exchanges 13-byte messages in a real-time room, and a polling workThread
 * drives the colour draw, the start handshake and the keep-alive pings through mThreadType and the
 * confirm flags. Results are kept as one comma-separated line in preferences and a cloud snapshot,
 * merged field by field by taking the larger value.
 */
package com.evvolia.chess.wgmf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.imo.adssdk.ShareData;
import com.imosys.imotracking.ImoTrackingSdk;
import com.evvolia.constants.Constants;
import com.evvolia.google.IabHelper;
import com.evvolia.google.IabResult;
import com.evvolia.google.Inventory;
import com.evvolia.google.Purchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ChessMaster extends Cocos2dxActivity implements RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener,OnInvitationReceivedListener {
    static {
        // The static block runs when the class is initialised, before onCreate, so the native
        // done* methods are bound before any of them is called.
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onResume() {
        ShareData.InitImoAds(contextInstance, ShareData.center_pos, ChessMaster.class, true ,false);
        
    	super.onResume();
    	
    	// Activation here and deactivation in onPause use the same API-level test, so the two
    	// calls stay paired.
    	if (Build.VERSION.SDK_INT >= 11) {
    		AppEventsLogger.activateApp(this);
    	}
    	// Either ad view may be null: adView when no banner size fits the screen or after
    	// onDestroy, adHalfView when mDlgDH is 0.
    	if( adView!=null )   adView.resume();
    	if( adHalfView!=null )   adHalfView.resume();
    }

    @Override
    protected void onPause() {
    	// Ads are paused before super.onPause, the reverse of onResume, which resumes them after
    	// super.
    	if( adView!=null )   adView.pause();
    	if( adHalfView!=null )   adHalfView.pause();
    	
        super.onPause();
        if (Build.VERSION.SDK_INT >= 11) {
    		AppEventsLogger.deactivateApp(this);
    	}
    }
    
    /**
     * Reads the static contextInstance, so it only works after onCreate has set it; Smoregame is
     * the entry that runs it on the UI thread.
     */
    public static void callMoreGame() {
    	ShareData.InitImoAds(contextInstance, ShareData.center_pos, ChessMaster.class, true, true);
    	ShareData.CallMoreGameGrid(contextInstance, ShareData.top_pos);
    }

		/**
		 * Keys of mTrackers; getTracker builds at most one tracker for each name.
		 */
		public enum TrackerName {
			APP_TRACKER,
			GLOBAL_TRACKER,
			ECOMMERCE_TRACKER,
		}

		/**
		 * Lazily creates and caches one Tracker per name. Being synchronized, two threads asking
		 * at once cannot both create and store a tracker for the same key. APP_TRACKER is built
		 * from PROPERTY_ID and GLOBAL_TRACKER from its XML config; every other name, here
		 * ECOMMERCE_TRACKER, takes the last branch.
		 */
		synchronized Tracker getTracker(TrackerName trackerId) {
			if (!mTrackers.containsKey(trackerId)) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				Tracker tracker;
				if (trackerId == TrackerName.APP_TRACKER) {
					tracker = analytics.newTracker(PROPERTY_ID);
				} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
					tracker = analytics.newTracker(R.xml.global_tracker);
				} else {
					tracker = analytics.newTracker(R.xml.ecommerce_tracker);
				}
				mTrackers.put(trackerId, tracker);
			}
			return mTrackers.get(trackerId);
		}

	/**
	 * Set at the end of onCreate and read by every static do* bridge; a bridge called before that
	 * finds it null, and where the access sits inside its try the exception is swallowed and the
	 * request dropped.
	 */
	public static ChessMaster mAct;

	/**
	 * Set at the start of onCreate; Smoregame casts it to Activity to reach the UI thread, and
	 * SmoregameLink and rate start activities from it.
	 */
	private static Context contextInstance;
	private static final String PROPERTY_ID="UA-00000000-0";
    
    public static Context getContextInstance()
    {
        return contextInstance;
    }
    
    /**
     * Static, so it is not tied to one instance; onDestroy destroys it and sets it back to null.
     */
    public static AdView adView = null;
    /**
     * Stop flag polled by workThread on each pass. Leaving, errors, timeouts, onStop and onDestroy
     * set it; only showWaitingRoom clears it, just before starting a new thread.
     */
    public static boolean mbThreadEnd = false;
    public  InterstitialAd interstitial ;
    /**
     * Set by the banner's onAdLoaded; MSG_MIDDLEAD_OFF shows the banner at once when true and
     * requests a new one when false.
     */
    private boolean mbBannerAdReady = false;
    /**
     * Set when the interstitial loads and cleared when it closes; MSG_FULLAD shows the ad only
     * while this is true and otherwise starts a load.
     */
    public boolean mbInterAdReady = false;
    /**
     * Index into Constants.GOOGLE_CHARGE_CODE, written by doPurchase on the caller's thread and
     * read when MSG_CHARGE runs.
     */
    public int mChargeIdx = 0;

    /**
     * Both are set by doGameCall; mstrImgFile is set only by the two-field form, so a one-field
     * call leaves the previous image name in place.
     */
    public String mstrPid = null;
    public String mstrImgFile = null;
    
    /**
     * Does nothing until onCreate has set contextInstance; callMoreGame then runs on the UI
     * thread.
     */
    public static void Smoregame() {
    	if( getContextInstance()!= null  ) {
    		((Activity)getContextInstance()).runOnUiThread(new Runnable() {	
        		
        		@Override
        		public void run() {
        			callMoreGame();
        		}
        	});
    	}
    }
    
    private static final int OUR_STATE_KEY = 0;

    /**
     * Handler codes. Each static bridge posts one of them and mHandler's switch carries it out, so
     * a new request needs both a code here and a case there. MSG_BROADCASTSTART and MSG_GAMESTART
     * run the same action.
     */
    public final int MSG_CHARGE			= 101;
    public final int MSG_RECOMMAND		= 103;
    public final int MSG_PREMIUM		= 104;
    public final int MSG_MOREGAMES		= 105;
    public final int MSG_FULLAD			= 106;
    public final int MSG_GOOLOGIN		= 107;
    public final int MSG_MULTI			= 108;
    public final int MSG_CHANNEL		= 109;
    public final int MSG_BROADCASTSTART	= 110;
    public final int MSG_GAMESTART		= 111;
    public final int MSG_GAMEEND		= 112;
    public final int MSG_PIECEMOVE		= 113;
    public final int MSG_PROMOTION		= 114;
    public final int MSG_GAMERESULT		= 115;
    public final int MSG_PING			= 116;
    public final int MSG_LEADERBOARD	= 117;
    public final int MSG_ACHIEVEMENT	= 118;
    public final int MSG_GOOLOGOUT		= 119;
    public final int MSG_SELECTPLAYERS	= 120;
    public final int MSG_INVITATIONINBOX= 121;
    public final int MSG_AD_ON			= 122;
    public final int MSG_AD_OFF			= 123;
    public final int MSG_MIDDLEAD_ON	= 124;
    public final int MSG_MIDDLEAD_OFF	= 125;
    public final int MSG_CROSSBANNER	= 126;
    public final int MSG_HOME			= 150;
    public final int MSG_SHARE			= 151;
    
    /**
     * True once setUserWinLose has run; onSignInSucceeded loads the snapshot only while it is
     * false, and onCreate and onSignInFailed clear it.
     */
    boolean mAlreadyLoadedState = false;
    /**
     * One snapshot name serves both loading and saving, and opening it creates it when missing.
     */
    String currentSaveName = "snapshotChess";

    /**
     * Implemented in the native library loaded above. Most calls come from the UI thread, but
     * workThread also calls doneGooPlayMessage and doneGooPlayOtherScore.
     */
    public native static void doneCountryCode(int nCountry);
    public native static void doneLanguageCode(int nCountry);
    public native static void doneFreeCharge(int nChargeCode);
    public native static void donePurchase(int nRingIdx);
	public native static void doneGooPlayMessage(byte[] p_Arg);
	public native static void doneGooPlayWinLose(int nWin, int nLoss);
	public native static void doneGooPlayOtherScore(byte[] p_Arg, int nWin, int nLoss);
	public native static void doneGamePause();
	public native static void doneMiddleAdLoc(int nLoc);
    
    /**
     * mWin and mLose are totals reported by the game, mVs counts results handled by
     * MSG_GAMERESULT, and mStraightWin counts consecutive results that raised mWin.
     */
    public int mWin = 0;
	public int mLose = 0;
	public int mStraightWin = 0;
	public int mDraw = 0;
	public int mStalemate = 0;
	public int mVs = 0;
	/**
	 * Indices into m_aCount and m_aTotalCnt. The 11 values match the array lengths and the 11
	 * total fields that follow win, loss and vs in the saved line.
	 */
	final public int CNT_CHECK		=	0;
	final public int CNT_PAWN		=	1;
	final public int CNT_KNIGHT		=	2;
	final public int CNT_BISHOP		=	3;
	final public int CNT_ROOK		=	4;
	final public int CNT_QUEEN		=	5;
	final public int CNT_ENPASS		=	6;
	final public int CNT_CAST		=	7;
	final public int CNT_PROM		=	8;
	final public int CNT_STALEM		=	9;
	final public int CNT_DRAW		=	10;
	/**
	 * Per-game counts from the latest doMutiPlayResult. The check and piece counts are raw; the
	 * five entries from CNT_ENPASS on are 0 or 1 flags. m_aTotalCnt accumulates them across games
	 * and is the part that is saved.
	 */
	public int[] m_aCount = new int[11];
	public int[] m_aTotalCnt = new int[11];
	public boolean m_bPerfectWin = false;
	public boolean m_bPerfectLose = false;
	public boolean m_bFastWin = false;
	/**
	 * Request codes routed by onActivityResult; RC_UNUSED goes to screens whose result is not
	 * handled.
	 */
	static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;
    static final int RC_REQUEST = 10003;
    static final int RC_UNUSED = 5001;

    String mPackageName = "";
    ArrayList<Participant> mParticipants = null;
    String mIncomingInvitationId = null;
    String mMyId = null;
    /**
     * Passed to setVariant in every room config; automatching pairs only players whose rooms use
     * the same variant.
     */
    public final int CHESS_CHANNEL_1 = 11;
    boolean mPlaying = false;
    public int mCurrentChannel = CHESS_CHANNEL_1;
    /**
     * Every peer message is exactly 13 bytes, with a P_ code in byte 0. P_CONFIRM carries four
     * random bytes at 1..4, wins at 5..8 and losses at 9..12, big-endian. P_MOVE carries from-x,
     * from-y, to-x, to-y at 1..4, and P_PROMOTION carries the choice at 1.
     */
    final int MESSAGE_LEN = 13;
    /**
     * broadcastMessage sends mSendMsg. P_START and P_PING change only byte 0, so they still carry
     * the last P_CONFIRM's random bytes and scores. The move bridges fill mTmpSendMsg on their own
     * thread, and the handler copies it in. mRecvMsg holds the last valid peer message; mJniMsg is
     * the buffer handed to the native code.
     */
    public byte[] mSendMsg = new byte[MESSAGE_LEN];
    public byte[] mTmpSendMsg = new byte[MESSAGE_LEN];
    public byte[] mRecvMsg = new byte[MESSAGE_LEN];
    public byte[] mJniMsg = new byte[MESSAGE_LEN];
    /**
     * Set by dismissWaitingRoom so that onActivityResult ignores the result of a waiting room
     * closed by code; showWaitingRoom clears it.
     */
    boolean mWaitRoomDismissedFromCode = false;
    boolean mWaitChannelChange = false;
    /**
     * Null means no room: broadcastMessage then reports J_ERROR and leaveRoom does nothing. Set
     * when a room is created or connected, and cleared on leaving, on disconnect and in onStop.
     */
    String mRoomId = null;
    /**
     * Upper-case codes travel between peers in byte 0; lower-case codes go to the game in byte 0
     * of a doneGooPlayMessage buffer.
     */
    public final byte P_CONFIRM		= 'C';
    public final byte P_START		= 'S';
    public final byte P_MOVE		= 'M';
    public final byte P_PROMOTION	= 'P';
    public final byte P_PING		= 'W';
    /**
     * For J_GOO, byte 1 is 1 after a successful sign-in and 0 after a failed sign-in or a
     * sign-out.
     */
    public final byte J_GOO			= 'g';
    public final byte J_BACK		= 'b';
    public final byte J_WAIT		= 'w';
    public final byte J_CONFIRM		= 'c';
    public final byte J_START		= 's';
    public final byte J_MOVE		= 'm';
    public final byte J_PROMOTION	= 'p';
    public final byte J_LEAVE		= 'l';
    public final byte J_OTHER_L		= 'o';
    public final byte J_DISCONNECT	= 'd';
    public final byte J_ERROR		= 'e';
    final static int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
    /**
     * Sent in byte 1 of J_CONFIRM: W_PIECE to the side whose random bytes compare larger, B_PIECE
     * to the other.
     */
    public final byte W_PIECE		= 0;
    public final byte B_PIECE		= 6;
    public byte mMyPiece = W_PIECE;
    /**
     * mbSendConfirm is set once our P_CONFIRM or P_START has been sent, and mbRecvConfirm once the
     * peer's has arrived. workThread advances only when both are true and resets them as it does.
     */
    boolean mbSendConfirm = false;
    boolean mbRecvConfirm = false;
    public boolean mbUpdateWin = false;
    /**
     * Counts ping intervals with no message from the peer. Every received message resets it, and
     * workThread ends the session once it passes 5.
     */
    public int mPingTimer = 0;
    /**
     * workThread states held in mThreadType: CH_CHANGE waits for the waiting room, FIRST_WH draws
     * colours, GAME_START waits for both starts and GAME_ING keeps pinging. NONE, like any other
     * value, ends the thread.
     */
    public final int THREAD_NONE			= 0;
    public final int THREAD_CH_CHANGE		= 1;
    public final int THREAD_FIRST_WH		= 2;
    public final int THREAD_GAME_START		= 3;
    public final int THREAD_GAME_ING		= 4;
    public int mThreadType = THREAD_NONE;
    
    private AdView adHalfView = null;
    private String MY_AD_MIDDLE_UNIT_ID = "";   
    private boolean mbInterMiddleAdReady = false;
    /**
     * Set in onCreate from the screen height and passed to the game by doneMiddleAdLoc. At 0 no
     * medium rectangle is created, and MSG_MIDDLEAD_ON and MSG_MIDDLEAD_OFF do nothing.
     */
    public int mDlgDH = 0;
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    // Carries out requests coming from the native game code on the UI thread
    public Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// An exception in any case, for example from a null field, is caught below and
    		// dropped, so one failed request does not stop later ones.
    		try {
    			int what = msg.what;
    			System.out.println("" + what);
    			switch( what ) {
    			case MSG_CHARGE:
    				// mHelper is null after onDestroy. Its purchase result comes back through
    				// onActivityResult, which hands every result to mHelper first.
    				if( mHelper != null )
    					mHelper.launchPurchaseFlow(ChessMaster.this, Constants.GOOGLE_CHARGE_CODE[mChargeIdx], RC_REQUEST, mPurchaseFinishedListener);
    				break;
    			case MSG_RECOMMAND: {
    				Tracker t = getTracker(TrackerName.APP_TRACKER);
    				if( t != null )
    					t.send(new HitBuilders.EventBuilder().setCategory("MAINMENU").setAction("SELECT").setLabel("END_CALLSHOP").build());
    				Smoregame();
    				break;
    			}
    			case MSG_PREMIUM:
    				mAct.startActivity(callShop.shopProductGoogle("chess.free.pro"));
    				break;
    			case MSG_MOREGAMES: {
    				Tracker t = getTracker(TrackerName.APP_TRACKER);
    				// The click is logged only when doGameCall supplied an image name.
    				if( t != null && mstrImgFile != null && mstrImgFile.length() > 0 )
    					t.send(new HitBuilders.EventBuilder().setCategory("CROSSIMAGE").setAction("CLICK").setLabel(mstrImgFile).build());
    				mAct.startActivity(callShop.shopProductGoogle(mstrPid));
    				break;
    			}
    			case MSG_FULLAD:
    				// With a loaded ad this shows it; otherwise it only starts a load and shows
    				// nothing, so a later MSG_FULLAD is needed to display it.
    				if( interstitial != null ) {
    					if( mbInterAdReady ) {
    						interstitial.show();
    						mAct.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    					}
    					else {
    						AdRequest adRequest = new AdRequest.Builder().build();
    						interstitial.loadAd(adRequest);
    					}
    				}
    				break;
    			case MSG_GOOLOGIN:
    				beginUserInitiatedSignIn();
    				break;
    			case MSG_MULTI:
    				startQuickGame();
    				break;
    			case MSG_CHANNEL:
    				channelChange();
    				break;
    			case MSG_BROADCASTSTART:
    				broadcastStart();
    				break;
    			case MSG_GAMESTART:
    				broadcastStart();
    				break;
    			// Leaving passes this activity as listener, so onLeftRoom follows, stops
    			// workThread and sends J_LEAVE.
    			case MSG_GAMEEND:
    				leaveRoom();
    				break;
    			case MSG_PIECEMOVE:
    			case MSG_PROMOTION:
    				// The bridge filled mTmpSendMsg on its own thread; copying here puts the move
    				// into mSendMsg only as it is sent. All 13 bytes are copied, and no bridge
    				// writes bytes 5..12 of mTmpSendMsg, so those go out as 0.
    				System.arraycopy(mTmpSendMsg, 0, mSendMsg, 0, MESSAGE_LEN);
    				broadcastMessage();
    				break;
    			case MSG_GAMERESULT: {
    				// mVs counts every result. The record is then saved locally as 14
    				// comma-separated fields in the order that setUserWinLose and onCreate parse
    				// and that writeSnapshot also builds. Everything after the local save needs a
    				// signed-in player.
    				mVs++;
    				String strCloud =
    					mWin+","+mLose+","+mVs+","+m_aTotalCnt[0]+","+m_aTotalCnt[1]+","+m_aTotalCnt[2]+
    					","+m_aTotalCnt[3]+","+m_aTotalCnt[4]+","+m_aTotalCnt[5]+","+m_aTotalCnt[6]+
    					","+m_aTotalCnt[7]+","+m_aTotalCnt[8]+","+m_aTotalCnt[9]+","+m_aTotalCnt[10];
    				SharedPreferences sp = getSharedPreferences(mPackageName, MODE_PRIVATE);
    				SharedPreferences.Editor spe = sp.edit();
    				spe.putString(mPackageName, strCloud);
    				spe.commit();
    				if( !isSignedIn() )
    					break;

    				// m_aTotalCnt already includes this game, so each cap is checked against the
    				// new total. For example, a pawn total of 98 plus 5 this game gives 103, which
    				// fails the 100 limit, and nothing is sent for it.
    				saveSnapshot();
    				if( mVs <= 100 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_pawn_100_online_only), 1);
    				if( m_aTotalCnt[CNT_CHECK] <= 100 && m_aCount[CNT_CHECK] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_win), m_aCount[CNT_CHECK]);
    				if( m_aTotalCnt[CNT_PAWN] <= 100 && m_aCount[CNT_PAWN] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_knight_100_online_only), m_aCount[CNT_PAWN]);
    				if( m_aTotalCnt[CNT_KNIGHT] <= 100 && m_aCount[CNT_KNIGHT] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_bishop_100_online_only), m_aCount[CNT_KNIGHT]);
    				if( m_aTotalCnt[CNT_BISHOP] <= 100 && m_aCount[CNT_BISHOP] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_rook_100_online_only), m_aCount[CNT_BISHOP]);
    				if( m_aTotalCnt[CNT_ROOK] <= 100 && m_aCount[CNT_ROOK] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_queen_100_online_only), m_aCount[CNT_ROOK]);
    				if( m_aTotalCnt[CNT_QUEEN] <= 100 && m_aCount[CNT_QUEEN] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_all_10000_online_only), m_aCount[CNT_QUEEN]);
    				// En passant here and castling below are two-stage. Each flag is 0 or 1 per
    				// game, so the total counts games. Games 1 to 5 raise the first achievement
    				// and the fifth reveals the second; games 6 to 15 raise the second. For
    				// example, the sixth game with en passant makes the total 6 and takes the else
    				// branch.
    				if( m_aTotalCnt[CNT_ENPASS] <= 5 && m_aCount[CNT_ENPASS] > 0 ) {
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_enpassant_10_online_only), 1);
    					if( m_aTotalCnt[CNT_ENPASS] == 5 )
    						Games.Achievements.reveal(getApiClient(), getString(R.string.achievement_castling_5_online_only));
    				}
    				else if( m_aTotalCnt[CNT_ENPASS] <= 15 && m_aCount[CNT_ENPASS] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_castling_5_online_only), 1);
    				if( m_aTotalCnt[CNT_CAST] <= 5 && m_aCount[CNT_CAST] > 0 ) {
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_castling_10_online_only), 1);
    					if( m_aTotalCnt[CNT_CAST] == 5 )
    						Games.Achievements.reveal(getApiClient(), getString(R.string.achievement_promotion_5_online_only));
    				}
    				else if( m_aTotalCnt[CNT_CAST] <= 15 && m_aCount[CNT_CAST] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_promotion_5_online_only), 1);
    				if( m_aTotalCnt[CNT_PROM] <= 5 && m_aCount[CNT_PROM] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_draw_5_online_only), m_aCount[CNT_PROM]);
    				if( m_aTotalCnt[CNT_STALEM] <= 5 && m_aCount[CNT_STALEM] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_check_100_online_only), m_aCount[CNT_STALEM]);
    				if( m_aTotalCnt[CNT_DRAW] <= 5 && m_aCount[CNT_DRAW] > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_stalemate_5_online_only), m_aCount[CNT_DRAW]);

    				// Captured pieces of all kinds together
    				int add1 = m_aTotalCnt[CNT_PAWN] + m_aTotalCnt[CNT_KNIGHT] + m_aTotalCnt[CNT_BISHOP] + m_aTotalCnt[CNT_ROOK] + m_aTotalCnt[CNT_QUEEN];
    				// This game's captures of all kinds; the combined achievement grows by that
    				// amount while the running total stays at or below 10000.
    				int add2 = m_aCount[CNT_PAWN] + m_aCount[CNT_KNIGHT] + m_aCount[CNT_BISHOP] + m_aCount[CNT_ROOK] + m_aCount[CNT_QUEEN];
    				if( add1 <= 10000 && add2 > 0 )
    					Games.Achievements.increment(getApiClient(), getString(R.string.achievement_enpassant_5_online_only), add2);

    				// The three flags come from the latest doMutiPlayResult and lead to an unlock
    				// on every result in which they are set.
    				if( m_bPerfectWin )
    					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_perfect_lose_online_only));
    				if( m_bPerfectLose )
    					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_40move_win_online_only));
    				if( m_bFastWin )
    					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_5only_win_online_only));

    				// mbUpdateWin is cleared here, so each rise in mWin counts once toward the
    				// streak. Milestones unlock only when mWin equals the exact value: a jump from
    				// 4 to 6 unlocks nothing for 5.
    				if( mbUpdateWin ) {
    					mbUpdateWin = false;
    					mStraightWin++;
    					Games.Leaderboards.submitScore(getApiClient(), getString(R.string.achievement_win_5_online_only), mWin);
    					if( mWin == 5 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_win_10_online_only));
    					else if( mWin == 10 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_win_50_online_only));
    					else if( mWin == 50 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_win_100_online_only));
    					else if( mWin == 100 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_win_1000_online_only));
    					else if( mWin == 1000 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_win_10000_online_only));
    					else if( mWin == 10000 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_perfect_win_online_only));

    					if( mStraightWin == 5 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_10only_win_online_only));
    					else if( mStraightWin == 10 )
    						Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_vs_100_online_only));
    				}
    				else
    					mStraightWin = 0;
    				break;
    			}
    			case MSG_PING:
    				broadcastPing();
    				break;
    			case MSG_LEADERBOARD:
    				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_UNUSED);
    				break;
    			case MSG_ACHIEVEMENT:
    				startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
    				break;
    			case MSG_GOOLOGOUT:
    				// After signing out, the game gets J_GOO with 0, the same message as a failed
    				// sign-in.
    				signOut();
    				mJniMsg[0] = J_GOO;
    				mJniMsg[1] = 0;
    				doneGooPlayMessage(mJniMsg);
    				break;
    			case MSG_SELECTPLAYERS:
    				// The picker asks for exactly one opponent; handleSelectPlayersResult receives
    				// the choice.
    				startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent(getApiClient(), 1, 1), RC_SELECT_PLAYERS);
    				break;
    			case MSG_INVITATIONINBOX:
    				startActivityForResult(Games.Invitations.getInvitationInboxIntent(getApiClient()), RC_INVITATION_INBOX);
    				break;
    			case MSG_AD_ON:
    				if( adView != null )
    					adView.setVisibility(View.VISIBLE);
    				break;
    			case MSG_AD_OFF:
    				if( adView != null )
    					adView.setVisibility(View.GONE);
    				break;
    			case MSG_MIDDLEAD_ON:
    				// The rectangle replaces the banner. The banner is hidden first; the rectangle
    				// is shown if loaded and otherwise only requested. A requested rectangle stays
    				// hidden until a later MSG_MIDDLEAD_ON finds it ready.
    				if( mDlgDH > 0 ) {
    					if( adView != null )
    						adView.setVisibility(View.GONE);
    					if( adHalfView != null ) {
    						if( mbInterMiddleAdReady ) {
    							adHalfView.setVisibility(View.VISIBLE);
    						}
    						else {
    							AdRequest ads = new AdRequest.Builder().build();
    							adHalfView.loadAd(ads);
    						}
    					}
    				}
    				break;
    			case MSG_MIDDLEAD_OFF:
    				// The reverse swap shows the banner even while a new one is still loading.
    				if( mDlgDH > 0 ) {
    					if( adHalfView != null )
    						adHalfView.setVisibility(View.GONE);
    					if( adView != null ) {
    						if( mbBannerAdReady ) {
    							adView.setVisibility(View.VISIBLE);
    						}
    						else {
    							AdRequest ads = new AdRequest.Builder().build();
    							adView.loadAd(ads);
    							adView.setVisibility(View.VISIBLE);
    						}
    					}
    				}
    				break;
    			case MSG_CROSSBANNER: {
    				Tracker t = getTracker(TrackerName.APP_TRACKER);
    				if( t != null ) {
    					t.setScreenName("MAINMENU");
    					t.send(new HitBuilders.AppViewBuilder().build());
    				}
    				break;
    			}
    			case MSG_HOME:
    				mAct.startActivity(callShop.shopHomepageGoogle(mAct));
    				break;
    			case MSG_SHARE: {
    				Intent i = new Intent(Intent.ACTION_SEND);
    				i.setType("text/plain");
    				i.putExtra(Intent.EXTRA_SUBJECT, mAct.getString(R.string.app_name));
    				// The store link is built from this app's package name.
    				i.putExtra(Intent.EXTRA_TEXT, "\n\nhttps://play.google.com/store/apps/details?id=" + mAct.getPackageName() + "\n");
    				startActivity(Intent.createChooser(i, "Share via"));
    				break;
    			}
    			default:
    				break;
    			}
    		}
    		catch (Exception e) {}
    		super.handleMessage(msg);
    	}
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
    	// Every stop leaves the room and ends workThread, so no multiplayer session survives the
    	// activity leaving the foreground; the game gets J_DISCONNECT. mRoomId is cleared only
    	// after leaveRoom has used it.
    	leaveRoom();
    	mbThreadEnd = true;
    	mRoomId = null;
    	mJniMsg[0] = J_DISCONNECT;
		doneGooPlayMessage(mJniMsg);
        super.onStop();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The GL surface gets an RGB 5-6-5 colour buffer with no alpha, a 16-bit depth buffer and
        // an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        int redBits = 5;
        int greenBits = 6;
        int blueBits = 5;
        int alphaBits = 0;
        int depthBits = 16;
        int stencilBits = 8;

        glSurfaceView.setEGLConfigChooser(redBits, greenBits, blueBits, alphaBits,
                                            depthBits, stencilBits);

        return glSurfaceView;
    }

    @Override
    public void onSignInFailed(){
        mJniMsg[0] = J_GOO;
        mJniMsg[1] = 0;
		doneGooPlayMessage(mJniMsg);
		// Cleared so that the next successful sign-in loads the snapshot again.
		mAlreadyLoadedState = false;
    }

    @Override
    public void onSignInSucceeded(){
    	mJniMsg[0] = J_GOO;
        mJniMsg[1] = 1;
		doneGooPlayMessage(mJniMsg);
		
		// The snapshot loads only on the first sign-in since the flag was cleared; setUserWinLose
		// sets it.
		if(!mAlreadyLoadedState) {
			loadFromSnapshot();
		}
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        // A failed join stops any workThread and reports J_ERROR instead of opening the waiting
        // room.
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            mbThreadEnd = true;
            mJniMsg[0] = J_ERROR;
    		doneGooPlayMessage(mJniMsg);
            return;
        }
        showWaitingRoom(room);
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        mbThreadEnd = true;
        mJniMsg[0] = J_LEAVE;
        mParticipants = null;
		doneGooPlayMessage(mJniMsg);
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            mbThreadEnd = true;
            mJniMsg[0] = J_ERROR;
    		doneGooPlayMessage(mJniMsg);
    		return;
        }
        // The participant list is refreshed so that broadcastMessage sees current statuses.
        mParticipants = room.getParticipants();
        if(mRoomId != null) {
            for (Participant p : mParticipants) {
                String pid = p.getParticipantId();
                if( pid.equals(mMyId) )
                    continue;

                if( p.getStatus() != Participant.STATUS_JOINED )
                    continue;
                return;
            }
        }
    }
    
    @Override
    public void onRoomCreated(int statusCode, Room room) {
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            mbThreadEnd = true;
            mJniMsg[0] = J_ERROR;
    		doneGooPlayMessage(mJniMsg);
    		return;
        }
        // The creator keeps the room id here; a player who joins gets it in onConnectedToRoom.
        mRoomId = room.getRoomId();
        showWaitingRoom(room);
    }

    @Override
    public void onConnectedToRoom(Room room) {
        mRoomId = room.getRoomId();
        mParticipants = room.getParticipants();
        // Lets broadcastMessage skip sending to ourselves.
        mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(getApiClient()));
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        mbThreadEnd = true;
        mRoomId = null;
        mJniMsg[0] = J_DISCONNECT;
        doneGooPlayMessage(mJniMsg);
    }

    @Override
    public void onP2PConnected(String participantId) {
    }

    @Override
    public void onP2PDisconnected(String participantId) {
    }

    @Override
    public void onPeerDeclined(Room room, List<String> arg1) {
    }
    @Override
    public void onPeerInvitedToRoom(Room room, List<String> arg1) {
    }
    @Override
    public void onPeerJoined(Room room, List<String> arg1) {
    }
    @Override
    public void onPeerLeft(Room room, List<String> peersWhoLeft) {
        // Any peer leaving ends the session, and the game gets J_OTHER_L.
        mbThreadEnd = true;
        mJniMsg[0] = J_OTHER_L;
        doneGooPlayMessage(mJniMsg);
    }
    @Override
    public void onPeersConnected(Room room, List<String> peers) {
        if(!mPlaying) {
        	shouldStartGame(room);
        }
    }
    
    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
        if (!mPlaying && shouldCancelGame(room)) {
        	mbThreadEnd = true;
        	leaveRoom();
        	mJniMsg[0] = J_BACK;
   			doneGooPlayMessage(mJniMsg);
            return;
        }
    }
    @Override
    public void onRoomAutoMatching(Room room) {
    }

    @Override
    public void onRoomConnecting(Room room) {
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
    	byte[] buf = realTimeMessage.getMessageData();
    	// A message of any other length is dropped. A kept one is copied whole into mRecvMsg,
    	// where workThread reads the peer's random bytes and scores.
    	if( buf.length != MESSAGE_LEN)
    		return; 
    	System.arraycopy(buf, 0, mRecvMsg, 0, MESSAGE_LEN);
    	switch( buf[0] ) {
	    	case P_START: {
	    		mAct.mPingTimer = 0;
	    		// A P_START from the peer counts as its confirm, so THREAD_GAME_START can finish
	    		// as soon as we have sent our own start. While our colour is still undecided, the
	    		// work thread decides it first and then keeps this confirm.
	    		if( mThreadType != THREAD_FIRST_WH )
	    			mThreadType = THREAD_GAME_START;
	    		mbRecvConfirm = true;
	    		break;
	    	}
	    	case P_CONFIRM: {
	    		mAct.mPingTimer = 0;
    			mbRecvConfirm = true;
	    		break;
	    	}
    		case P_PING: {
    			mAct.mPingTimer = 0;
    			break;
    		}
    		case P_MOVE: {
    			mAct.mPingTimer = 0;
            	mJniMsg[0] = J_MOVE;
            	// Bytes 1..4 (from-x, from-y, to-x, to-y) are forwarded at the same offsets.
            	System.arraycopy(buf, 1, mJniMsg, 1, 4);
        		doneGooPlayMessage(mJniMsg);
    			break;
    		}
    		case P_PROMOTION: {
    			mAct.mPingTimer = 0;
            	mJniMsg[0] = J_PROMOTION;
            	mJniMsg[1] = buf[1];
        		doneGooPlayMessage(mJniMsg);
    			break;
    		}
    	}
    }
    

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
    	// The billing helper sees each result first, and the switch below runs either way;
    	// purchase results use RC_REQUEST, which no case matches.
    	if( !mHelper.handleActivityResult(request, response, data) ) {
			super.onActivityResult(request, response, data);
		}
        switch (request) {
        case RC_SELECT_PLAYERS:
            handleSelectPlayersResult(response, data);
            break;
        case RC_INVITATION_INBOX:
            handleInvitationInboxResult(response, data);
            break;
        case RC_WAITING_ROOM:
            // A waiting room closed by dismissWaitingRoom is ignored here.
            if( mWaitRoomDismissedFromCode )
                return;
            if (response == Activity.RESULT_OK) {
            	// Each player who passes the waiting room broadcasts a P_CONFIRM; workThread
            	// compares the two once ours is sent and the peer's has arrived.
            	mThreadType = THREAD_FIRST_WH;
            	broadcastBlackWhite();
            } else if (response == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
            	leaveRoom();
            	mbThreadEnd = true;
            	mJniMsg[0] = J_BACK;
        		doneGooPlayMessage(mJniMsg);
            } else if( response== Activity.RESULT_CANCELED ) {
            	leaveRoom();
            	mbThreadEnd = true;
            	mJniMsg[0] = J_BACK;
        		doneGooPlayMessage(mJniMsg);
            }
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        if (adView != null) {
        	adView.destroy();
            adView = null;
        }
        if( adHalfView!=null ) {
        	adHalfView.destroy();
        	adHalfView = null;
        }
        if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}  
        // Any running workThread sees the flag on its next pass, within about 100 ms, and returns.
        mbThreadEnd = true;
        super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		
		// The power key pauses the game and is reported as handled; every other key goes to the
		// base class.
		if( keyCode == KeyEvent.KEYCODE_POWER )
		{	
			doneGamePause();
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}		
		return bRet;
	}
    

    boolean shouldStartGame(Room room) {
        // Returns true as soon as at least one participant is connected to the room.
        int connectedPlayers = 0;
        for (Participant p : room.getParticipants()) {
            if (p.isConnectedToRoom()) {
                ++connectedPlayers;
            }
        }
        if( connectedPlayers < 1 )
        	return false;
        else
        	return true;
    }

    boolean shouldCancelGame(Room room) {
		return false;
    }

    public void leaveRoom() {
    	// Does nothing without a room. An error from leave is swallowed and mRoomId is cleared in
    	// every case, so later broadcasts report J_ERROR instead of using an old id.
    	if( mRoomId != null ) {
			try {
				Games.RealTimeMultiplayer.leave(getApiClient(), this, mRoomId);
				mRoomId = null; 
			}catch(Exception ex) {}
			mRoomId = null;
		}
    }
    
    /**
     * Starts the polling thread in idle CH_CHANGE state. It moves on only when onActivityResult
     * sets THREAD_FIRST_WH.
     */
    public void showWaitingRoom(Room room) {
        mWaitRoomDismissedFromCode = false;
        mWaitChannelChange = false;
    	// The waiting room needs two participants, this player and one opponent, before it can
    	// return RESULT_OK.
    	final int MIN_PLAYERS = 2; 
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(getApiClient(), room, MIN_PLAYERS);
        startActivityForResult(i, RC_WAITING_ROOM);
        // The flag is cleared before the thread starts; otherwise the thread would return on its
        // first check.
        mbThreadEnd = false;
        mThreadType = THREAD_CH_CHANGE;
        workThread chThread = new workThread();
        chThread.start();
    }
    
    /**
     * Closes the waiting room from code; the flag makes onActivityResult ignore the result this
     * produces.
     */
    public void dismissWaitingRoom() {
        mWaitRoomDismissedFromCode = true;
        finishActivity(RC_WAITING_ROOM);
    }

    public static void doPurchase(int ringindex) {
    	// mChargeIdx is written on the caller's thread, outside the try, before MSG_CHARGE is
    	// posted, and mAct must already be set.
    	mAct.mChargeIdx = ringindex;
    	try {
    		Message msg = Message.obtain(mAct.mHandler, mAct.MSG_CHARGE);
    		mAct.mHandler.sendMessage(msg);
    	}
    	catch (Exception e) {}
		System.out.println("ID Buy: " + ringindex);
	}

    public static void doRecommand() {
        try {
            Message msg = Message.obtain(mAct.mHandler, mAct.MSG_RECOMMAND);
            mAct.mHandler.sendMessage(msg);
         }
        catch (Exception e) {}
    }

    /**
     * Accepts "image,productId" or just "productId". For example "a.png,p1" sets both fields and
     * "p1" sets only mstrPid; any other number of fields posts nothing.
     */
    public static void doGameCall(String pidList) {
    	try {
    		String[] strSplit = pidList.split(",");
    		if( strSplit.length == 2 ) {
    			mAct.mstrImgFile = strSplit[0];
    			mAct.mstrPid = strSplit[1];
    		}
    		else if( strSplit.length == 1 ) {
    			mAct.mstrPid = strSplit[0];
    		}
    		else
    			return;
    		Message msg = Message.obtain(mAct.mHandler, mAct.MSG_MOREGAMES);
            mAct.mHandler.sendMessage(msg);
        }
        catch (Exception e) {}
    }

	public static void doViewBanner() {
		try {
			Message msg = Message.obtain(mAct.mHandler, mAct.MSG_CROSSBANNER);
			mAct.mHandler.sendMessage(msg);
		}
		catch (Exception e) {}
	}
	
    /**
     * Only shows or hides the existing banner; nothing happens when no banner size fitted.
     */
    public static void doAdView(boolean bView) {
    	try {
    		if( bView ) {
    			Message msg = Message.obtain(mAct.mHandler, mAct.MSG_AD_ON);
                mAct.mHandler.sendMessage(msg);
    		}
    		else {
    			Message msg = Message.obtain(mAct.mHandler, mAct.MSG_AD_OFF);
                mAct.mHandler.sendMessage(msg);
    		}
         }
        catch (Exception e) {}
    }
    
    public static void doMiddleAdView(boolean bView) {
    	try {
    		if( bView ) {
    			Message msg = Message.obtain(mAct.mHandler, mAct.MSG_MIDDLEAD_ON);
                mAct.mHandler.sendMessage(msg);
    		}
    		else {
    			Message msg = Message.obtain(mAct.mHandler, mAct.MSG_MIDDLEAD_OFF);
                mAct.mHandler.sendMessage(msg);
    		}
         }
        catch (Exception e) {}
    }
    
    /**
     * Posts MSG_FULLAD; whether an ad appears depends on mbInterAdReady when the handler runs.
     */
    public static void doFullAdView(int nRate) {
    	try {
            Random random = new Random();
            random.nextInt(100);
            Message msg = Message.obtain(mAct.mHandler, mAct.MSG_FULLAD);
            mAct.mHandler.sendMessage(msg);
        }
        catch (Exception e) {}
        System.out.println("i am here"+nRate);
    }

	public static void doHome() {
		// Makes the same UI-thread call as Smoregame.
		Smoregame();
    }

	public static void doShare() {
		try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_SHARE);
	           mAct.mHandler.sendMessage(msg);
	        }
	       catch (Exception e) {}
    }

	public static void doGooPlayLogIn() {
		try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_GOOLOGIN);
	           mAct.mHandler.sendMessage(msg);
	        }
	       catch (Exception e) {}
    }

	public static void doMultiPlayRoomEnter() {
		try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_MULTI);
	           mAct.mHandler.sendMessage(msg);
	        }
	       catch (Exception e) {}
    }
    
    /**
     * Both this and doReMutlPlayStart lead to broadcastStart: P_START is sent and workThread moves
     * to THREAD_GAME_START.
     */
    public static void doBroadCastStart() {
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_BROADCASTSTART);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }

    public static void doReMutlPlayStart() {
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_GAMESTART);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }

    public static void doMutlPlayEnd() {
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_GAMEEND);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }

    public static void doMultiPlayDelayEnd() {
        try {
            Message msg = Message.obtain(mAct.mHandler, mAct.MSG_GAMEEND);
            // The same request as doMutlPlayEnd, posted with a 1000 ms delay, so the room is left
            // about a second after the call.
            mAct.mHandler.sendMessageDelayed(msg, 1000);
        }
        catch (Exception e) {}
    }

	/**
	 * Coordinates are cast to byte, so each must fit in -128..127. They go into mTmpSendMsg on the
	 * calling thread and reach mSendMsg when MSG_PIECEMOVE runs.
	 */
	public static void doPieceMove (int p_nOrgX, int p_nOrgY, int p_nMoveX, int p_nMoveY) {
		mAct.mTmpSendMsg[0] = mAct.P_MOVE;
		mAct.mTmpSendMsg[1] = (byte)p_nOrgX;
		mAct.mTmpSendMsg[2] = (byte)p_nOrgY;
		mAct.mTmpSendMsg[3] = (byte)p_nMoveX;
		mAct.mTmpSendMsg[4] = (byte)p_nMoveY;
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_PIECEMOVE);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }
    
    public static void doPromotion(int nProIdx) {
    	mAct.mTmpSendMsg[0] = mAct.P_PROMOTION;
    	mAct.mTmpSendMsg[1] = (byte)nProIdx;
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_PROMOTION);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }
    
    /**
     * nWin and nLose replace the stored totals, while this game's counts are added to m_aTotalCnt
     * here, before MSG_GAMERESULT uses them. For example, mWin 7 with nWin 8 sets mbUpdateWin. The
     * five counts from nEnPassant on only record whether the event happened, so 3 castlings add 1.
     */
    public static void doMutiPlayResult(int nWin, int nLose, int nCheck, int nPawn, int nKnight, int nBishop, 
    		int nRook, int nQueen, int nEnPassant, int nCastling, int nPromotion, int nStalemate, 
    		int nDraw, boolean bPerfectWin, boolean bPerfectLose, boolean bFastWin) {
    	
    	for(int i=0; i<mAct.m_aCount.length; i++ )
    		mAct.m_aCount[i] = 0;
    	
    	if( mAct.mWin < nWin )
    		mAct.mbUpdateWin = true;

    	mAct.mWin = nWin;
    	mAct.mLose = nLose;
    	mAct.m_aCount[mAct.CNT_CHECK]	= nCheck;
    	mAct.m_aCount[mAct.CNT_PAWN]	= nPawn;
    	mAct.m_aCount[mAct.CNT_KNIGHT]	= nKnight;
    	mAct.m_aCount[mAct.CNT_BISHOP]	= nBishop;
    	mAct.m_aCount[mAct.CNT_ROOK]	= nRook;
    	mAct.m_aCount[mAct.CNT_QUEEN]	= nQueen;
    	mAct.m_aCount[mAct.CNT_ENPASS]	= ((nEnPassant > 0) ? 1 : 0);
    	mAct.m_aCount[mAct.CNT_CAST]	= ((nCastling > 0) ? 1 : 0);
    	mAct.m_aCount[mAct.CNT_PROM]	= ((nPromotion > 0) ? 1 : 0);
    	mAct.m_aCount[mAct.CNT_STALEM]	= ((nStalemate > 0) ? 1 : 0);
    	mAct.m_aCount[mAct.CNT_DRAW]	= ((nDraw > 0) ? 1 : 0);
    	for(int i=0; i<mAct.m_aTotalCnt.length; i++ )
    		mAct.m_aTotalCnt[i] += mAct.m_aCount[i];
    	
    	mAct.m_bPerfectWin = bPerfectWin;
    	mAct.m_bPerfectLose = bPerfectLose;
    	mAct.m_bFastWin = bFastWin;
    	
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_GAMERESULT);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }
    
    public static void doLeaderboards() {
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_LEADERBOARD);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }
    
    public static void doAchievement() {
    	try {
 	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_ACHIEVEMENT);
 	           mAct.mHandler.sendMessage(msg);
 	    }
 	   catch (Exception e) {}
     }
    
    public static void doSelectPlayers() {
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_SELECTPLAYERS);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }
    
    public static void doInvitationInbox() {
     	try {
 	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_INVITATIONINBOX);
 	           mAct.mHandler.sendMessage(msg);
 	    }
 	   catch (Exception e) {}
     }
    
    public static void doGooPlayLogOut() {
    	try {
	           Message msg = Message.obtain(mAct.mHandler, mAct.MSG_GOOLOGOUT);
	           mAct.mHandler.sendMessage(msg);
	    }
	   catch (Exception e) {}
    }
    
    
    // Compares our random bytes with the opponent's; the larger side plays white
    int checkBlackWhite() {
    	// The random bytes lie in 0..126, so signed byte comparison orders them correctly. Byte 1
    	// decides unless the bytes are equal, then byte 2, 3 and 4. For example, ours 40,7 against
    	// theirs 40,3 tie on byte 1 and win on byte 2, returning 1. Only four equal bytes give 0.
    	if( mSendMsg[1] > mRecvMsg[1] ) {
    		return 1;
    	}
    	else if( mSendMsg[1] < mRecvMsg[1] ) {
    		return -1;
    	}
    	else {
    		if( mSendMsg[2] > mRecvMsg[2] ) {
    			return 1;
    		}
    		else if( mSendMsg[2] < mRecvMsg[2] ) {
    			return -1;
    		}
    		else {
    			if( mSendMsg[3] > mRecvMsg[3] ) {
    				return 1;
    			}
    			else if( mSendMsg[3] < mRecvMsg[3] ) {
    				return -1;
    			}
    			else {
    				if( mSendMsg[4] > mRecvMsg[4] ) {
    					return 1;
    				}
    				else if( mSendMsg[4] < mRecvMsg[4] ) {
    					return -1;
    				}
    				else
    					return 0;
    			}
    		}
    	}
    }
    
    /**
     * Builds a fresh P_CONFIRM. nextInt(127) makes each random byte 0..126, and our win and loss
     * totals follow big-endian at offsets 5 and 9. mbSendConfirm is set after sending, so
     * workThread compares only when the peer's confirm is also in.
     */
    void broadcastBlackWhite(){
    	Random random = new Random();
    	mSendMsg[0] = P_CONFIRM;
    	mSendMsg[1] = (byte) random.nextInt( 127 );
    	mSendMsg[2] = (byte) random.nextInt( 127 );
    	mSendMsg[3] = (byte) random.nextInt( 127 );
    	mSendMsg[4] = (byte) random.nextInt( 127 );
    	
        // For example, 300 wins become the bytes 0,0,1,44.
        byte[] byWin = con_tobyte( mWin );
        byte[] byLose = con_tobyte( mLose );
        System.arraycopy(byWin, 0, mSendMsg, 5, 4);
        System.arraycopy(byLose, 0, mSendMsg, 9, 4);

    	broadcastMessage();
    	mbSendConfirm = true;
    }
    
    void broadcastStart(){
    	// mThreadType is set before sending so that workThread waits for the peer's start. Only
    	// byte 0 changes, and the rest of mSendMsg keeps the confirm data.
    	mThreadType = THREAD_GAME_START;
    	mSendMsg[0] = P_START;
    	broadcastMessage();
    	mbSendConfirm = true;
    }
    
    void broadcastPing(){
    	mSendMsg[0] = P_PING;
    	broadcastMessage();
    }
    
    void broadcastMessage() {
		// Without a room, the message is not sent; the game gets J_ERROR and workThread stops.
		if( mRoomId == null ) {
			mbThreadEnd = true;
			mJniMsg[0] = J_ERROR;
      		doneGooPlayMessage(mJniMsg);
      		return;
		}

		// Sends reliably to each joined participant other than ourselves. mParticipants must
		// already be filled by onConnectedToRoom or onRoomConnected.
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			if (p.getStatus() != Participant.STATUS_JOINED)
				continue;

			Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), null,
					mSendMsg, mRoomId, p.getParticipantId());
		}
    }
    /**
     * Automatches exactly one opponent with the same variant. The confirm flags are cleared so the
     * handshake starts afresh, and the game gets J_WAIT while the room is created; onRoomCreated
     * then opens the waiting room.
     */
    public void startQuickGame() {
        final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS, MAX_OPPONENTS, 0);

        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        rtmConfigBuilder.setVariant(mCurrentChannel);
		Games.RealTimeMultiplayer.create(getApiClient(), rtmConfigBuilder.build());
        mbSendConfirm = false;
        mbRecvConfirm = false;
        mJniMsg[0] = J_WAIT;
		doneGooPlayMessage(mJniMsg);
    }
    
    public void channelChange(){
    }
    
    /**
     * Merges a saved line by keeping the larger value of each field, so saved data never lowers
     * local counts: a local mWin of 12 and a saved 9 keep 12. An empty line or one without 14
     * fields changes nothing. The merged line is written back locally, and the finally block
     * reports wins and losses to the game in every case, early returns included.
     */
    public void setUserWinLose( String p_Str ) {
    	System.out.println(p_Str);
		// Set even when the line is rejected, so the snapshot is not loaded again on a later
		// sign-in until the flag is cleared.
		mAlreadyLoadedState = true;

		int nWin = 0;
		int nLose = 0;
    	int nVs = 0;
    	final int[] nTotalcnt = new int[m_aTotalCnt.length];
    	try {
    		if( p_Str.length() == 0 )
    			return;
    		
    		String[] strSplit = p_Str.split(",");
			if( strSplit.length != 14 )
				return;
			
			nWin = Integer.parseInt(strSplit[0]);
			nLose = Integer.parseInt(strSplit[1]);
			nVs = Integer.parseInt(strSplit[2]);
    		// All fields are parsed into locals first, so a non-integer field throws before
    		// anything is applied.
    		for(int i=0; i<m_aTotalCnt.length; i++)
    			nTotalcnt[i] = Integer.parseInt(strSplit[i+3]);

			if( mWin < nWin )
				mWin = nWin;
			
			if( mLose < nLose )
				mLose = nLose;
			
			if( mVs < nVs )
				mVs=nVs;
			
			for(int i=0; i<m_aTotalCnt.length; i++)
				if( m_aTotalCnt[i] < nTotalcnt[i] )
					m_aTotalCnt[i] = nTotalcnt[i];
			
			String strCloud =
				mWin+","+mLose+","+mVs+","+m_aTotalCnt[0]+","+m_aTotalCnt[1]+","+m_aTotalCnt[2]+
				","+m_aTotalCnt[3]+","+m_aTotalCnt[4]+","+m_aTotalCnt[5]+","+m_aTotalCnt[6]+
				","+m_aTotalCnt[7]+","+m_aTotalCnt[8]+","+m_aTotalCnt[9]+","+m_aTotalCnt[10];
	    	SharedPreferences sp = getSharedPreferences(mPackageName, MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString(mPackageName, strCloud);
			spe.commit();
		}
		catch(Exception e) {
		}
		finally {
			doneGooPlayWinLose(mWin, mLose);
		}
	}
    
    /**
     * Opens the named snapshot, creating it if missing, with a blocking await in doInBackground;
     * onPostExecute runs on the UI thread. A conflict goes to resolveSnapshotConflict in load
     * mode, and any other failing status is ignored.
     */
    void loadFromSnapshot() {
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				return Games.Snapshots.open(getApiClient(), currentSaveName, true).await();
			}
			@Override
			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
				int status = result.getStatus().getStatusCode();
				if( status == GamesStatusCodes.STATUS_OK ) {
			    	Snapshot snapshot = result.getSnapshot();
			    	byte[] byData;
		    		try {
		    			byData = snapshot.getSnapshotContents().readFully();
						if( byData != null )
							setUserWinLose(new String(byData));
			    	} catch (Exception e) {
			    	}
				}
				else if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
					resolveSnapshotConflict(true, result);
				}
			}
		};

		task.execute();
    }
    
    /**
     * Same open as loadFromSnapshot, but a STATUS_OK result is overwritten with the current record
     * and a conflict is resolved in save mode.
     */
    void saveSnapshot() {
    	AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				return Games.Snapshots.open(getApiClient(), currentSaveName, true).await();
			}
			@Override
			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
				int status = result.getStatus().getStatusCode();
				if( status == GamesStatusCodes.STATUS_OK ) {
					writeSnapshot( result.getSnapshot());
				}
				else if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
					resolveSnapshotConflict(false, result);
				}
			}
		};

		task.execute();
    }
    
	/**
	 * Replaces the snapshot contents with the current 14-field line and commits it with a
	 * time-stamped description; errors are swallowed.
	 */
	private String writeSnapshot(Snapshot snapshot) {
		String strCloud =
				mWin+","+mLose+","+mVs+","+m_aTotalCnt[0]+","+m_aTotalCnt[1]+","+m_aTotalCnt[2]+
				","+m_aTotalCnt[3]+","+m_aTotalCnt[4]+","+m_aTotalCnt[5]+","+m_aTotalCnt[6]+
				","+m_aTotalCnt[7]+","+m_aTotalCnt[8]+","+m_aTotalCnt[9]+","+m_aTotalCnt[10];

		try {
			snapshot.getSnapshotContents().writeBytes(strCloud.getBytes());
	    	SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
	            .setDescription("Modified data at: " + Calendar.getInstance().getTime())
	                .build();

			Games.Snapshots.commitAndClose(getApiClient(), snapshot, metadataChange);
		} catch (Exception e) {
		}
		
		return snapshot.toString();
	}

	/**
	 * Resolves in favour of the more recently modified version. Then, for a load, it reads and
	 * merges that version through setUserWinLose; for a save, it overwrites it with the current
	 * data. Only a STATUS_OK result is used.
	 */
	private void resolveSnapshotConflict(final boolean p_isLoad, final Snapshots.OpenSnapshotResult p_result) {
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				Snapshot snapshot = p_result.getSnapshot();
				Snapshot conflictSnapshot = p_result.getConflictingSnapshot();
				Snapshot resolvedSnapshot = snapshot;
				
				// The most recently modified snapshot wins
				if( snapshot.getMetadata().getLastModifiedTimestamp() <
						conflictSnapshot.getMetadata().getLastModifiedTimestamp() )
					resolvedSnapshot = conflictSnapshot;

				return Games.Snapshots.resolveConflict(
						getApiClient(), p_result.getConflictId(), resolvedSnapshot).await();
			}
			@Override
			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
				int status = result.getStatus().getStatusCode();
				if( status == GamesStatusCodes.STATUS_OK ) {
			    	Snapshot snapshot = result.getSnapshot();
			    	if( p_isLoad ) {
			    		byte[] byData;
			    		try {
			    			byData = snapshot.getSnapshotContents().readFully();
							if( byData != null )
								setUserWinLose(new String(byData));
				    	} catch (Exception e) {
				    	}
			    	}
			    	else
			    		writeSnapshot( snapshot );
				}
			}
		};

		task.execute();
	}
    
    /**
     * The inverse of con_tobyte. Masking with 0xFF stops sign extension, so bytes 0,0,1,44 give
     * 300 and four bytes of -1 give -1.
     */
    static final int con_makeint(byte b1, byte b2, byte b3, byte b4) { 
        int n1 = b1 & 0xFF;
        int n2 = b2 & 0xFF;
        int n3 = b3 & 0xFF;
        int n4 = b4 & 0xFF;

        return ( (n1 << 24) | (n2 << 16) | (n3 << 8) | n4 );
    }
    /**
     * Splits the int big-endian, most significant byte first, in the layout that con_makeint reads
     * back.
     */
    static final byte[] con_tobyte(int n) { 
      byte[] b = new byte[4];

      b[0] = (byte) ((n & 0xFF000000) >>> 24);
      b[1] = (byte) ((n & 0x00FF0000) >>> 16);
      b[2] = (byte) ((n & 0x0000FF00) >>> 8);
      b[3] = (byte) (n & 0x000000FF);

      return b;
    }
    
    
    
    /**
     * Polls every 100 ms, acting on mThreadType and the confirm flags, and reports to the game
     * through its own buffer. showWaitingRoom starts it; it sets THREAD_NONE and returns once
     * mbThreadEnd is set.
     */
    class workThread extends Thread {
        final int MAX_WAIT = 200;
        /**
         * MAX_PING passes of 100 ms make one ping interval of about 5 s, so six intervals without
         * a peer message, about 30 s, end the session.
         */
        final int MAX_PING = 50;
        /**
         * Passes counted within the current ping interval; reset whenever the state advances.
         */
        int nCnt = 0;
        // The thread's own message buffer, as mJniMsg may be in use at the same time on the UI thread.
        final byte[] mWorkMsg = new byte[MESSAGE_LEN];
        @Override
        public void run() {
        	while(true) {
        		if( mbThreadEnd ) {
        			mAct.mThreadType = THREAD_NONE;
        			return;
        		}
        		try {Thread.sleep(100);}catch(Exception ex){}; 
        		switch( mThreadType ) {
        		case THREAD_CH_CHANGE: {
        			break;
        		}
        		case THREAD_FIRST_WH: {
            		try {
        				if( mAct.mbRecvConfirm && mAct.mbSendConfirm ) {
	            			int nRet = checkBlackWhite();
	            			if( nRet > 0 ) {
	            				// A P_START that arrived early overwrote mRecvMsg, so its byte 0
	            				// is kept as the receive confirm for THREAD_GAME_START. The
	            				// comparison is still valid because P_START keeps the sender's
	            				// confirm bytes. Our flag is cleared, so our own P_START must
	            				// still be sent.
	            				mAct.mbRecvConfirm = mAct.mRecvMsg[0] == P_START;
	            				mAct.mbSendConfirm = false;
	            				mAct.mThreadType =  THREAD_GAME_START;
	            				mWorkMsg[0] = J_CONFIRM;
	            				mWorkMsg[1] = W_PIECE;
	            				mAct.mPingTimer = 0;
	            				nCnt = 0;
	            		    	
	            		    	// The peer's win and loss totals are read back from the confirm
	            		    	// bytes 5..12.
	            		    	int nWin = con_makeint(mAct.mRecvMsg[5], mAct.mRecvMsg[6], mAct.mRecvMsg[7], mAct.mRecvMsg[8]);
	            		    	int nLose = con_makeint(mAct.mRecvMsg[9], mAct.mRecvMsg[10], mAct.mRecvMsg[11], mAct.mRecvMsg[12]);
	            		    	doneGooPlayOtherScore(mWorkMsg, nWin, nLose);
	            			}
	            			else if( nRet < 0 ) {
	            				mAct.mbRecvConfirm = mAct.mRecvMsg[0] == P_START;
	            				mAct.mbSendConfirm = false;
	            				mAct.mThreadType =  THREAD_GAME_START;
	            				mWorkMsg[0] = J_CONFIRM;
	            				mWorkMsg[1] = B_PIECE;
	            				mAct.mPingTimer = 0;
	            				nCnt = 0;
	            				// Only on the black side are the peer's raw score bytes also
	            				// copied into mWorkMsg[2..9].
	            				System.arraycopy(mAct.mRecvMsg, 5, mWorkMsg, 2, 8);
	            		    	
	            		    	int nWin = con_makeint(mAct.mRecvMsg[5], mAct.mRecvMsg[6], mAct.mRecvMsg[7], mAct.mRecvMsg[8]);
	            		    	int nLose = con_makeint(mAct.mRecvMsg[9], mAct.mRecvMsg[10], mAct.mRecvMsg[11], mAct.mRecvMsg[12]);
	            		    	doneGooPlayOtherScore(mWorkMsg, nWin, nLose);
	            			}
	            			else {
	            				// Equal draw: both sides roll again
	            				mAct.mbRecvConfirm = false;
	            				mAct.mbSendConfirm = false;
	            				mAct.broadcastBlackWhite();
	            			}
        				}
            		}
         		    catch(Exception ex) {
         		    	// Any exception ends the thread.
         		    	mAct.mThreadType = THREAD_NONE;
         		    	mbThreadEnd = true;
         		    }
            		break;
        		}
        		case THREAD_GAME_START: {
        			try {
        				// Once both starts are seen, both flags are cleared and the game gets
        				// J_START, after which only pings run. Until then a ping goes out each
        				// interval, and a peer silent for more than five intervals gets
        				// J_DISCONNECT.
        				if( mAct.mbRecvConfirm && mAct.mbSendConfirm ) {
	            			mAct.mThreadType = THREAD_GAME_ING;
	            			mAct.mPingTimer = 0;
	            			nCnt = 0;
	            			mAct.mbRecvConfirm = false;
	            			mAct.mbSendConfirm = false;
	            			mWorkMsg[0] = J_START;
	            	    	doneGooPlayMessage(mWorkMsg);
        				}
         		    	else {
         		    		if(++nCnt < MAX_PING)
         		    			break;
         		    		nCnt = 0;
         		    		mAct.mPingTimer++;
         		    		if( mAct.mPingTimer > 5 ) {
         		    			mAct.mPingTimer = 0;
	             		    	// A fresh zeroed buffer carries only the J_DISCONNECT code.
	             		    	byte[] byMsg = new byte[MESSAGE_LEN];
	             		    	mbThreadEnd = true;
	             		    	byMsg[0] = J_DISCONNECT;
	             		    	doneGooPlayMessage(byMsg);
         		    		}
         		    		else {
        		                Message msg = Message.obtain(mAct.mHandler, mAct.MSG_PING);
        		                mAct.mHandler.sendMessage(msg);
         		    		}
         		    	}
        			}
         		    catch(Exception ex) {
         		    	mAct.mThreadType = THREAD_NONE;
         		    	mbThreadEnd = true;
         		    }
         		    break;
        		}
        		case THREAD_GAME_ING: {
        			try {
 		    		    // Every incoming message resets mPingTimer, so only silence counts: the
 		    		    // sixth silent interval, about 30 s, sends J_DISCONNECT and ends the
 		    		    // thread. The ping itself is sent on the UI thread through MSG_PING.
 		    		    if(++nCnt < MAX_PING)
 		    			    break;
 		    		    nCnt = 0;
 		    		    mAct.mPingTimer++;
 		    		    if( mAct.mPingTimer > 5 ) {
 		    		    	mAct.mPingTimer = 0;
 	             		    byte[] byMsg = new byte[MESSAGE_LEN];
 	             		    mbThreadEnd = true;
 	             		    byMsg[0] = J_DISCONNECT;
 	             		    doneGooPlayMessage(byMsg);
 		    		    }
 		    		    else {
		                    Message msg = Message.obtain(mAct.mHandler, mAct.MSG_PING);
		                    mAct.mHandler.sendMessage(msg);
 		    		    }
        			}
         		    catch(Exception ex) {
         		    	mAct.mThreadType = THREAD_NONE;
         		    	mbThreadEnd = true;
         		    }
         		    break;
        		}
        		default: {
        			mAct.mThreadType = THREAD_NONE;
        			mbThreadEnd = true;
        			break;
        		}
        		}
        	}
        }
    }
    

    private void handleSelectPlayersResult(int response, Intent data) {
        // Cancelling the picker stops any thread and sends the game back with J_BACK.
        if (response != Activity.RESULT_OK) {
            mbThreadEnd = true;
            leaveRoom();
            mJniMsg[0] = J_BACK;
    		doneGooPlayMessage(mJniMsg);
            return;
        }

        final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);


        Bundle autoMatchCriteria = null;

        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

        // Automatch criteria are added only when the picker asked for automatch slots; the room
        // then follows the same path as startQuickGame.
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
        }


        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }
        rtmConfigBuilder.setVariant(mCurrentChannel);
    	Games.RealTimeMultiplayer.create(getApiClient(), rtmConfigBuilder.build());
        mbSendConfirm = false;
        mbRecvConfirm = false;
        mJniMsg[0] = J_WAIT;
		doneGooPlayMessage(mJniMsg);
    }

    private void handleInvitationInboxResult(int response, Intent data) {
        // Cancelling the inbox sends the game back with J_BACK; otherwise the chosen invitation is
        // accepted.
        if (response != Activity.RESULT_OK) {
            mbThreadEnd = true;
            leaveRoom();
            mJniMsg[0] = J_BACK;
    		doneGooPlayMessage(mJniMsg);
            return;
        }
        Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
        acceptInviteToRoom(inv.getInvitationId());
    }

    /**
     * Joins with the same variant and this activity as listener; onJoinedRoom then opens the
     * waiting room.
     */
    void acceptInviteToRoom(String invId) {
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this)
                .setVariant(mCurrentChannel);
        Games.RealTimeMultiplayer.join(getApiClient(), roomConfigBuilder.build());
        mbSendConfirm = false;
        mbRecvConfirm = false;
        mJniMsg[0] = J_WAIT;
		doneGooPlayMessage(mJniMsg);
    }
    
    
	public final String ENG_FREE_GAME = "2";
	public final String ENG_CHARGE_GAME = "3";

	public IabHelper mHelper = null;

	/**
	 * After setup, consumes a product from the charge list that is still owned, so it can be
	 * bought again and is reported through mConsumeFinishedListener. At most one is consumed per
	 * query, and a failed query does nothing.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {
			if( result.isFailure() )
			{
			}
			else {
				for( int i=0; i< Constants.GOOGLE_CHARGE_CODE.length; i++ )
				{
					if( inv.hasPurchase(Constants.GOOGLE_CHARGE_CODE[i]) )
					{
						mHelper.consumeAsync(inv.getPurchase(Constants.GOOGLE_CHARGE_CODE[i]), mConsumeFinishedListener);
						return;
					}	
				}		
			}
		}	
	};

	/**
	 * A product is credited only after its consumption succeeds; products outside the charge list
	 * are neither consumed nor reported.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
		public void onIabPurchaseFinished(IabResult result, Purchase info) 
		{
			if( result.isFailure() )
			{
				purError("Failed to purchase the item");
			}
			else{
				for( int i=0; i< Constants.GOOGLE_CHARGE_CODE.length; i++ ){
					if( info.getSku().equals(Constants.GOOGLE_CHARGE_CODE[i]) ){
						mHelper.consumeAsync(info, mConsumeFinishedListener);
						return;
					}	
				}
			}
		}	
	};

	/**
	 * donePurchase receives the product's index in Constants.GOOGLE_CHARGE_CODE, the same index
	 * that doPurchase took.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			if(result.isSuccess())
			{
				for(int i=0; i<Constants.GOOGLE_CHARGE_CODE.length; i++)
				{
					if( purchase.getSku().equals(Constants.GOOGLE_CHARGE_CODE[i]) )
					{
						donePurchase(i);
						return;
					}
				}
			}
			else
				purError("Failed to purchase the item");
		}
	};
	

	/**
	 * contextInstance is set before anything uses it, the saved record is loaded before
	 * super.onCreate, and mAct is set last, so static bridges called before the end find it null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		ImoTrackingSdk.init(this);
		contextInstance = this;
		ShareData.callScripts(contextInstance);
		
        for(int i=0; i<m_aCount.length; i++ )
    		m_aCount[i] = m_aTotalCnt[i] = 0;
		try {
	        // The country comes from the mobile network ISO code: "kr" gives 1 and opens both
	        // agreement dialogs. The language comes from the default locale: "ko" gives 1, "ja" 2,
	        // anything else 0. An exception skips the codes not yet sent.
	        TelephonyManager mng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        String strContry = mng.getNetworkCountryIso();
	        if( strContry.equals("kr") )
	        {	
	        	doneCountryCode(1);
	        	AgreedPersonInfo.openAgreedDialog(this, null);
	        	AgreedUseInfo.openAgreedDialog(this, null);
	        }
	        else
	        	doneCountryCode(0);
        	
        	strContry = Locale.getDefault().getLanguage();
	        if( strContry.equals("ko") )	
	        	doneLanguageCode(1);
	        else if( strContry.equals("ja") ) 
	        	doneLanguageCode(2);
	        else
		        doneLanguageCode(0);
        }catch(Exception ex) {
        	System.out.println("Exception : " + ex.getMessage());
        }
        
		try {
			// Parses the local record in the 14-field format. A bad or missing field stops parsing
			// but keeps the values read before it, and doneGooPlayWinLose is sent only when every
			// field parses.
			SharedPreferences sp = getSharedPreferences(mPackageName, MODE_PRIVATE);
			String strCloudData = sp.getString(mPackageName, "");
			if( strCloudData.length() > 0 ) {
				String[] strSplit = strCloudData.split(",");
				mWin		= Integer.parseInt(strSplit[0]);
				mLose		= Integer.parseInt(strSplit[1]);
				mVs			= Integer.parseInt(strSplit[2]);
				for( int i=0; i<m_aTotalCnt.length; i++ )
					m_aTotalCnt[i] = Integer.parseInt(strSplit[i+3]);
				doneGooPlayWinLose(mWin, mLose);
			}
		} catch (Exception e) {
		}
		
		mAlreadyLoadedState = false;
		// Bit mask of the game service clients to connect
		super.setRequestedClients(11);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(outMetrics);
		float nHeight = outMetrics.heightPixels;
		
		// For example, a height of 800 gives 230, 1280 gives 190 and 1920 gives 160, while 700 or
		// less gives 0 and disables the medium rectangle.
		if( nHeight <= 700 )
			mDlgDH = 0;
		else if( nHeight < 1000 )
			mDlgDH = 230;
		else if( nHeight < 1281 )
			mDlgDH = 190;
		else
			mDlgDH = 160;
		doneMiddleAdLoc( mDlgDH );
		
		mThreadType = THREAD_NONE;
		mbSendConfirm = false;
		mbRecvConfirm = false;
		mbUpdateWin = false;
        mPingTimer = 0;
        mbBannerAdReady = false;
        mbInterMiddleAdReady = false;
        mbInterAdReady = false;
        
		try {
			int nSmartHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
			int nHeight1 = AdSize.BANNER.getHeightInPixels(this);
			// nHeight is a float, so the ratio keeps its fraction. For example,
			// 1280/960 gives about 1.33, which allows a banner up to about 120 px.
			float fRadio = nHeight / 960;
			
			// The smart banner is used if it fits the scaled limit, otherwise the standard banner,
			// otherwise none, leaving adView null. For example, a 480-pixel-high screen gives a
			// limit of 45 px.
			if( nSmartHeight <= 90 * fRadio )
			{
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
			}
			else if( nHeight1 <= 90 * fRadio )
			{
				adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
			}
			else
			{
				adView = null;
			}
			
			if( adView!= null  )
			{
				adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
				FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.BOTTOM | Gravity.CENTER);
				addContentView(adView, adParams);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.bringToFront();
                        mbBannerAdReady = true;
                    }
                });
				// The banner ends up hidden; the game shows it with MSG_AD_ON.
				adView.setVisibility(View.VISIBLE);
				adView.setVisibility(View.GONE);
			}
			
			if( mDlgDH > 0 ) {
				adHalfView = new AdView(this);
				adHalfView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				adHalfView.setAdUnitId(MY_AD_MIDDLE_UNIT_ID);
				FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.BOTTOM | Gravity.CENTER);
				addContentView(adHalfView, adParams);
            if (adHalfView != null) {
                adHalfView.refreshDrawableState();

                AdRequest adMidRequest = new AdRequest.Builder().build();
                adHalfView.loadAd(adMidRequest);
                adHalfView.setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mbInterMiddleAdReady = true;
                    }
                });
                adHalfView.setVisibility(View.GONE);
            }
			}
		
			// The interstitial clears its ready flag and reloads after each close, so MSG_FULLAD
			// shows only a freshly loaded ad.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			AdRequest ads = new AdRequest.Builder().build();
			interstitial.loadAd(ads);
			interstitial.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    mbInterAdReady = false;
                    AdRequest ads = new AdRequest.Builder().build();
                    if (interstitial != null)
                        interstitial.loadAd(ads);
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mbInterAdReady = true;
                }
            });
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	    mHelper = new IabHelper(this, "2048", "4");
		mHelper.enableDebugLogging(false);
		
		// Billing setup finishes asynchronously; only on success is the inventory queried and any
		// remaining purchase consumed.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if( result.isSuccess())
				{
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}	
		});
		
		mAct = this;

	}
	public static void SmoregameLink() {
		// Opens the publisher's store page, falling back to the web page when no app handles the
		// market scheme.
		if (getContextInstance() != null) {
			try {
				getContextInstance()
						.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://search?q=pub:SamplePublisher")));
			} catch (ActivityNotFoundException anfe) {
				getContextInstance()
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/developer?id=SamplePublisher")));
			}
		}
	}

    public void purError(String error)
	{
		// Shows the error in a dialog with a single OK button that simply dismisses it.
		AlertDialog.Builder bid = new AlertDialog.Builder(this);
		bid.setMessage(error);
		bid.setNeutralButton("OK", null);
		bid.create().show();
	}
	public static void rate()
	{
		// Opens this app's store page by package name, falling back to the web address when no app
		// handles the market scheme.
		if( getContextInstance() != null )
		{
			try
			{
				getContextInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContextInstance().getPackageName())));
			} 
			catch (ActivityNotFoundException anfe)
			{
				getContextInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContextInstance().getPackageName())));
			}
		} 
	}
}
