/*
 * Runs an audio-first game on one screen: plays opening clips, builds spoken menus from the game
 * data, routes keys and touches to the menus or to the map controls, and steps the World on its
 * own clock. A Handler frame loop on the main thread advances the world, drives repeating
 * controls, updates spatial audio and moves on to the death or victory sequence. Text reaches the
 * player through TTS, and lines that cannot be spoken yet are held for later. Most methods share
 * the fields page, game, world and foreground. onCreate loads the data, onResume starts audio and
 * the frame loop, and onPause stops them again, keeping a slower loop only while the world clock
 * runs. Saves are loaded, exported and imported through folder browsing, the system document
 * picker or a share sheet.
 */
package cn.lanlevik;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 游戏主界面：菜单、地图、片花以及存档的导入导出。
 */
public final class MainActivity extends Activity implements World.Output, SoundTour.Output {
	// 额外片花开始后，原片花最早在这个毫秒数之后开始。
	private static final int OPENING_DELAY = 5000;
	private static final String SKIP_OPENING = "跳过片花";
	private static final String PAUSE_OPENING = "暂停时播放片花";
	/**
	 * Turns key presses into the same command strings that touch gestures produce, and hands them
	 * to command(). onCreate registers it as an input device listener and onDestroy unregisters
	 * it.
	 */
	private final GameKeyboard keyboard = new GameKeyboard(this::command);
	private GameData data;
	private MapAudio mapAudio;
	private AudioAssets audioAssets;
	private SharedPreferences settings;
	private static final String PREF_SKIP_OPENING = "skip_opening";
	private static final String PREF_PAUSE_OPENING = "pause_opening";
	private static final String ALIGN_TURNS = "90 度转身自动回到正方向";
	/**
	 * Static, so it outlives a recreated Activity in the same process; onCreate only opens a new
	 * log when there is no saved state or no log yet.
	 */
	private static SessionLog session;
	/**
	 * opening stays true from opening() until endOpening(). openingTapPending marks that a first
	 * tap has ended and that skipOpening is waiting out the double-tap timeout.
	 */
	private boolean opening, openingTapPending;
	private float introX, introY;
	/**
	 * Uptime before which choose() ignores the AccessCode page. show() sets it 1200 ms ahead, so a
	 * tap still in progress cannot enter a digit at once.
	 */
	private long codeMenuReady;
	private MapTouch gestures;
	/**
	 * intro is the main opening clip and introLead an optional clip played before it. pauseClip
	 * loops while the game is paused, and interlude plays the current cue from interludeAssets.
	 */
	private MediaPlayer intro, introLead, pauseClip, interlude;
	private boolean interludeSkippable;
	private Runnable afterInterlude;
	/**
	 * Queue of asset names; playNextInterlude takes them one at a time and runs afterInterlude
	 * once it is empty.
	 */
	private final ArrayDeque<String> interludeAssets = new ArrayDeque<>();
	private GameView surface;
	private SavedGames saves;
	private String[] choices;
	private final SoundTour tour = new SoundTour(this, SystemClock::uptimeMillis);
	private int index;
	/**
	 * game is true while the map, not a menu, is the active screen. ready means TTS started.
	 * foreground holds between onResume and onPause. audio means Spatial started. resumeSound is
	 * set by silence() so the frame loop restarts the travel sound.
	 */
	private boolean game, ready, foreground, audio, resumeSound;
	/**
	 * Event time of the last single tap in a menu, or 0 when none is waiting; a second tap within
	 * the double-tap timeout and slop selects the item.
	 */
	private long menuTap;
	private float menuTapX, menuTapY, menuX, menuY;
	private boolean menuSwipe;
	/**
	 * lastFrame uses uptime for frame pacing. lastWorldFrame uses elapsedRealtime, which also
	 * counts deep sleep, so game time is measured on that clock. worldTimePending holds the
	 * milliseconds still owed to world.tick.
	 */
	private long lastFrame, lastWorldFrame, worldTimePending;
	private boolean catchingUp;
	private World world;
	/**
	 * pending holds only the newest text that could not be spoken; a later say() replaces it.
	 * lastText is the last text passed to rememberSpeech.
	 */
	private String pending = "", lastText = "";
	private String page = "StartUp";
	/**
	 * Selected index per menu page, so returning to a page restores the cursor; some callers
	 * remove an entry to reopen a page at its top.
	 */
	private final Map<String, Integer> positions = new HashMap<>();
	/**
	 * loadedSlot is the save slot the current world came from, or 0 for a new game. resultElapsed
	 * adds up frame time since death or victory. resultSpeechAttempt numbers the result utterance
	 * ids.
	 */
	private int loadedSlot, exportSlot, resultElapsed, resultSpeechAttempt;
	/**
	 * Snapshot of the world taken when a floor was entered, or when a slot was loaded; respawn
	 * restores it when there is no saved slot to reload.
	 */
	private byte[] entryState;
	private TextToSpeech speech;
	private boolean speechInitialized, resultStarted;
	private String resultUtterance, resultText;
	/**
	 * folderExport and browseFolders carry the export-or-import choice through the permission
	 * round trip. returnFromQQ waits for the next onResume when the chat app returns while paused.
	 */
	private boolean discardTouch, folderExport, browseFolders, returnFromQQ;
	/**
	 * Pages that back() and the transfer flows return to; the value "game" means going back to the
	 * map.
	 */
	private String transferReturn = "StartUp", saveReturn = "Main";
	private String helpReturn = "StartUp", settingsReturn = "StartUp", aboutReturn = "StartUp";
	private String loadReturn = "StartUp";
	private AlertDialog exitDialog, fileDialog;
	/**
	 * Non-zero while an external screen or permission request started through launchInPortrait is
	 * open; it keeps the portrait orientation and lets dispatchKeyEvent pass keys to the system.
	 */
	private int readerRequest;
	private Runnable pendingReaderLaunch;
	/**
	 * Request codes shared by startActivityForResult, requestPermissions and onActivityResult to
	 * tell the flows apart.
	 */
	private static final int OPEN_FILE = 40, SAVE_FILE = 41, SAVE_FOLDER = 42;
	private static final int SHARE_SAVE = 43, JOIN_QQ = 44;
	private static final String TEST_LEFT = "测试左声道";
	private static final String TEST_RIGHT = "测试右声道";
	private static final String SWAP_SPEAKERS = "交换左右声道";
	private static final String PREF_BRIEF_SPEECH = "brief_speech";
	private static final String BRIEF_SPEECH = "简化朗读";
	private static final String PREF_QUICK_SAVE = "quick_save_slot";
	private static final String QUICK_SAVE = "快捷存档槽位";
	private static final String NO_QUICK_SLOT = "不设置";
	private static final String SPEAKERS = "扬声器设置";
	private static final String EXIT_PROMPT = "确定要退出游戏吗？";
	private static final String HELP = "Help";
	private static final String HELP_CHAPTER = "Help/";
	private static final String GUIDE_PAGE = "Help/游戏攻略";
	private static final String GUIDE_CHAPTER = "Help/游戏攻略/";
	private final Runnable skipOpening = this::endOpening;
	private final Runnable introLeadDelay = this::startOriginalOpening;
	private final Runnable showExitDialog = this::showPendingExitDialog;
	private final Runnable launchReader = new Runnable() {
		@Override
		public void run() {
			// Both the delayed post and the post from onConfigurationChanged can be queued;
			// removing the other copy and nulling pendingReaderLaunch makes the launch run once.
			handler.removeCallbacks(this);
			Runnable launch = pendingReaderLaunch;
			pendingReaderLaunch = null;
			// Activity 正在结束时不再启动外部界面。
			if (launch != null && !isFinishing()) launch.run();
		}
	};
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The frame loop; it reposts itself, and onResume, onPause and onDestroy start and stop it.
	 */
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// onDestroy 清空消息前可能已经投递过下一帧；Activity 关闭后不能再写设置或播放音效。
			if (isFinishing() || isDestroyed()) return;
			long now = SystemClock.uptimeMillis();
			// Frame time clamped to 0–120 ms for the result timer only; a 300 ms stall counts as
			// 120 ms. World time is tracked apart in advanceWorld.
			int elapsed = (int) Math.min(120, Math.max(0, now - lastFrame));
			lastFrame = now;
			// false here, so the frame loop never starts a catch-up while in the foreground;
			// onResume, or a frame run in the background, can start one.
			advanceWorld(false);
			if (foreground) tour.tick(now);
			// Repeat timers for gestures and keys run only while the hero is alive, no teleport is
			// running and no time is being replayed; key repeats also need a running clock and no
			// ride.
			if (foreground && mapOpen() && world.health > 0 && !world.won && world.teleportPad == null && !catchingUp) {
				gestures.timer(now);
				if (worldClockRunning() && world.ride == null && world.teleportPad == null) keyboard.timer(now);
			}
			if (foreground && mapOpen() && !world.paused && !catchingUp) {
				if (world.health > 0 && !world.won) {
					if (resumeSound) {
						// 静音之后恢复行进音。
						world.resumeTravelSound();
						resumeSound = false;
					}
					if (audio) mapAudio.update(world);
					flushPendingSpeech();
				} else updateResult(elapsed);
			}
			// The loop stops on its own in the background once the world clock stops, for example
			// after pause or death.
			if (foreground || worldClockRunning()) {
				// 前台每 25 毫秒一帧，补时时尽快继续，后台每 100 毫秒一帧。
				long nextFrame = SystemClock.uptimeMillis() + (foreground ? (catchingUp ? 1 : 25) : 100);
				// 地图上的手势重复可能需要更早的一帧。
				long next = !foreground || !mapOpen() || catchingUp ? nextFrame : Math.min(nextFrame, gestures.nextRepeatAt());
				handler.postAtTime(this, next);
			}
		}
	};
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The game is controlled by sound and touch without looking, so the screen is kept on and
		// the volume keys set the music stream, which the players use.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		settings = getSharedPreferences("game_settings", MODE_PRIVATE);
		audioAssets = new AudioAssets(getAssets());
		surface = new GameView(this);
		setContentView(surface);
		hideSystemBars(getWindow());
		// 画面内容由游戏自己朗读，不向无障碍服务暴露视图层级。
		getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		try {
			// 系统分屏或进程重建会重走 Activity 创建；同一进程内继续追加到本轮日志。
			if (state == null || session == null) session = new SessionLog(this);
		} catch (IOException cause) {
			session = null;
			Log.e("Lanlevik", "无法创建日志", cause);
		}
		// If the data cannot be read, the method returns early and leaves mapAudio, saves,
		// gestures and speech null; the input handlers check data == null first and leave the
		// event to the system.
		try {
			data = new GameData(name -> getAssets().open(name));
		} catch (IOException ex) {
			log("异常", ex.toString());
			surface.rememberMessage("无法读取游戏数据");
			return;
		}
		mapAudio = new MapAudio(data, this::log);
		saves = new SavedGames(getFilesDir());
		// Swipe threshold in pixels is the larger of twice the touch slop and 20 dp. Example: slop
		// 8 px at density 3 gives max(16, 60) = 60 px, the same value the menu swipe code works
		// out.
		gestures = new MapTouch(this::command, Math.max(
				ViewConfiguration.get(this).getScaledTouchSlop() * 2.0F,
				getResources().getDisplayMetrics().density * 20.0F),
				ViewConfiguration.getLongPressTimeout(), ViewConfiguration.getDoubleTapTimeout(),
				this::adminAvailable, () -> world != null && world.automaticWeapon());
		getSystemService(InputManager.class).registerInputDeviceListener(
				keyboard, handler
		);
		// 初始化结果切回主线程处理。
		speech = new TextToSpeech(this, status -> handler.post(() -> {
			if (isDestroyed()) return;
			speechInitialized = true;
			ready = status == TextToSpeech.SUCCESS;
			// Switches to Simplified Chinese only when the current voice is not Chinese and that
			// locale is at least available, so a voice the user chose in Chinese is kept.
			if (ready && (speech.getVoice() == null || !speech.getVoice().getLocale().getLanguage().equals("zh"))
					&& speech.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE) >= TextToSpeech.LANG_AVAILABLE) {
				speech.setLanguage(Locale.SIMPLIFIED_CHINESE);
			}
			// 记录所用的 TTS 引擎，排查声音来源时使用。
			log("TTS", ready ? speech.getDefaultEngine() : "初始化失败");
			// If a death or victory text is waiting and the game is in the foreground, it is
			// spoken now; otherwise any held line is flushed, or the failure is shown on screen.
			if (!foreground || resultText == null) {
				if (ready) flushPendingSpeech();
				else surface.rememberMessage("系统语音引擎无法启动");
			} else speakResult();
		}));
		// Callbacks arrive off the main thread; each one is posted to the handler so speechEnded
		// reads and writes fields on the UI thread.
		speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override public void onStart(String utteranceId) {}

			@Override
			public void onDone(String utteranceId) {
				handler.post(() -> speechEnded(utteranceId));
			}

			@Override
			public void onError(String utteranceId) {
				handler.post(() -> {
					log("TTS错误", utteranceId);
					speechEnded(utteranceId);
				});
			}
		});
		// Skipping the opening leaves choices null, so onResume opens the StartUp menu.
		if (!settings.getBoolean(PREF_SKIP_OPENING, false)) opening();
	}

	private void opening() {
		opening = true;
		surface.rememberMessage("触摸跳过片花");
		// The lead clip is optional; when LeadSound is empty, or preparing it fails, only the main
		// opening plays.
		String lead = data.types.section("Opening").text("LeadSound");
		if (!lead.isEmpty()) {
			try {
				introLead = new MediaPlayer();
				prepareOpening(introLead, lead);
				introLead.setOnCompletionListener(this::finishOpeningLead);
				introLead.setOnErrorListener((player, cause, extra) -> {
					finishOpeningLead(player);
					return true;
				});
			} catch (IOException | RuntimeException cause) {
				if (introLead != null) {
					introLead.release();
					introLead = null;
				}
			}
		}
		// Starting is left to resumeOpening, so nothing plays before onResume.
		if (foreground) resumeOpening();
	}

	private void prepareOpening(MediaPlayer player, String asset) throws IOException {
		// 片花以半音量播放。
		player.setDataSource(audioAssets.mediaSource(asset, speakersSwapped()));
		// The player volume is set to half for both channels; mediaSource already takes the
		// speaker swap setting into account.
		player.setVolume(.5F, .5F);
		player.prepare();
	}

	private void finishOpeningLead(MediaPlayer player) {
		// 已被替换的播放器的迟到回调不能释放当前引用。
		if (player != introLead) return;
		player.release();
		introLead = null;
		startOriginalOpening();
	}

	private void resumeOpening() {
		if (!opening) return;
		if (introLead != null) {
			// The log entry is written only when the lead starts from its beginning, not on each
			// resume.
			if (introLead.getCurrentPosition() == 0) log("片花", "opening_lead.wav");
			introLead.start();
		}
		// If the main clip is not made yet, startOriginalOpening decides whether to wait for the
		// lead first.
		if (intro != null) intro.start();
		else startOriginalOpening();
	}

	private void startOriginalOpening() {
		handler.removeCallbacks(introLeadDelay);
		if (!opening || !foreground || intro != null) return;
		// 额外片花播放满 OPENING_DELAY 后才开始原片花。
		int remaining = introLead == null ? 0 : OPENING_DELAY - introLead.getCurrentPosition();
		if (remaining > 0) {
			handler.postDelayed(introLeadDelay, remaining);
			return;
		}
		try {
			intro = new MediaPlayer();
			prepareOpening(intro, "opening.wav");
			// The completion and error handlers compare with intro, so a released player cannot
			// end a later opening.
			intro.setOnCompletionListener(player -> { if (player == intro) endOpening(); });
			intro.setOnErrorListener((player, cause, extra) -> {
				if (player == intro) endOpening();
				return true;
			});
			intro.start();
			log("片花", "opening.wav");
		} catch (IOException | RuntimeException ex) {
			endOpening();
		}
	}

	private void endOpening() {
		// The opening flag makes this idempotent; taps, key presses, completion and errors can all
		// call it.
		if (!opening) return;
		opening = false;
		cancelOpeningTap();
		handler.removeCallbacks(introLeadDelay);
		if (introLead != null) {
			introLead.release();
			introLead = null;
		}
		if (intro != null) {
			intro.release();
			intro = null;
		}
		show("StartUp");
	}

	private void cancelOpeningTap() {
		handler.removeCallbacks(skipOpening);
		openingTapPending = false;
	}

	/**
	 * 游戏暂停且地图可见时循环播放片花，其余情况暂停或释放。
	 */
	private void updatePauseClip() {
		// Any of these conditions frees the clip entirely; a fresh player is prepared the next
		// time the game is paused with the setting on.
		if (!game || world == null || !world.paused || world.health <= 0 || world.won || isFinishing()
				|| !settings.getBoolean(PREF_PAUSE_OPENING, true)) {
			releasePauseClip();
			return;
		}
		try {
			// In the background, or with the map covered by a dialog or a cue, the clip is only
			// paused, so it resumes from the same point.
			if (!foreground || !mapOpen()) {
				if (pauseClip != null && pauseClip.isPlaying()) pauseClip.pause();
				return;
			}
			if (pauseClip != null) {
				if (!pauseClip.isPlaying()) pauseClip.start();
				return;
			}
			// 未配置 Opening.PauseSound 时使用原片花。
			String asset = data.types.section("Opening").getOrDefault("PauseSound", "opening.wav");
			pauseClip = new MediaPlayer();
			prepareOpening(pauseClip, asset);
			pauseClip.setLooping(true);
			pauseClip.setOnErrorListener((player, cause, extra) -> {
				if (player == pauseClip) {
					log("暂停片花失败", cause + " " + extra);
					releasePauseClip();
				}
				return true;
			});
			pauseClip.start();
			log("暂停片花", asset);
		} catch (IOException | RuntimeException ex) {
			releasePauseClip();
			log("暂停片花失败", ex.toString());
		}
	}

	private void releasePauseClip() {
		if (pauseClip == null) return;
		pauseClip.release();
		pauseClip = null;
	}

	@Override
	public void say(String text) {
		if (text == null || text.isEmpty()) return;
		// The text is always shown and logged, even when speaking it has to wait.
		rememberSpeech(text);
		// While the app is in the background, catching up or waiting for TTS, only the newest line
		// is kept and flushed later.
		if (ready && foreground && !catchingUp) speak(text);
		else pending = text;
	}

	private void speak(String text) {
		pending = "";
		// QUEUE_FLUSH cuts off whatever is being said. The "game-" id never equals a result id, so
		// speechEnded passes it on to the sound tour.
		speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "game-" + SystemClock.uptimeMillis());
	}

	private void flushPendingSpeech() {
		if (ready && foreground && !catchingUp && !pending.isEmpty()) speak(pending);
	}

	private void rememberSpeech(String text) {
		lastText = text;
		surface.rememberMessage(text);
		log("播报", text);
	}

	private void speechEnded(String utteranceId) {
		// 只有当前结果朗读结束时才进入结果后的流程。
		if (utteranceId.equals(resultUtterance)) finishResultSpeech();
		else tour.speechEnded(utteranceId);
	}

	private void log(String category, String text) {
		if (session != null) session.write(category, text);
	}

	private void announceMenu() {
		// Example: on the Settings page with the cursor on the first item this says "游戏设置。"
		// followed by that item's spoken text; an empty menu says only the title.
		say(title() + (choices.length > 0 ? "。" + display(index) : ""));
	}
	private void cue(String name) {
		// 密码页用 NumpadMenu，人员指令与管理员菜单用 GameMenu，其余用 General。
		String section = page.equals("AccessCode") ? "NumpadMenu" :
				page.equals("HumanCommand") || page.equals("EasterEgg") ?
						"GameMenu" : "General";
		String cue = data.menus.section(section).text(name + "Sound");
		if (!cue.isEmpty()) {
			log("菜单音", name + " " + cue);
			uiSample(cue, false);
		}
	}

	private boolean uiSample(String name, boolean loop) {
		// Sounds 负责把语义键映射为音频路径。
		String resource = data.types.section("Sounds").text(name.trim()).replace('\\', '/').toLowerCase(Locale.ROOT);
		return audio && !resource.isEmpty() && Spatial.uiPlay(resource, loop);
	}

	@Override
	public boolean sample(String name) {
		// Tour samples loop until stopSample() ends the preview.
		boolean played = uiSample(name, true);
		log("试听", name + (played ? "" : " 音源不可用"));
		return played;
	}

	@Override
	public boolean speakSample(String name, String utteranceId) {
		// 试听朗读只接受以 msg 开头的消息资源。
		String message = data.language.section("Messages").text(name);
		// Rejects names that do not start with "msg" in any case, messages that are empty, and TTS
		// that is not ready; the tour then treats the sample as unavailable.
		if (!name.toLowerCase(Locale.ROOT).startsWith("msg") || message.isEmpty() || !ready) return false;
		surface.rememberMessage(message);
		log("试听语音", name + " " + message);
		// The tour's own utterance id is used so speechEnded hands the finish back to the tour.
		return speech.speak(message, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
				== TextToSpeech.SUCCESS;
	}

	@Override
	public void stopSample() {
		if (audio) Spatial.endPreview();
		if (speech != null) speech.stop();
	}

	@Override
	public void tourFinished() {
		log("试听", "结束");
		say(display(index));
	}

	private String title() {
		if (page.equals("Help")) return "游戏帮助";
		// The guide check has to come first because guide chapters also start with "Help/".
		// Example: "Help/游戏攻略/x" gives "x", while "Help/游戏攻略" itself has no trailing slash and
		// gives "游戏攻略".
		if (page.startsWith(GUIDE_CHAPTER)) return page.substring(GUIDE_CHAPTER.length());
		if (page.startsWith(HELP_CHAPTER)) return page.substring(HELP_CHAPTER.length());
		if (page.equals("Settings")) return "游戏设置";
		if (page.equals("About")) return "关于游戏";
		if (page.equals("Speakers")) return SPEAKERS;
		if (page.equals("QuickSaveSlot")) return QUICK_SAVE;
		if (page.equals("ExportSlot")) return "选择要导出的存档";
		if (page.equals("ExportAction")) return "导出存档";
		if (page.equals("ImportAction")) return "导入存档";
		if (page.equals("EasterEgg")) return "管理员菜单";
		if (page.equals("AdminDifficulty")) return data.msg("MsgDifficultMenu");
		if (page.equals("AccessCode")) return data.msg("MsgAccessCodeMenu");
		if (page.equals("Navigation")) return data.msg("MsgSoundNavigationItem");
		// Any other page takes its title key from the menus section of the same name.
		return data == null ? "Lanlevik" : data.msg(data.menus.section(page).text("Title"));
	}

	private void show(String next) {
		menuTap = 0;
		discardTouch = true;
		// The cursor is saved only when leaving a menu; enterGame saves it when leaving for the
		// map.
		if (!game) positions.put(page, index);
		game = false;
		page = next;
		// Opening any menu stops the tour, the map sounds, the held controls and the pause clip.
		tour.cancel();
		silence();
		cancelControls();
		releasePauseClip();
		log("菜单", page);
		if (page.equals("AccessCode")) codeMenuReady = SystemClock.uptimeMillis() + 1200;
		List<String> items = new ArrayList<>();
		if (page.equals("Help") || page.startsWith(HELP_CHAPTER)) {
			// The Help page lists the "目录" chapter; a chapter page lists the section named by the
			// part after "Help/". Items keep the order given in help.order.
			String chapter = page.equals("Help") ? "目录" : page.substring(HELP_CHAPTER.length());
			GameData.Props help = data.help.section(chapter);
			for (String key : data.help.order.getOrDefault(chapter, Collections.emptyList())) {
				items.add(help.text(key));
			}
		} else if (page.equals("Settings")) {
			Collections.addAll(items, SPEAKERS, ALIGN_TURNS, QUICK_SAVE,
					SKIP_OPENING, PAUSE_OPENING, BRIEF_SPEECH);
		} else if (page.equals("About")) {
			items.addAll(data.help.order.get("关于游戏"));
		} else if (page.equals("Speakers")) {
			Collections.addAll(items, TEST_LEFT, TEST_RIGHT, SWAP_SPEAKERS);
		} else if (page.equals("QuickSaveSlot")) {
			items.add(NO_QUICK_SLOT);
			for (int i = 1; i <= SavedGames.SLOTS; i++) items.add(String.valueOf(i));
		} else if (page.equals("Navigation")) {
			items.addAll(data.navigator.order.get("General"));
			items.addAll(data.help.order.get("补充音效"));
			// HelicopterKiller 排在 Grenader2 之后。
			if (items.remove("HelicopterKiller")) items.add(items.indexOf("Grenader2") + 1, "HelicopterKiller");
		} else if (slotPage()) {
			for (int i = 1; i <= SavedGames.SLOTS; i++) items.add(String.valueOf(i));
		} else if (page.equals("ExportAction")) {
			items.add("保存到默认目录");
			items.add("保存到其他位置");
			items.add("分享存档");
		} else if (page.equals("ImportAction")) {
			items.add("从默认目录导入");
			items.add("从其他位置导入");
		} else {
			// Generic pages read Item1, Item2 and so on until a number is missing; AdminDifficulty
			// reuses the Difficult section.
			GameData.Props menu = data.menus.section(page.equals("AdminDifficulty") ? "Difficult" : page);
			for (int i = 1; menu.containsKey("Item" + i); i++) {
				items.add(menu.text("Item" + i));
			}
		}
		// Inserts the admin ammo entry right after MsgYourWeapon; if that entry is absent indexOf
		// returns -1 and it lands at the front.
		if (page.equals("EasterEgg")) items.add(items.indexOf("MsgYourWeapon") + 1, "MsgAdminAmmo");
		if (page.equals("StartUp") || page.equals("Main")) {
			items.remove("MsgSoundNavigationItem");
			// 新增入口都插在菜单最后一项之前。
			items.add(items.size() - 1, "游戏帮助");
			items.add(items.size() - 1, "游戏设置");
			items.add(items.size() - 1, "导入存档");
			items.add(items.size() - 1, "导出存档");
			if (page.equals("Main") && loadedSlot > 0) items.add(items.size() - 1, "继续游戏");
			if (page.equals("Main")) items.add(items.size() - 1, "分享日志");
			if (data.help.containsKey("关于游戏")) items.add(items.size() - 1, "关于游戏");
		}
		// A paste entry is offered only on floor 6; this page is only reached from the map, so
		// world is set.
		if (page.equals("AccessCode") && world.level == 6) items.add("粘贴密码");
		choices = items.toArray(new String[0]);
		// Clamps the saved cursor into range. Example: a saved 12 with 5 items gives 4, and an
		// empty menu gives 0.
		index = Math.min(Math.max(0, positions.getOrDefault(page, 0)), Math.max(0, choices.length - 1));
		cue("Open");
		announceMenu();
	}

	private String display(int position) {
		// Help items are already readable text; most other pages map a key or number to spoken
		// text.
		String item = choices[position];
		if (page.equals("Help") || page.startsWith(HELP_CHAPTER)) return item;
		if (page.equals("About")) {
			String description = data.help.section("关于游戏").text(item);
			String qq = data.help.section("QQ群号").text(item);
			// An About entry with a group number appends it after the description.
			return qq.isEmpty() ? description : description + "，QQ群号 " + qq;
		}
		if (page.equals("Settings")) {
			if (item.equals(ALIGN_TURNS)) {
				return item + (alignQuarterTurns() ? "，开启" : "，关闭");
			}
			if (item.equals(SKIP_OPENING)) {
				return item + (settings.getBoolean(PREF_SKIP_OPENING, false) ? "，开启" : "，关闭");
			}
			if (item.equals(PAUSE_OPENING)) {
				return item + (settings.getBoolean(PREF_PAUSE_OPENING, true) ? "，开启" : "，关闭");
			}
			if (item.equals(BRIEF_SPEECH)) {
				return item + (simplifiedSpeech() ? "，开启" : "，关闭");
			}
			if (item.equals(QUICK_SAVE)) {
				int slot = quickSaveSlot();
				return item + (slot == 0 ? "，未设置" : "，第 " + slot + " 号槽");
			}
		}
		if (page.equals("Speakers") && item.equals(SWAP_SPEAKERS)) {
			return item + (speakersSwapped() ? "，开启" : "，关闭");
		}
		if (page.equals("QuickSaveSlot")) return item.equals(NO_QUICK_SLOT) ? item : "第 " + item + " 号槽";
		if (page.equals("EasterEgg")) return World.adminLabel(item);
		if (page.equals("Navigation")) {
			String tour = soundTourLabel(item);
			String help = data.help.section("音效说明").text(item);
			return help.isEmpty() ? tour : tour + "。" + help;
		}
		if (slotPage()) {
			// Slot pages describe each numbered slot from the save files.
			return saves.describe(Integer.parseInt(item), data);
		}
		return data.msg(item);
	}

	private String soundTourLabel(String item) {
		// 门类音效使用固定名称，其余取 Navigator 或补充音效中的名称。
		return switch (item) {
			case "DoorNormal" -> "普通门";
			case "DoorElectric" -> "电网门";
			case "DoorWood" -> "木门";
			case "DoorMortal" -> "周期性致命门";
			default -> {
					String entry = data.navigator.section("General").text(item);
					if (entry.isEmpty()) yield data.msg(data.help.section("补充音效").text(item));
					String[] fields = entry.split(",", 2);
					yield data.msg(fields[0]) + (fields.length > 1 ? " " + fields[1] : "");
				}
		};
	}

	private boolean slotPage() {
		return page.equals("Open") || page.equals("Save") || page.equals("ExportSlot");
	}

	private void step(int direction) {
		menuTap = 0;
		if (choices.length == 0) return;
		// floorMod wraps in both directions. Example: index 0 with 5 items and direction -1 gives
		// 4.
		index = Math.floorMod(index + direction, choices.length);
		cue("Move");
		say(display(index));
	}

	private void choose() {
		// Ignores selection until the 1200 ms set by show() have passed on the access code page.
		if (page.equals("AccessCode") && SystemClock.uptimeMillis() < codeMenuReady) return;
		menuTap = 0;
		String selected = choices[index];
		log("确认", page + " " + selected);
		cue("Enter");
		// Guide chapters open a further page; other help chapters only read the selected line
		// again.
		if (page.equals(GUIDE_PAGE)) {
			show(GUIDE_CHAPTER + selected);
			return;
		}
		if (page.startsWith(HELP_CHAPTER)) {
			say(display(index));
			return;
		}
		switch (page) {
			// One Help entry opens the sound tour page; the others open the matching chapter.
			case HELP -> show(selected.equals("认识游戏音效") ? "Navigation" : HELP_CHAPTER + selected);
			case "About" -> {
					String qq = data.help.section("QQ群号").text(selected);
					if (qq.isEmpty()) say(display(index));
					else joinQQGroup(qq);
				}
			case "Settings" -> {
					switch (selected) {
						case SPEAKERS -> show("Speakers");
						case ALIGN_TURNS -> toggleSetting("align_turns", true, "");
						case SKIP_OPENING -> toggleSetting(PREF_SKIP_OPENING, false, "。下次启动时直接进入主菜单。");
						case PAUSE_OPENING -> toggleSetting(PREF_PAUSE_OPENING, true, "");
						case BRIEF_SPEECH -> toggleSetting(PREF_BRIEF_SPEECH, false, "。打开后朗读将简化。");
						case QUICK_SAVE -> {
								// Seeds the slot page cursor with the current slot; index 0 is the
								// "none" entry and slot n is at index n.
								positions.put("QuickSaveSlot", quickSaveSlot());
								show("QuickSaveSlot");
						}
					}
			}
			case "Speakers" -> {
					if (selected.equals(SWAP_SPEAKERS)) {
						boolean swapped = !speakersSwapped();
						settings.edit().putBoolean("swap_speakers",
								swapped).apply();
						if (audio) Spatial.swapSpeakers(swapped);
						say(display(index));
					} else if (audio) Spatial.testSpeaker(selected.equals(TEST_LEFT));
			}
			case "QuickSaveSlot" -> {
					settings.edit().putInt(PREF_QUICK_SAVE, selected.equals(NO_QUICK_SLOT)
							? 0 : Integer.parseInt(selected)).apply();
					show("Settings");
			}
			case "EasterEgg" -> {
					if (selected.equalsIgnoreCase("MsgDifficult"))
						show("AdminDifficulty");
					else if (selected.equalsIgnoreCase("MsgAccessCode")) {
						// Puts world.accessDigits on the clipboard and reports whether copying
						// worked; a SecurityException from the clipboard is only reported.
						String message = world.admin(selected);
						try {
							getSystemService(ClipboardManager.class).setPrimaryClip(
									ClipData.newPlainText("五位密码",
											world.accessDigits));
							play(message + "，已复制");
						} catch (SecurityException denied) {
							play(message + "，复制失败");
						}
					} else play(world.admin(selected));
			}
			case "AdminDifficulty" -> {
					world.setDifficulty(Integer.parseInt(selected));
					play("难度 " + selected);
			}
			case "HumanCommand" -> {
					world.humanOrder(selected);
					play(data.msg(selected));
			}
			case "AccessCode" -> {
					if (selected.equals("粘贴密码")) {
						// Pasted text goes to checkCode, and the map is shown again whatever the
						// result.
						world.checkCode(clipboardText());
						enterGame();
					} else if (world.digit(selected)) {
						enterGame();
					} else say(selected);
			}
			case "Difficult" -> {
					try {
						loadedSlot = 0;
						// A new game clears loadedSlot, so respawns use the snapshot taken by
						// floorEntered instead of a save file.
						world = new World(data, this, Integer.parseInt(selected));
						play(data.msg("MsgLevel") + " " + world.level);
					} catch (IOException ex) {
						say("无法载入楼层");
					}
			}
			case "Quit" -> { if (selected.equalsIgnoreCase("MsgYes")) finish(); else back(); }
			case "Open" -> loadSlot(Integer.parseInt(selected));
			case "Save" -> save(Integer.parseInt(selected));
			case "ExportSlot" -> {
					exportSlot = Integer.parseInt(selected);
					// Export needs an existing save file in the slot; an empty slot only gets a
					// spoken notice.
					if (!saves.slot(exportSlot).isFile()) say("这个位置没有存档");
					else show("ExportAction");
			}
			case "ExportAction" -> {
					if (selected.equals("保存到默认目录"))
						requestFolder(true);
					else exportFile(selected.equals("分享存档"));
			}
			case "ImportAction" -> {
					if (selected.equals("从默认目录导入"))
						requestFolder(false);
					else otherLocation(false);
			}
			case "Navigation" -> {
					stopSample();
					tour.start(data, selected);
			}
			default -> {
					// Labels added by show() are matched exactly; entries from the data are
					// matched as message keys, ignoring case.
					if (selected.equals("游戏帮助")) { helpReturn = page; positions.remove(HELP); show(HELP); }
					else if (selected.equals("游戏设置")) {
						settingsReturn = page;
						show("Settings");
					}
					else if (selected.equals("关于游戏")) {
						aboutReturn = page;
						positions.remove("About");
						show("About");
					}
					else if (selected.equals("分享日志"))
						shareLog();
					else if (selected.equals("继续游戏")) play("继续游戏");
					else if (selected.equals("导出存档")) {
						transferReturn = page;
						show("ExportSlot");
					} else if (selected.equals("导入存档")) {
						transferReturn = page;
						show("ImportAction");
					} else {
						if (selected.equalsIgnoreCase("MsgStartItem")) show("Difficult");
						// requestSave gets the current page so a cancelled slot choice returns
						// here.
						if (selected.equalsIgnoreCase("MsgSaveItem")) requestSave(page);
						if (selected.equalsIgnoreCase("MsgLoadItem")) { loadReturn = page; show("Open"); }
						if (selected.equalsIgnoreCase("MsgExitItem")) show("Quit");
					}
			}
		}
	}

	private boolean hasFolderAccess() {
		// From Android 11 the default folder needs all-files access; before that the write
		// permission is enough.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.isExternalStorageManager()
				: checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void updateOrientation() {
		if (isFinishing() || isDestroyed()) return;
		// 外部界面、文件面板和退出确认使用竖屏，其余时候横屏。
		int orientation = readerRequest != 0 || fileDialog != null || exitDialog != null
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// 切换到竖屏后继续等待中的外部界面和退出确认。
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait has arrived, so work waiting for the rotation runs now, ahead of the 900 ms
			// fallback.
			if (pendingReaderLaunch != null) handler.post(launchReader);
			if (exitDialog != null && !exitDialog.isShowing()) handler.post(showExitDialog);
		}
	}

	private void launchInPortrait(int request, Runnable launch, String failure) {
		// Only one external request can be open; a second call while one is pending does nothing.
		if (readerRequest != 0) return;
		readerRequest = request;
		pendingReaderLaunch = () -> {
			try {
				launch.run();
			} catch (ActivityNotFoundException | SecurityException ex) {
				// If no screen can handle the launch, the request is cleared and landscape
				// restored before the failure is spoken.
				readerRequest = 0;
				updateOrientation();
				say(failure);
			}
		};
		updateOrientation();
		// 已是竖屏时立即启动，否则等待方向切换。
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) launchReader.run();
		else handler.postDelayed(launchReader, 900);
	}

	private void startReaderActivity(Intent intent, int request, String failure) {
		launchInPortrait(request, () -> startActivityForResult(intent, request), failure);
	}

	private void showFileDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.create();
		fileDialog = dialog;
		dialog.setOnDismissListener(finished -> {
			// A later dialog may already have replaced this one, so only the current reference is
			// cleared.
			if (fileDialog == dialog) {
				fileDialog = null;
				updateOrientation();
			}
		});
		updateOrientation();
		dialog.show();
	}

	private void requestFolder(boolean save) {
		requestFolder(save, false);
	}

	private void requestFolder(boolean save, boolean browse) {
		// The export flag and browse choice are kept in fields because the permission answer
		// arrives in a later callback.
		folderExport = save;
		browseFolders = browse;
		if (hasFolderAccess()) {
			openDefaultFolder();
			return;
		}
		// Before Android 11 a runtime permission prompt is used; the answer comes back through
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			launchInPortrait(SAVE_FOLDER, () -> requestPermissions(new String[] {
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, SAVE_FOLDER), "无法打开文件权限设置");
			return;
		}
		launchInPortrait(SAVE_FOLDER, () -> {
			// 没有本应用的授权页面时改用全部应用的授权列表。
			try {
				// Opens this app's all-files access page first and the general list if that page
				// is missing; the return is handled in onActivityResult.
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + getPackageName())), SAVE_FOLDER);
			} catch (ActivityNotFoundException ex) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
						SAVE_FOLDER);
			}
		}, "无法打开文件权限设置");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (requestCode == SAVE_FOLDER) {
			// openDefaultFolder checks access again, so a denial ends in the spoken "no access"
			// notice.
			readerRequest = 0;
			openDefaultFolder();
			updateOrientation();
		}
	}

	private void openDefaultFolder() {
		if (!hasFolderAccess()) {
			say("没有文件访问权限，可以选择其他位置");
			return;
		}
		if (browseFolders) {
			// Browsing starts at the storage root; the fixed Lanlevik folder is used only for
			// the direct save and open entries.
			browseLocal(Environment.getExternalStorageDirectory(), folderExport);
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory(), "Lanlevik");
		try {
			if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("创建目录失败");
			if (folderExport) {
				// The save is read with the SILENT output, so loading for export plays no sounds,
				// and is written into the folder by a second SavedGames.
				World exportWorld = saves.load(exportSlot, data, PortableSave.SILENT);
				new SavedGames(folder).save(exportWorld, exportSlot);
				show(transferReturn);
				say("已导出到 Lanlevik 文件夹，slot" + exportSlot + ".shwj");
			} else {
				String[] files = folder.list((directory, name) ->
						name.toLowerCase(Locale.ROOT).endsWith(".shwj") && new File(directory, name).isFile());
				if (files == null) throw new IOException("读取目录失败");
				Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
				say("请打开屏幕阅读器操作");
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("选择 Lanlevik 存档")
						.setNegativeButton("取消", null);
				if (files.length == 0) builder.setMessage("默认目录没有存档");
				else builder.setItems(files, (dialog, which) -> importLocal(new File(folder, files[which])));
				showFileDialog(builder);
			}
		} catch (IOException | RuntimeException ex) {
			say(folderExport ? "导出失败，无法写入默认目录" : "无法读取默认目录");
		}
	}

	private void importLocal(File file) {
		// The stream is closed when chooseImportSlot returns; the world has been parsed by then,
		// so the slot dialog does not need the file.
		try (InputStream input = new FileInputStream(file)) {
			chooseImportSlot(input);
		} catch (IOException | RuntimeException ex) {
			say("存档损坏或格式不兼容，导入失败");
		}
	}

	private void otherLocation(boolean save) {
		say("请选择存档位置");
		// With storage access the folder browser opens at once; without it the player chooses
		// between browsing, which asks for access, and the system picker.
		if (hasFolderAccess()) {
			browseLocal(Environment.getExternalStorageDirectory(), save);
			return;
		}
		showFileDialog(new AlertDialog.Builder(this).setTitle("选择存档位置")
				.setItems(new String[] {"浏览手机存储", "系统文件选择器"}, (dialog, which) -> {
					if (which == 0) requestFolder(save, true);
					else systemDocument(save);
				}).setNegativeButton("取消", null));
	}

	private void systemDocument(boolean save) {
		Intent intent = new Intent(save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType(save ? "application/octet-stream" : "*/*");
		if (save) intent.putExtra(Intent.EXTRA_TITLE, "Lanlevik-" + exportSlot + ".shwj");
		startReaderActivity(intent, save ? SAVE_FILE : OPEN_FILE, "无法打开文件选择窗口");
	}

	private void browseLocal(File directory, boolean save) {
		boolean root = directory.equals(Environment.getExternalStorageDirectory());
		// Hidden files are skipped; in save mode only folders are listed, and in open mode ".shwj"
		// files are listed as well.
		File[] files = directory.listFiles(file -> !file.isHidden()
				&& (file.isDirectory() || (!save && file.isFile()
						&& file.getName().toLowerCase(Locale.ROOT).endsWith(".shwj"))));
		List<String> labels = new ArrayList<>();
		if (!root) labels.add("上一级文件夹");
		if (save) labels.add("保存到此文件夹");
		// Example, in save mode below the root: [上一级, 保存到此, f0, f1, 系统] gives folderOffset 2 and
		// systemOffset 4, so which 3 maps to files[1]. At the root in open mode the files start at
		// index 0.
		int folderOffset = labels.size();
		if (files != null) {
			// false sorts before true, so folders come before files, each group by name ignoring
			// case.
			Arrays.sort(files, Comparator.comparing(File::isFile)
					.thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
			for (File file : files) labels.add(file.getName() + (file.isDirectory() ? "，文件夹" : ""));
		}
		int systemOffset = labels.size();
		labels.add("系统文件选择器");
		String title = root ? "手机存储" : directory.getName();
		showFileDialog(new AlertDialog.Builder(this)
				.setTitle(files == null ? title + "，无法读取" : title)
				.setItems(labels.toArray(new String[0]), (dialog, which) -> {
					if (which == systemOffset) {
						systemDocument(save);
					} else if (!root && which == 0) browseLocal(directory.getParentFile(), save);
					else if (which < folderOffset) saveInFolder(directory);
					else {
						File target = files[which - folderOffset];
						if (target.isDirectory()) browseLocal(target, save);
						else importLocal(target);
					}
				}).setNegativeButton("取消", null));
	}

	private void saveInFolder(File folder) {
		String name = "slot" + exportSlot + ".shwj";
		Runnable write = () -> {
			try {
				new SavedGames(folder).save(saves.load(exportSlot, data, PortableSave.SILENT), exportSlot);
				show(transferReturn);
				say("已导出到 " + folder.getName() + "，" + name);
			} catch (IOException | RuntimeException ex) {
				say("导出失败，无法写入文件");
			}
		};
		// An existing file with the same slot name is replaced only after the player confirms.
		if (new File(folder, name).exists())
				showFileDialog(new AlertDialog.Builder(this).setMessage("替换 " + name + " 吗？")
						.setNegativeButton("取消", null)
						.setPositiveButton("替换", (dialog, which) -> write.run()));
		else write.run();
	}

	private void chooseImportSlot(InputStream input) throws IOException {
		// The file is parsed before any slot is offered, so a broken file fails with no prompt and
		// no slot changed.
		World imported = PortableSave.read(input, data);
		String[] slots = new String[SavedGames.SLOTS];
		for (int i = 0; i < SavedGames.SLOTS; i++) slots[i] = saves.describe(i + 1, data);
		showFileDialog(new AlertDialog.Builder(this).setTitle("选择导入位置").setItems(slots, (dialog, which) -> {
					try {
						saves.save(imported, which + 1);
						show(transferReturn);
						// Dialog row which maps to slot which + 1.
						say("已导入存档 " + (which + 1) + "。" + display(index));
					} catch (IOException ex) {
						say("导入失败，无法写入存档");
					}
		}).setNegativeButton("取消", null));
	}

	private void loadSlot(int slot) {
		if (!saves.slot(slot).isFile()) {
			say("这个位置没有存档");
			return;
		}
		try {
			// 全部载入成功后才替换当前进度，文件损坏时原游戏不受影响。
			World loaded = saves.load(slot, data, this);
			byte[] state = SavedGames.snapshot(loaded);
			world = loaded;
			loadedSlot = slot;
			entryState = state;
			// The load cue can be skipped; the map and the floor name follow once it ends.
			resumeWithCue("LoadLevel", true);
		} catch (IOException | RuntimeException ex) {
			say("存档损坏，无法载入");
		}
	}

	private void exportFile(boolean share) {
		if (!share) {
			otherLocation(true);
			return;
		}
		try {
			World saved = saves.load(exportSlot, data, PortableSave.SILENT);
			// A random name in the cache folder gives each share its own file, so a receiver still
			// reading an older share is not overwritten.
			String name = "Lanlevik-" + exportSlot + "-" + UUID.randomUUID() + ".shwj";
			File directory = new File(getCacheDir(), "shared-logs");
			if (!(directory.isDirectory() || directory.mkdirs())) throw new IOException("分享目录");
			File file = new File(directory, name);
			try (OutputStream output = new FileOutputStream(file)) {
				PortableSave.write(saved, output);
			}
			// LogProvider turns the cached file into a content Uri; the flag and the ClipData pass
			// read access to the app that receives it.
			Uri uri = LogProvider.shareUri(this, name);
			Intent intent = new Intent(Intent.ACTION_SEND)
					.setType("application/octet-stream")
					.putExtra(Intent.EXTRA_STREAM, uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setClipData(ClipData.newRawUri("存档", uri));
			startReaderActivity(Intent.createChooser(intent, "分享存档"),
					SHARE_SAVE, "无法分享存档");
		} catch (IOException | RuntimeException ex) {
			say("导出失败，存档损坏或文件无法打开");
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent reply) {
		super.onActivityResult(request, result, reply);
		if (request == JOIN_QQ) {
			returnFromQQ = true;
			// 已回到前台时立即返回主菜单；否则交给下一次 onResume 处理。
			if (foreground) showMainAfterQQ();
			return;
		}
		// All file flows clear readerRequest here, because the external screen has closed.
		if (request == SAVE_FOLDER || request == OPEN_FILE || request == SAVE_FILE || request == SHARE_SAVE) {
			readerRequest = 0;
			// After sharing only the orientation is restored; nothing is spoken.
			if (request == SHARE_SAVE) {
				updateOrientation();
				return;
			}
			try {
				// Coming back from the settings page, access is checked again and the chosen flow
				// continues.
				if (request == SAVE_FOLDER) {
					openDefaultFolder();
				} else if (result == RESULT_OK && reply != null && reply.getData() != null) {
					Uri document = reply.getData();
					if (request == OPEN_FILE) {
						try (InputStream input = getContentResolver().openInputStream(document)) {
							chooseImportSlot(input);
						}
					} else {
						World exportWorld = saves.load(exportSlot, data, PortableSave.SILENT);
						// Mode "wt" truncates the chosen document so a shorter save leaves no old
						// bytes at its end.
						try (OutputStream output = getContentResolver().openOutputStream(document, "wt")) {
							if (output == null) throw new IOException("无法写入");
							PortableSave.write(exportWorld, output);
						}
						show(transferReturn);
						say("存档已导出。" + display(index));
					}
				} else if (choices != null) announceMenu();
			} catch (IOException | RuntimeException ex) {
				say(request == OPEN_FILE ? "存档损坏或格式不兼容，导入失败" :
						"导出失败，无法写入文件");
			} finally {
				updateOrientation();
			}
		}
	}

	private void play(String text) {
		enterGame();
		// Returning to a paused game says it is paused instead of the given text.
		say(world.paused ? data.msg("MsgPaused") : text);
	}

	private void enterGame() {
		discardTouch = true;
		positions.put(page, index);
		game = true;
		cancelControls();
		silence();
		updatePauseClip();
		lastFrame = SystemClock.uptimeMillis();
		// Time spent in menus is not owed to the world; the clock starts again from now.
		resetWorldClock();
	}

	private void shareLog() {
		try {
			if (session == null) throw new IOException("日志尚未建立");
			log("分享", "打开系统分享窗口");
			// session.snapshot supplies the Uri shared with the text log; the share reuses the
			// SHARE_SAVE request so the return only restores the orientation.
			Uri uri = session.snapshot(this);
			Intent intent = new Intent(Intent.ACTION_SEND)
					.setType("text/plain")
					.putExtra(Intent.EXTRA_STREAM, uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setClipData(ClipData.newUri(getContentResolver(),
					"Lanlevik 日志", uri));
			startReaderActivity(Intent.createChooser(intent, "分享日志"),
					SHARE_SAVE, "无法分享日志");
		} catch (IOException | ActivityNotFoundException ex) {
			log("分享失败", ex.toString());
			say("无法分享日志");
		}
	}

	private void joinQQGroup(String number) {
		// Builds the group card deep link with the number as "uin"; the intent is limited to the
		// app's package, and a missing app speaks the number instead.
		Uri card = new Uri.Builder().scheme("mqqapi").authority("card").appendPath("show_pslcard")
				.appendQueryParameter("src_type", "internal")
				.appendQueryParameter("version", "1")
				.appendQueryParameter("uin", number)
				.appendQueryParameter("card_type", "group")
				.appendQueryParameter("source", "qrcode").build();
		try {
			// 在 QQ 中打开群名片。
			startActivityForResult(new Intent(Intent.ACTION_VIEW, card).setPackage("com.tencent.mobileqq"), JOIN_QQ);
		} catch (ActivityNotFoundException | SecurityException absent) {
			say("无法打开 QQ。群号 " + number);
		}
	}

	private void showMainAfterQQ() {
		returnFromQQ = false;
		if (opening) {
			endOpening();
			return;
		}
		// The cursor for the menu is cleared so it reopens at its first item; StartUp is used when
		// no game is loaded.
		positions.remove(world == null ? "StartUp" : "Main");
		show(world == null ? "StartUp" : "Main");
	}

	@Override
	public boolean alignQuarterTurns() {
		return settings.getBoolean("align_turns", true);
	}

	@Override
	public boolean simplifiedSpeech() {
		return settings.getBoolean(PREF_BRIEF_SPEECH, false);
	}

	private void toggleSetting(String key, boolean defaultValue, String enabledSuffix) {
		// Flips the stored value, reading the default when unset, then reads the item again.
		// Example: skip opening off becomes on and adds the "next start" note.
		boolean enabled = !settings.getBoolean(key, defaultValue);
		settings.edit().putBoolean(key, enabled).apply();
		say(display(index) + (enabled ? enabledSuffix : ""));
	}

	private boolean speakersSwapped() {
		return settings.getBoolean("swap_speakers", false);
	}

	private int quickSaveSlot() {
		int slot = settings.getInt(PREF_QUICK_SAVE, 0);
		// Stored values outside 1–10 count as not set.
		return slot >= 1 && slot <= SavedGames.SLOTS ? slot : 0;
	}

	private void requestSave(String returnPage) {
		saveReturn = returnPage;
		int quick = quickSaveSlot();
		// Without a quick slot the player picks a slot; with one the game saves at once and
		// returns to the map.
		if (quick == 0) show("Save");
		else save(quick);
	}

	private void save(int slot) {
		try {
			// On failure the player stays on the current page and hears the error; on success the
			// map opens.
			saves.save(world, slot);
			enterGame();
			say("保存成功，第 " + slot + " 号槽");
		} catch (IOException ex) {
			log("存档失败", ex.toString());
			say("保存失败");
		}
	}

	private void command(String command) {
		// 只在前台、地图可见且没有补时时接受游戏命令。
		if (!foreground || catchingUp || !mapOpen()) return;
		// Commands are also ignored after death, after victory and during a teleport.
		if (world.health <= 0 || world.won || world.teleportPad != null) return;
		if (command.equals("admin")) {
			if (adminAvailable()) show("EasterEgg");
			return;
		}
		// 连发不写入操作日志。
		if (!command.equals("repeatFire")) log("操作", command + " L" + world.level + " (" + world.hero.x + "," + world.hero.y + ")");
		switch (command) {
			case "menu" -> show("Main");
			case "exit" -> confirmMapExit();
			case "speakers" -> { settingsReturn = "game"; show("Speakers"); }
			case "clock" -> {
					// Uses the device's 12- or 24-hour setting; brief speech drops the leading
					// "time" message.
					String time = DateFormat.getTimeFormat(this).format(new Date());
					say(simplifiedSpeech() ? time : data.msg("MsgTime") + " " + time);
			}
			// FLAG_SHOW_UI shows the system volume panel, which also gives sighted players visual
			// feedback.
			case "volumeDown", "volumeUp" -> getSystemService(AudioManager.class).adjustStreamVolume(
					AudioManager.STREAM_MUSIC,
					command.equals("volumeUp") ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
			case "stopSpeech" -> {
					pending = "";
					if (speech != null) speech.stop();
			}
			case "save" -> requestSave("game");
			case "load" -> { loadReturn = "game"; show("Open"); }
			case "pause" -> {
					// Pausing or resuming stops the map sounds and held controls, starts or stops
					// the pause clip, and restarts the world clock so the paused time is not
					// replayed.
					world.paused = !world.paused;
					silence();
					cancelControls();
					updatePauseClip();
					resetWorldClock();
					say(world.paused ? data.msg("MsgPaused") : "继续游戏");
			}
			default -> {
					// busy records whether a ride or teleport was already running, so controls are
					// cancelled only when the action starts one.
					boolean busy = world.ride != null || world.teleportPad != null;
					world.action(command);
					// 刚开始乘坐或传送时取消正在进行的控制。
					if (!busy && (world.ride != null || world.teleportPad != null)) {
						cancelControls();
					}
					// An action that reaches a code door or a person to command opens the matching
					// menu.
					if (world.codeDoor != null) show("AccessCode");
					else if (world.commandHuman != null) show("HumanCommand");
			}
		}
	}

	private boolean adminAvailable() {
		// The admin menu needs a running, unpaused map with no ride, teleport or exit dialog,
		// window focus, and clipboard text equal to a fixed string, ignoring case.
		return game && world != null && !world.paused && world.ride == null && world.teleportPad == null
				&& world.health > 0 && !world.won && exitDialog == null && hasWindowFocus()
				&& "TOOLS.EXAMPLE".equalsIgnoreCase(clipboardText());
	}

	private String clipboardText() {
		try {
			ClipboardManager clipboard = getSystemService(ClipboardManager.class);
			ClipData clip = clipboard.getPrimaryClip();
			// Returns the first clip item as trimmed text, or an empty string when there is no
			// clip, no text, or the clipboard denies access.
			return clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null
				? clip.getItemAt(0).getText().toString().trim() : "";
		} catch (SecurityException denied) {
			return "";
		}
	}

	@Override
	public void floorEntered(World entered) throws IOException {
		// Only new games take a snapshot on each floor; a loaded game keeps the one made in
		// loadSlot.
		if (loadedSlot == 0) entryState = SavedGames.snapshot(entered);
	}

	private void updateResult(int elapsed) {
		// resultStarted holds the sequence at one start until resetResult clears it.
		if (resultStarted) return;
		resultElapsed += elapsed;
		// On the first result frame the total equals this frame's share; controls, map sounds,
		// held speech and TTS are stopped there, once.
		if (resultElapsed == elapsed) {
			cancelControls();
			// 失败或胜利先结束日常音效，避免空间音和旧 TTS 在结果转场时混入。
			silence();
			pending = "";
			if (speech != null) speech.stop();
		}
		// 压迫致死时等待 400 毫秒再开始结果流程。
		if ("HeroDeathPressure".equals(world.deathSound) && resultElapsed < 400) return;
		resultStarted = true;
		if (world.deathSound == null || world.deathSound.isEmpty()) {
			announceResult();
			return;
		}
		// The death sound cannot be skipped; announceResult runs once it ends or fails.
		playInterlude(Collections.singletonList(audioAsset(world.deathSound)), false, this::announceResult);
	}

	private void announceResult() {
		// 失败后的重生在结果朗读结束后开始。
		String cause = world.deathCause;
		// The conditional binds tighter than the join: victory gives MsgGameOver alone, and a
		// death gives cause + "，" + MsgMissionFailed, or just MsgMissionFailed when there is no
		// cause.
		resultText = world.won ? data.msg("MsgGameOver") : (cause == null || cause.isEmpty() ? "" : cause + "，")
				+ data.msg("MsgMissionFailed");
		rememberSpeech(resultText);
		speakResult();
	}

	private void speakResult() {
		// TTS 仍在初始化时，由初始化回调补发。
		if (!foreground || exitDialog != null || !speechInitialized || resultUtterance != null) return;
		// Each attempt gets a new id such as "result-3", so the end of an earlier, stopped attempt
		// does not end this one.
		resultUtterance = "result-" + ++resultSpeechAttempt;
		if (!ready || speech.speak(resultText, TextToSpeech.QUEUE_FLUSH, null,
				resultUtterance) != TextToSpeech.SUCCESS) {
			// If TTS is down or rejects the text, the sequence goes on at once instead of waiting
			// for a callback.
			finishResultSpeech();
		}
	}

	private void finishResultSpeech() {
		// onDone and onError both call this, as can a failed speak; clearing resultUtterance makes
		// the second call return.
		if (resultUtterance == null) return;
		resultUtterance = null;
		resultText = null;
		// Victory drops the world and goes back to the start menu; a failure plays a skippable cue
		// and then respawns.
		if (world.won) {
			resetResult();
			world = null;
			show("StartUp");
			return;
		}
		playInterlude(Collections.singletonList("mission_failed.wav"), true, this::respawn);
	}

	private void resetResult() {
		resultElapsed = 0;
		resultStarted = false;
		resultUtterance = null;
		resultText = null;
	}

	private void respawn() {
		resetResult();
		try {
			// A game loaded from a slot that still exists reloads that file; otherwise the
			// snapshot from the floor entry is restored.
			boolean fromSave = loadedSlot > 0 && saves.slot(loadedSlot).isFile();
			world = fromSave ? saves.load(loadedSlot, data, this)
					: SavedGames.restore(entryState, data, this);
			// The restart cue from a snapshot can be skipped; the reload cue cannot.
			resumeWithCue(fromSave ? "LoadLevel" : "RestartLevel", !fromSave);
		} catch (IOException ex) {
			try {
				// If reading the slot fails, the snapshot is tried; if that also fails the game
				// ends at the start menu.
				world = SavedGames.restore(entryState, data, this);
				play("恢复本局进度，楼层 " + world.level);
			} catch (IOException fallbackFailure) {
				world = null;
				show("StartUp");
				say(data.msg("MsgFileError"));
			}
		}
	}

	/**
	 * 播放进关提示音，结束后进入地图并报出楼层。
	 */
	private void resumeWithCue(String cueName, boolean skippable) {
		// game is set before the cue so input reaches the map branch, where the running interlude
		// holds it until enterGame.
		game = true;
		pending = "";
		if (speech != null) speech.stop();
		playInterlude(Collections.singletonList(audioAsset(cueName)), skippable, () -> {
			enterGame();
			say(data.msg("MsgLevel") + " " + world.level);
		});
	}

	/** 把 Sounds 中的音效键换成 WAV 资源名。 */
	private String audioAsset(String cueName) {
		// Same Sounds lookup and path normalisation as uiSample, then AudioAssets.wave turns it
		// into a WAV asset name.
		return AudioAssets.wave(
				data.types.section("Sounds").text(cueName).replace('\\', '/')
						.toLowerCase(Locale.ROOT));
	}

	/** 播放一个或多个固定提示音；只有可中断片段允许玩家提前切换。 */
	private void playInterlude(List<String> assets, boolean skippable, Runnable next) {
		// Replaces any queue still running with the new one, so the older next step is dropped.
		cancelControls();
		discardTouch = true;
		silence();
		interludeSkippable = skippable;
		interludeAssets.clear();
		interludeAssets.addAll(assets);
		afterInterlude = next;
		playNextInterlude();
	}

	private void playNextInterlude() {
		// Releases the finished player before taking the next name; an empty queue runs the
		// follow-up.
		if (interlude != null) {
			interlude.release();
			interlude = null;
		}
		String asset = interludeAssets.pollFirst();
		if (asset == null) {
			finishInterlude();
			return;
		}
		try {
			interlude = new MediaPlayer();
			interlude.setDataSource(audioAssets.mediaSource(asset,
					speakersSwapped()));
			interlude.setOnCompletionListener(player -> {
				if (player == interlude) playNextInterlude();
			});
			interlude.setOnErrorListener((player, cause, extra) -> {
				if (player == interlude) playNextInterlude();
				return true;
			});
			interlude.prepare();
			// Stays prepared but silent in the background or behind the exit dialog; onResume or
			// the dialog's dismissal starts it.
			if (foreground && exitDialog == null) interlude.start();
			log("演出", asset + " " + interlude.getDuration() + " ms");
		} catch (IOException | RuntimeException cause) {
			log("演出失败", asset);
			// A clip that cannot play is skipped, so a chain of broken assets still reaches
			// finishInterlude.
			playNextInterlude();
		}
	}

	private void finishInterlude() {
		if (audio) Spatial.endPreview();
		if (interlude != null) {
			interlude.release();
			interlude = null;
		}
		interludeAssets.clear();
		interludeSkippable = false;
		Runnable next = afterInterlude;
		// The field is cleared before the follow-up runs, so the follow-up can start a new
		// interlude without losing it.
		afterInterlude = null;
		if (next != null) next.run();
	}

	private void back() {
		// 片花和传送期间不处理返回。
		if (opening || (game && world != null && world.teleportPad != null)) return;
		if (!game) cue("Leave");
		// An active tour is cancelled first and the menu read again, without leaving the page.
		if (tour.active()) {
			tour.cancel();
			announceMenu();
		} else if (!game && page.startsWith(GUIDE_CHAPTER)) show(GUIDE_PAGE);
		else if (!game && (page.startsWith(HELP_CHAPTER) || page.equals("Navigation"))) {
			show(HELP);
		} else if (!game && page.equals(HELP)) show(helpReturn);
		else if (!game && (page.equals("Speakers") || page.equals("QuickSaveSlot"))) {
			if (audio && page.equals("Speakers")) Spatial.endPreview();
			// The speakers page opened from the map goes back to the map; otherwise it returns to
			// Settings.
			if (page.equals("Speakers") && settingsReturn.equals("game")) play("继续游戏");
			else show("Settings");
		} else if (!game && page.equals("Settings")) show(settingsReturn);
		else if (!game && page.equals("About")) show(aboutReturn);
		else if (!game && page.equals("ExportAction")) show("ExportSlot");
		else if (!game && (page.equals("ExportSlot") || page.equals("ImportAction"))) show(transferReturn);
		else if (!game && page.equals("Save") && saveReturn.equals("game")) play("继续游戏");
		else if (!game && page.equals("AdminDifficulty")) show("EasterEgg");
		else if (!game && page.equals("EasterEgg")) play("继续游戏");
		// 取消密码门或人员指令后回到地图。
		else if (!game && (page.equals("HumanCommand") || page.equals("AccessCode"))) {
			// Cancelling the code pad or the command menu clears the request, so the same menu
			// does not open again at once.
			world.codeDoor = null;
			world.commandHuman = null;
			play("继续游戏");
		}
		else if (game) {
			// On the map, back asks whether to quit the game.
			confirmMapExit();
		}
		else if (page.equals("Main")) play("继续游戏");
		else if (page.equals("StartUp")) show("Quit");
		else if (page.equals("Open") && loadReturn.equals("game")) play("继续游戏");
		else show(world == null ? "StartUp" : "Main");
	}

	private static void hideSystemBars(Window window) {
		// From Android 11 the insets controller hides the bars; older versions use the
		// immersive-sticky flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.setDecorFitsSystemWindows(false);
			WindowInsetsController insets = window.getInsetsController();
			if (insets != null) {
				// 系统栏只在边缘滑动时临时显示。
				insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				insets.hide(WindowInsets.Type.systemBars());
			}
		} else window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) hideSystemBars(getWindow());
		else {
			// 失去焦点时取消正在进行的控制，并丢弃本次触摸。
			cancelControls();
			discardTouch = true;
		}
	}

	private void cancelControls() {
		keyboard.cancel();
		// gestures is null when the game data failed to load.
		if (gestures != null) gestures.cancel();
	}

	private void confirmMapExit() {
		if (exitDialog != null || isFinishing()) return;
		// A running cue is paused; the dismiss listener starts it again.
		if (interlude != null && interlude.isPlaying()) interlude.pause();
		cancelControls();
		discardTouch = true;
		silence();
		// Clearing the result id lets speakResult start the result text over after the dialog
		// closes.
		resultUtterance = null;
		if (speech != null) speech.stop();
		exitDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setMessage(EXIT_PROMPT)
				.setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
				.setPositiveButton("确定", (dialog, which) -> finishAndRemoveTask())
				.create();
		updatePauseClip();
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.setOnDismissListener(dialog -> {
				exitDialog = null;
				updateOrientation();
				updatePauseClip();
				if (interlude != null && foreground && !isFinishing()) interlude.start();
				else if (resultText != null && !isFinishing()) speakResult();
				// Frame and world time restart from now, so the time the dialog was open is not
				// replayed.
				lastFrame = SystemClock.uptimeMillis();
				resetWorldClock();
				if (!isFinishing() && !isDestroyed()) hideSystemBars(getWindow());
		});
		updateOrientation();
		// 已是竖屏时立即显示，否则等待方向切换。
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			showPendingExitDialog();
		} else {
			// The dialog waits for portrait; onConfigurationChanged, onResume or this 900 ms post
			// shows it, whichever comes first.
			handler.postDelayed(showExitDialog, 900);
		}
	}

	private void showPendingExitDialog() {
		handler.removeCallbacks(showExitDialog);
		// The dialog is not shown while the app is in the background or finishing; onResume posts
		// it again.
		if (!foreground || exitDialog == null || exitDialog.isShowing() || isFinishing() || isDestroyed()) return;
		exitDialog.show();
		hideSystemBars(exitDialog.getWindow());
		// 没有开启读屏服务时由游戏自己朗读确认提示。
		AccessibilityManager accessibility = getSystemService(AccessibilityManager.class);
		// Only when no spoken-feedback accessibility service is on does the game read the prompt
		// aloud itself.
		if (accessibility.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty())
			say(EXIT_PROMPT);
	}

	@Override
	public void onBackPressed() {
		// Without data, back falls to the system default.
		if (data != null) back();
		else super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Key-up always reaches the keyboard first, so a held key is released even when the
			// event is swallowed below.
			keyboard.release(event);
		}
		if (game && world != null && world.teleportPad != null && (key == KeyEvent.KEYCODE_BACK || !event.isSystem())) {
			// 传送期间屏蔽游戏按键和返回键。
			return true;
		}
		// With a dialog or an external screen open, and for system keys such as volume, the event
		// is left to the framework.
		if (data == null || !foreground || exitDialog != null || fileDialog != null
				|| readerRequest != 0 || event.isSystem()) return super.dispatchKeyEvent(event);
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		// fresh is the first press of a key: not a repeat and not cancelled. Repeats still step
		// menus but never select or go back.
		boolean fresh = down && event.getRepeatCount() == 0 && !event.isCanceled();
		boolean action = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_SPACE;
		boolean escape = key == KeyEvent.KEYCODE_ESCAPE;
		// During the opening or a cue, Enter, Space, DPAD center or Escape without modifiers
		// skips; other keys are swallowed.
		if (opening || interlude != null) {
			if (fresh && event.hasNoModifiers() && (action || escape)) {
				if (opening) endOpening();
				else if (interludeSkippable) finishInterlude();
			}
			return true;
		}
		if (game && world != null) {
				if (world.health <= 0 || world.won || catchingUp) return true;
				// The second argument is whether movement keys may act: not paused and no ride or
				// teleport.
				if (keyboard.handle(event, !world.paused && world.ride == null
					&& world.teleportPad == null)) return true;
		} else if (tour.active()) {
				// While the tour plays, any key other than a modifier skips to the next sample,
				// and Escape leaves the tour.
				if (fresh && !KeyEvent.isModifierKey(key)) {
					if (escape) back();
					else tour.skip();
				}
				return true;
		} else if (choices != null && event.hasNoModifiers()) {
				// Up and left go to the previous item, down and right to the next, and held keys
				// repeat the step.
				if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (down) step(-1);
					return true;
				}
				if (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (down) step(+1);
					return true;
				}
				if (action) {
					if (fresh) choose();
					return true;
				}
				if (escape) {
					if (fresh) back();
					return true;
				}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Each new gesture starts clean, unless a teleport is running.
			discardTouch = game && world != null && world.teleportPad != null;
		}
		if (discardTouch || data == null || exitDialog != null) return true;
		// During a cue, or after death or victory, the first touch of a gesture ends a skippable
		// cue and the rest of that gesture is dropped.
		if (interlude != null || (game && world != null && (world.health <= 0 || world.won))) {
			if (action == MotionEvent.ACTION_DOWN) {
				discardTouch = true;
				if (interlude != null && interludeSkippable) finishInterlude();
			}
			return true;
		}
		if (tour.active()) {
			if (action == MotionEvent.ACTION_DOWN) {
				discardTouch = true;
				log("试听", "手势切换");
				tour.skip();
			}
			return true;
		}
		if (opening) {
			if (action == MotionEvent.ACTION_DOWN) {
				introX = event.getX();
				introY = event.getY();
			} else if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - introX,
					event.getY() - introY) > ViewConfiguration.get(this).getScaledTouchSlop()) {
				// 滑动立即跳过片花。
				endOpening();
			} else if (action == MotionEvent.ACTION_UP) {
				// A single tap skips after the double-tap timeout; a second tap within it skips at
				// once.
				if (openingTapPending) endOpening(); // 双击超时内的第二次抬起立即跳过。
				else {
					openingTapPending = true;
					handler.postDelayed(skipOpening, ViewConfiguration.getDoubleTapTimeout());
				}
			} else if (action == MotionEvent.ACTION_CANCEL) cancelOpeningTap();
			return true;
		}
		if (!game) {
			if (action == MotionEvent.ACTION_DOWN) {
				menuX = event.getX();
				menuY = event.getY();
				menuSwipe = false;
			}
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
				discardTouch = true;
				menuTap = 0;
			}
			if (action == MotionEvent.ACTION_MOVE && !menuSwipe) {
				float dx = event.getX() - menuX;
				float dy = event.getY() - menuY;
				float threshold = Math.max(ViewConfiguration.get(this).getScaledTouchSlop() * 2.0F,
						getResources().getDisplayMetrics().density * 20.0F);
				// The threshold matches the map gestures. A horizontal swipe moves the cursor; a
				// vertical one goes back.
				if (Math.max(Math.abs(dx), Math.abs(dy)) >= threshold) {
					menuSwipe = true;
					menuTap = 0;
					if (Math.abs(dx) > Math.abs(dy)) step(dx > 0 ? +1 : -1);
					else {
						discardTouch = true;
						back();
					}
				}
			}
			if (action == MotionEvent.ACTION_UP && !menuSwipe && choices != null && choices.length > 0) {
				long time = event.getEventTime();
				// A long press is not a tap; otherwise a second tap within the timeout and the
				// double-tap slop of the first one selects the item, and any other tap becomes the
				// new first tap.
				if (time - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) menuTap = 0;
				else if (menuTap > 0 && time - menuTap <= ViewConfiguration.getDoubleTapTimeout()
						&& Math.hypot(menuX - menuTapX, menuY - menuTapY)
						<= ViewConfiguration.get(this).getScaledDoubleTapSlop()) choose();
				else {
					menuTap = time;
					menuTapX = menuX;
					menuTapY = menuY;
				}
			}
			return true;
		}
		if (!catchingUp) {
			// The world is brought up to date first, so the gesture sees the current state and a
			// teleport that just began.
			advanceWorld(false);
			if (world.teleportPad != null) discardTouch = true; // 传送开始后丢弃本次触摸。
			else if (!catchingUp) gestures.touch(event, getWindow().getDecorView().getWidth());
		}
		return true;
	}

	@Override
	public void sound(String cue, Entity source, boolean explosive) {
		if (audio && !catchingUp && !cue.isEmpty()) {
			// 爆炸音以来源编号区分。
			mapAudio.play(cue, source, explosive ? source.id : 0);
		}
	}

	@Override
	public void stopSounds(Entity object) {
		if (audio) mapAudio.stopSounds(object);
	}

	@Override
	public boolean rescueCuePlaying(Entity object) {
		return audio && mapAudio.rescueCuePlaying(object);
	}

	@Override
	public boolean teleportSoundPlaying() {
		return audio && mapAudio.teleportSoundPlaying();
	}


	@Override
	public void groundSound(String cue, Entity source, double fromX, double fromY) {
		// Sounds are dropped while time is being replayed, so a burst of old events is not heard
		// all at once.
		if (audio && !catchingUp) mapAudio.groundSound(cue, source, fromX, fromY);
	}

	@Override
	public void contactSound(String cue, Entity source, double x, double y, double z) {
		if (audio && !catchingUp) mapAudio.contactSound(cue, source, x, y, z);
	}

	@Override
	public void echo(String cue, Entity source, double x, double y, int volume) {
		if (audio && !catchingUp) mapAudio.echo(cue, source, x, y, volume);
	}

	@Override
	public void timedSound(String cue, Entity source, int milliseconds) {
		// 传送器的计时音开始时停止朗读。
		if (source.teleporter()) {
			pending = "";
			if (speech != null) speech.stop();
		}
		if (audio && !catchingUp) {
			mapAudio.timedSound(cue, source, milliseconds);
			// A timed cue owns the audio, so the frame loop does not restart the travel sound on
			// top of it.
			resumeSound = false;
		}
	}

	@Override
	public void silence() {
		// Setting resumeSound makes the frame loop restart the travel sound once the map plays
		// again.
		resumeSound = true;
		if (audio && mapAudio != null) mapAudio.clear();
	}

	private boolean mapOpen() {
		// The map counts as visible only when no cue or exit dialog covers it.
		return game && world != null && interlude == null && exitDialog == null;
	}

	private boolean worldClockRunning() {
		return mapOpen() && !world.paused && world.health > 0 && !world.won;
	}

	private void resetWorldClock() {
		lastWorldFrame = SystemClock.elapsedRealtime();
		worldTimePending = 0;
		catchingUp = false;
	}

	private void advanceWorld(boolean allowCatchUp) {
		long now = SystemClock.elapsedRealtime();
		// Negative gaps count as 0; the time stamp moves on even while the clock is stopped, so
		// stopped time is never owed.
		long wall = Math.max(0, now - lastWorldFrame);
		lastWorldFrame = now;
		if (worldClockRunning()) {
			worldTimePending += wall;
			if (worldTimePending > 120) {
				// Over 120 ms owed, the replay starts only in the background or when called from
				// onResume; it silences the map and keeps speech waiting until it is done.
				if (!catchingUp && (!foreground || allowCatchUp)) {
					catchingUp = true;
					// 补时期间不播放地图音。
					silence();
				}
			}
			// 每次最多推进 64 个片段或 8 毫秒，剩余时间留给下一帧。
			long frameDeadline = SystemClock.uptimeMillis() + 8;
			int ticks = 0;
			while (worldTimePending > 0 && worldClockRunning()) {
				// Example: 350 ms owed runs as ticks of 100, 100, 100 and 50, as long as the
				// 64-tick and 8 ms limits are not reached.
				int segment = (int) Math.min(100, worldTimePending);
				boolean teleportBefore = world.teleportPad != null;
				// The second argument is true only when sound can be heard: in the foreground, not
				// replaying, and after the travel sound is back.
				world.tick(segment, foreground && !catchingUp && !resumeSound);
				if (teleportBefore != (world.teleportPad != null)) {
					// 传送开始或结束时取消正在进行的控制。
					cancelControls();
				}
				worldTimePending -= segment;
				if (++ticks >= 64 || SystemClock.uptimeMillis() >= frameDeadline) break;
			}
		}
		// Time owed is dropped when the clock stops, for example at death, pause or a menu.
		if (!worldClockRunning()) worldTimePending = 0;
		// The replay ends once all owed time is used, and the frame loop goes back to normal
		// pacing.
		if (worldTimePending == 0) catchingUp = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground = true;
		// Removes any background frame, so only one loop runs once the foreground loop is posted.
		handler.removeCallbacks(frame);
		// Spatial is started on each resume and closed in onPause.
		audio = Spatial.init(audioAssets);
		if (audio) Spatial.swapSpeakers(speakersSwapped());
		log("空间音频", audio ? "就绪" : "初始化失败");
		// 从 QQ 返回后回到主菜单。
		if (returnFromQQ) showMainAfterQQ();
		// The first resume after loading, with no opening, opens the start menu; otherwise a
		// paused opening continues.
		if (data != null && choices == null && !opening) show("StartUp");
		else resumeOpening();
		if (interlude != null && exitDialog == null) interlude.start();
		updatePauseClip();
		if (exitDialog != null && !exitDialog.isShowing()) handler.post(showExitDialog);
		// Time owed from the background can now be replayed as a catch-up.
		advanceWorld(true);
		lastFrame = SystemClock.uptimeMillis();
		handler.post(frame);
		if (resultText != null) speakResult();
		else if (!mapOpen() || (world.health > 0 && !world.won)) flushPendingSpeech();
	}

	@Override
	protected void onPause() {
		foreground = false;
		handler.removeCallbacks(frame);
		cancelOpeningTap();
		handler.removeCallbacks(introLeadDelay);
		if (introLead != null && introLead.isPlaying()) introLead.pause();
		if (intro != null && intro.isPlaying()) intro.pause();
		if (interlude != null && interlude.isPlaying()) interlude.pause();
		updatePauseClip();
		// 离开前台时不把未完成的触摸或按键带回游戏。
		discardTouch = true;
		menuTap = 0;
		cancelControls();
		if (tour.active()) {
			tour.cancel();
			// A stopped tour leaves the current item as held text, so it is read again on return.
			pending = display(index);
		}
		silence();
		if (audio) {
			Spatial.close();
			audio = false;
		}
		resultUtterance = null;
		if (speech != null) speech.stop();
		// 世界时钟仍在运行时，后台继续以低频推进。
		if (worldClockRunning() && !isFinishing()) handler.post(frame);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 清除所有待执行的帧和延迟任务。
		handler.removeCallbacksAndMessages(null);
		getSystemService(InputManager.class).unregisterInputDeviceListener(keyboard);
		if (exitDialog != null) {
			// The dismiss listeners are removed first so they do not touch orientation or players
			// while the Activity is being destroyed.
			exitDialog.setOnDismissListener(null);
			exitDialog.dismiss();
			exitDialog = null;
		}
		if (fileDialog != null) {
			fileDialog.setOnDismissListener(null);
			fileDialog.dismiss();
			fileDialog = null;
		}
		if (introLead != null) {
			introLead.release();
			introLead = null;
		}
		if (intro != null) {
			intro.release();
			intro = null;
		}
		releasePauseClip();
		if (interlude != null) {
			interlude.release();
			interlude = null;
			// The pending follow-up is dropped with the player so no respawn or map entry runs
			// after destruction.
			afterInterlude = null;
		}
		if (speech != null) speech.shutdown();
		super.onDestroy();
	}
}
