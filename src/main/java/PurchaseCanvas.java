/*
 * A full-screen MIDP canvas runs a byte-coded state machine for three flows: buying billing
 * points, browsing recommended games, and a leaderboard with a phone-number and captcha score
 * upload. The host calls one of the open or prompt methods to take over the display, then calls
 * isAlive once per frame. Each frame isAlive checks orientation, lets handleStateKeys consume the
 * key stored by the input callbacks, lets updateState poll the payment or score helper and apply
 * scrolling, then repaints synchronously. The flows share one transcript in styledText/statusText,
 * rendered by textLayout inside a viewHeight window scrolled by scrollY. Every flow ends in
 * stateExit, which restores the displayable saved in nextDisplayable.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas for displaying in-game purchase and scoreboard features.
 *
 * <p>This canvas supports landscape and portrait rendering, text-based prompts,
 * purchase confirmation UI, More Games browsing, and leaderboard workflows.
 * It communicates with PaymentManager, RecommendedGames and GameScoreClient while
 * driven by the host game loop through {@link #isAlive()}.</p>
 */
public class PurchaseCanvas extends Canvas implements CommandListener// 购买画布并负责展示购买和排行榜相关界面内容。
{
	private final String backToGameLabel = "返回游戏";
	private final String reuploadLabel = "重新上传";
	private final String okLabel = "确定";
	private final String sendLabel = "发送";
	private final String cancelLabel = "取消";
	private final String connectLabel = "连接";
	private final String downloadLabel = "下载";
	private final String uploadLabel = "上传";
	private final String rankingLabel = "排行榜";
	private final String connectingText = "正在连接...";
	private final String purchaseSuccessText = "购买成功。";
	private final String continuePrompt = "是否继续？";
	private final String purchaseFailedText = "%c1%购买失败%c%";
	private final String connectTimeoutText = "%c1%连接超时%c%";
	private final String purchaseDoneText = "%c0%购买完毕，请返回游戏%c%";
	private final String referenceImageLabel = "参考图片";
	private final String introLabel = "游戏简介";
	private final String phonePrompt = "请输入手机号";
	private final String captchaLoadingText = "正在下载图形验证码...";
	private final String captchaPrompt = "请输入验证码";
	private final String pointsUploadingText = "正在上传积分...";
	private final String uploadDoneText = "%c0%上传完毕，请返回游戏%c%";
	private final String rankLabel = "排名";
	private final String pointsLabel = "积分";
    private final String phoneLabel = "手机号";
	/**
	 * Set by the constructor only for non-square screens, and shown by the paused overlay when the
	 * device is rotated the wrong way.
	 */
	private String orientationHint;
	private final String unsupportedScreenText = "本游戏不支持";
	private final String rotateScreenText = "屏显示，请将屏幕";
	private final String rotateSuffix = "过来";
	private final String landscapeLabel = "横";
	private final String portraitLabel = "竖";
	private final String billingPointPrefix = "计费点_描述_";
	private final String errorCode400Text = "%c1%错误400%c%";
	private final String errorCode401Text = "%c1%错误401%c%";
	private final String errorCode402Text = "%c1%错误402%c%";
	private final String errorCode403Text = "%c1%错误403%c%";
	private final String errorCode404Text = "%c1%错误404%c%";
    private final String serverAddress = "10.0.0.172:80";
	/**
	 * Timeout used by the captcha and score-upload polls; pollPurchase compares against an equal
	 * 30000L literal.
	 */
	private final long timeoutMillis = 30000L;
	/**
	 * States 13 to 15 are entered from several places: statePaused by the rotation check, and the
	 * two input states while an LCDUI Form replaces this canvas. isAlive treats stateIdle and
	 * stateParked as inactive and returns false for them.
	 */
	private final byte stateIdle = 0;
	private final byte stateExit = 1;
	private final byte stateConnecting = 3;
	private final byte stateResult = 4;
	private final byte stateSendPrompt = 5;
	private final byte stateConnect = 6;
	private final byte stateGallery = 7;
	private final byte stateCaptchaLoad = 8;
	private final byte stateUploading = 9;
	private final byte stateParked = 10;
	private final byte stateRanking = 11;
	private final byte stateRankingDetail = 12;
	private final byte statePaused = 13;
	private final byte statePhoneInput = 14;
	private final byte stateCaptchaInput = 15;
	private final int colorBackground = 3368601;
	private final int colorWhite = 16777215;
	private final int colorRed = 16711680;
	private final int colorYellow = 16776960;
	private final byte layoutStart = 0;
	private final byte layoutMiddle = 1;
	private final byte layoutEnd = 2;
	private final byte sideNone = 0;
	private final byte sideFirst = 1;
	private final byte sideSecond = 2;
	private MIDlet parent;
	private Display display;
	private Displayable nextDisplayable;
	/**
	 * Static so that static getProperty can read it. It stays null until a constructor has run
	 * loadResourceText, and getProperty returns "" until then.
	 */
	private static String resourceText;
	private byte state;
	/**
	 * Holds the state interrupted by the rotation pause, so that isAlive can resume it.
	 */
	private byte previousState;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The four pointer fields use -1 to mean that no touch gesture is in progress.
	 */
	private int pointerX;
	private int pointerY;
	private int dragStartX;
	private int dragStartY;
	/**
	 * Pixels per frame added to scrollY; a positive value scrolls toward the end of the text.
	 */
	private int scrollVelocity;
	private int dragThreshold;
	private int handedness;
	private int leftButtonWidth;
	private int rightButtonWidth;
	private Font font;
	/**
	 * Height of one text row and of each black soft-key bar at the top and bottom of the screen.
	 */
	private byte lineHeight;
	private boolean active;
	/**
	 * Required orientation: 1 needs width greater than height, 2 needs height greater than width,
	 * and 0 turns the check off.
	 */
	private byte orientation;
	/**
	 * Key waiting for the next frame, holding either a raw soft-key code or a game action; -1
	 * means none.
	 */
	private int pendingKey;
	private int leftButton;
	private int rightButton;
	/**
	 * UP or DOWN while a scroll key is held; keyReleased and pointerReleased reset it to -1.
	 */
	private int pendingScroll;
	/**
	 * Time base shared by the purchase, captcha and upload timeouts and by the gallery
	 * auto-advance; drag scrolling also refreshes it.
	 */
	private long releaseTime;
	private long now;
	private TextLayout textLayout;
	private TextLayout hintLayout;
	/**
	 * Kept within 0 to textHeight - viewHeight by applyScrollPhysics and handleDragScroll.
	 */
	private int scrollY;
	private int textHeight;
	/**
	 * Accumulated transcript of earlier prompt lines, each starting with "> ". statusText is the
	 * current line, which is appended inside a %c0% or %c1% marker before rendering.
	 */
	private String styledText;
	private String statusText;
	private int viewHeight;
	private PaymentManager paymentManager;
	/**
	 * Billing point being bought, or -1 outside the purchase flow. The send prompt uses -1 to show
	 * the re-upload action instead of the purchase one.
	 */
	private int selectedPackage;
	private RecommendedGames recommendedGames;
	private int currentGame;
	private Image currentImage;
	private GameScoreClient scoreClient;
	/**
	 * Index of the highlighted leaderboard entry, counted from the top of the list; -1 highlights
	 * none.
	 */
	private int rankingRow;
	/**
	 * Leaderboard page, which is also the player index passed to scoreClient; -1 marks that no
	 * player exists.
	 */
	private int rankPage;
	private int score;
	/**
	 * Flat pairs: element 2i is drawn right-aligned on an entry's first line and element 2i+1 on
	 * its second line.
	 */
	private String[] rankRows;
	private Form inputForm;
	private TextField inputField;
	private ImageItem captchaItem;
	private Command okCommand;
	private PurchaseListener purchaseListener;
	private String phoneNumber;
	private Image bgImage;

	/**
	 * Creates a purchase canvas with soft-key codes and orientation setup.
	 *
	 * @param parent parent MIDlet
	 * @param display display manager
	 * @param width screen width
	 * @param height screen height
	 * @param leftSoftKeyCode left soft key code
	 * @param rightSoftKeyCode right soft key code
	 * @param leftHand soft-key layout mode; non-zero swaps the two soft keys
	 */
	public PurchaseCanvas(MIDlet parent, Display display, int width, int height, int leftSoftKeyCode, int rightSoftKeyCode, int leftHand) {
		this.parent = parent;
		this.display = display;
		
		// A non-zero handedness mirrors the soft keys, their labels and the tap zones.
		this.handedness = leftHand;
		setFullScreenMode(true);
		screenWidth = width;
		screenHeight = height;
		// The orientation is taken from the size passed in, not from getWidth/getHeight, so the
		// host must pass the size for its intended orientation.
		if (screenWidth > screenHeight) {
			orientationHint = "本游戏不支持竖屏显示，请将屏幕横过来";
			orientation = 1;
		} else if (screenWidth < screenHeight) {
			orientationHint = "本游戏不支持横屏显示，请将屏幕竖过来";
			orientation = 2;
		} else
			orientation = 0;
		active = false;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Stored in a byte, so a font taller than 123 px would wrap.
		lineHeight = (byte)(font.getHeight() + 4);
		// In left-handed mode the two codes are exchanged, so that leftButton keeps meaning the
		// confirming action and rightButton the returning one.
		if (leftHand == 0) {
			leftButton = leftSoftKeyCode;
			rightButton = rightSoftKeyCode;
		} else {
			leftButton = rightSoftKeyCode;
			rightButton = leftSoftKeyCode;
		}
		// -1 sentinels: no pending key, no held scroll and no drag in progress.
		pendingKey = -1;
		pendingScroll = -1;
		pointerX = -1;
		pointerY = -1;
		dragStartX = -1;
		dragStartY = -1;
		dragThreshold = 10;
		// Must run before any caller relies on getProperty.
		loadResourceText();
		textLayout = new TextLayout();
		int[] colors = new int[2];
		colors[0] = colorYellow;
		colors[1] = colorRed;
		textLayout.setDefaultColor(colorWhite);
		textLayout.setColorArgs(colors);
		textLayout.setFont(font);
		hintLayout = new TextLayout();
		hintLayout.setDefaultColor(colorWhite);
		hintLayout.setColorArgs(colors);
		hintLayout.setFont(font);
		// viewHeight is still 0 here; each open method recomputes it and sizes textLayout again
		// before showing text.
		textLayout.setSize(screenWidth - 8, viewHeight);
		paymentManager = new PaymentManager(parent);
		selectedPackage = -1;
		recommendedGames = new RecommendedGames(this, parent);
		scoreClient = new GameScoreClient(parent);
		state = stateIdle;
	}

	/**
	 * Advances purchase/ranking flows and drives paint cycles.
	 *
	 * @return true after update/repaint; false when idle or exiting
	 */
	public boolean isAlive() {
		// The rotation check runs only after setActive(true) and only when the construction size
		// was not square.
		if (active && orientation != 0) {
			// This detects the wrong orientation. For example, a canvas built at 320x240
			// (orientation 1) that now reports 240x320 fails the test because 240 <= 320.
			if ((orientation == 1 && getWidth() <= getHeight()) || (orientation == 2 && getWidth() >= getHeight())) {
				// Nothing is done when the pause is already in effect or when no displayable is
				// current.
				if (state == statePaused || display.getCurrent() == null)
					;
				else {
					previousState = state;
					// The hint area uses the construction size with width and height swapped,
					// because the screen is now rotated.
					hintLayout.setSize(screenHeight - 8, screenWidth - (lineHeight << 1) - 8);
					hintLayout.setText("> %c0%" + orientationHint + "%c%");
					// When the game itself was showing, the canvas takes over the display and
					// stores the game's screen so it can hand it back when the orientation is
					// corrected.
					if (state == stateIdle) {
						state = statePaused;
						nextDisplayable = null;
						nextDisplayable = display.getCurrent();
						display.setCurrent(this);
					} else {
						state = statePaused;
					}
				}
			} else if (state == statePaused) {
				if (previousState == stateIdle)
					display.setCurrent(nextDisplayable);
				state = previousState;
			}
		}
		switch (state) {
		case stateIdle: {
				break;
			}
		case stateParked: {
				break;
			}
		case stateExit: {
				// The listener is told success only when no units of the package remain to be
				// bought.
				if (selectedPackage >= 0) {
					if (paymentManager.getRemainingCount(selectedPackage) == 0)
						purchaseListener.onPurchaseResult(true);
					else
						purchaseListener.onPurchaseResult(false);
				}
				// The background image is dropped on exit; drawBackground reloads it the next time
				// the canvas opens.
				bgImage = null;
				display.setCurrent(nextDisplayable);
				selectedPackage = -1;
				state = stateIdle;
				break;
			}
		// Every interactive state runs input, then updates, then a synchronous repaint, so one
		// frame's changes are drawn before isAlive returns.
		default: {
				handleStateKeys();
				updateState();
				repaint();
				serviceRepaints();
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes leaderboard setup data to the score client.
	 *
	 * @param rows row data
	 * @param start first value
	 * @param count second value
	 */
	public void setRankRows(String[] rows, int start, int count) {
		scoreClient.initRankArrays(rows, start, count);
	}

	/**
	 * Prompts the player for a phone number to submit a score.
	 *
	 * @param page ranking page index
	 * @param score score to submit
	 */
	public void promptPurchase(int page, int score) {
		// This starts the score-upload flow rather than a purchase. It keeps the game's
		// displayable for the return and replaces the canvas with an 11-digit numeric phone form
		// whose OK is handled in commandAction.
		nextDisplayable = null;
		nextDisplayable = display.getCurrent();
		inputForm = new Form(phonePrompt);
		inputField = new TextField(null, null, 11, TextField.NUMERIC);
		okCommand = new Command(okLabel, Command.OK, 1);
		inputForm.append(inputField);
		inputForm.addCommand(okCommand);
		inputForm.setCommandListener(this);
		display.setCurrent(inputForm);
		this.score = score;
		this.rankPage = page;
		// Clears the client's error so that the captcha poll does not report a stale failure.
		scoreClient.lastError = null;
		phoneNumber = null;
		state = statePhoneInput;
	}

	/**
	 * Opens the leaderboard screen.
	 */
	public void openRanking() {
		nextDisplayable = null;
		nextDisplayable = display.getCurrent();
		display.setCurrent(this);
		scoreClient.lastError = null;
		// The text window leaves room for three rows: the top bar, the player-name header and the
		// bottom bar.
		viewHeight = screenHeight - lineHeight * 3 - 8;
		rankingRow = -1;
		rankPage = 0;
		// When page 0 has no player, the ranking menu shows the 404 text, and rankPage -1 hides
		// and disables the ranking key there.
		if (scoreClient.getPlayer(rankPage) == null) {
			styledText = "> ";
			rankPage = -1;
			statusText = errorCode404Text;
			textLayout.setText(styledText + "%c0%" + statusText + "%c%");
			enterRankingMenu();
			scrollY = 0;
		} else {
			scoreClient.requestTopScores();
			loadRankRows();
			// Waits for this request's answer: updateRanking loads the rows once it has arrived.
			rankRows = null;
			state = stateRankingDetail;
		}
	}

	/**
	 * Opens the purchase screen for a billing point.
	 *
	 * @param index billing point
	 * @param listener told on return whether the point was bought
	 */
	public void openPurchase(int index, PurchaseListener listener) {
		showCanvas();
		selectedPackage = index;
		paymentManager.openPurchase(index);
		purchaseListener = listener;
		styledText = "> ";
		statusText = null;
		// The prompt is the billing point's description followed by the question of whether to
		// continue.
		statusText = paymentManager.getItemText(index) + "是否继续？";
		// Text area between the two bars with a 4 px margin on each side. For example, a 320 px
		// screen with lineHeight 16 gives 320 - 32 - 8 = 280.
		viewHeight = screenHeight - (lineHeight << 1) - 8;
		layoutText(styledText + "%c0%" + statusText + "%c%");
		enterSendPrompt();
	}

	/**
	 * Opens the more-games page.
	 */
	public void openMoreGames() {
		showCanvas();
		viewHeight = screenHeight - (lineHeight << 1) - 8;
		layoutText(recommendedGames.getMoreGamesDescription());
		setButtonWidths(connectLabel, backToGameLabel);
		state = stateConnect;
	}

	/**
	 * Opens the featured-games gallery on its first game.
	 */
	public void openGallery() {
		showCanvas();
		viewHeight = screenHeight - (lineHeight << 1) - 8;
		currentGame = 0;
		now = System.currentTimeMillis();
		showGame();
		setButtonWidths(downloadLabel, backToGameLabel);
		state = stateGallery;
	}

	// Keeps the game's current displayable for the return and shows the canvas.
	private void showCanvas() {
		nextDisplayable = null;
		nextDisplayable = display.getCurrent();
		display.setCurrent(this);
	}

	// Widths of the labels on the left and right soft keys, swapped for the left hand.
	private void setButtonWidths(String left, String right) {
		leftButtonWidth = font.stringWidth(handedness == 0 ? left : right);
		rightButtonWidth = font.stringWidth(handedness == 0 ? right : left);
	}

	/**
	 * The text is laid out at full width first. If it overflows, it is wrapped again 8 px narrower
	 * to leave room for the scrollbar, and textHeight is measured again because narrower lines may
	 * add rows. The view then returns to the top.
	 */
	private void layoutText(String text) {
		textLayout.setSize(screenWidth - 8, viewHeight);
		textLayout.setText(text);
		textHeight = textLayout.getContentHeight();
		if (textHeight > viewHeight) {
			textLayout.setSize(screenWidth - 16, viewHeight);
			textHeight = textLayout.getContentHeight();
		}
		scrollY = 0;
	}

	/**
	 * Activate or deactivate screen updates for this canvas.
	 *
	 * @param active true to accept updates; false to pause
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Renders the active canvas state.
	 *
	 * @param g graphics context
	 */
	public void paint(Graphics g) {
		// The paused overlay paints its own background over the live rotated size, so the normal
		// background is skipped.
		if (state != statePaused)
			drawBackground(g);
		switch (state) {
		case stateConnecting: {
				drawConnecting(g);
				break;
			}
		case stateRanking: {
				drawRankingMenu(g);
				break;
			}
		case stateRankingDetail: {
				drawRankingDetail(g);
				break;
			}
		case stateResult: {
				drawResult(g);
				break;
			}
		case stateSendPrompt: {
				drawSendButtons(g);
				break;
			}
		case stateConnect: {
				drawConnect(g);
				break;
			}
		case stateGallery: {
				drawGallery(g);
				break;
			}
		case stateCaptchaLoad: {
				drawCaptcha(g);
				break;
			}
		case stateUploading: {
				drawUploading(g);
				break;
			}
		case statePaused: {
				drawPausedOverlay(g);
				break;
			}
		default:
			;
		}
	}

	/**
	 * Stores raw key input until processed during {@link #isAlive()}.
	 *
	 * @param keyCode pressed key code
	 */
	public void keyPressed(int keyCode) {
		// Soft keys are stored as raw key codes and all other keys as game actions. This is why
		// the handlers test both the digit keys and the game actions.
		if (keyCode == leftButton || keyCode == rightButton)
			pendingKey = keyCode;
		else
			pendingKey = getGameAction(keyCode);
	}

	/**
	 * Processes key release input and clears scroll state when needed.
	 *
	 * @param keyCode released key code
	 */
	public void keyReleased(int keyCode) {
		// The code is converted the same way as in keyPressed, so it can match pendingScroll,
		// which holds the UP or DOWN game action.
		if (keyCode == leftButton || keyCode == rightButton)
			;
		else
			keyCode = getGameAction(keyCode);
		// Velocity -1 with no held key decays in applyScrollPhysics to min(0, -1 + 2) = 0 before
		// moving, so scrolling stops on the next frame.
		if (keyCode == pendingScroll) {
			pendingScroll = -1;
			scrollVelocity = -1;
		}
	}

	/**
	 * Updates current drag coordinates.
	 *
	 * @param x drag x
	 * @param y drag y
	 */
	public void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Handles pointer press actions and taps on bottom soft-key bars.
	 *
	 * @param x press x
	 * @param y press y
	 */
	public void pointerPressed(int x, int y) {
		// A tap inside the bottom bar counts as a soft key when it lands within the label width
		// plus 8 px of either edge. In left-handed mode the returning label is drawn on the left,
		// so a left tap yields rightButton.
		if (y >= screenHeight - lineHeight) {
			if (x <= leftButtonWidth + 8) {
				if (handedness == 0)
					pendingKey = leftButton;
				else
					pendingKey = rightButton;
			} else if (x >= screenWidth - rightButtonWidth - 8) {
				if (handedness == 0)
					pendingKey = rightButton;
				else
					pendingKey = leftButton;
			}
		}
		// Every press also starts a possible drag at the touch point.
		pointerX = x;
		pointerY = y;
		dragStartX = x;
		dragStartY = y;
	}

	/**
	 * Handles pointer release and resets temporary drag state.
	 *
	 * @param x release x
	 * @param y release y
	 */
	public void pointerReleased(int x, int y) {
		// A fling sets velocity to twice the last per-frame movement, because handleDragScroll
		// moves dragStartY along each frame; the shift binds after the subtraction. For example, 5
		// px upward gives 10, which decays to 8, 6, 4, 2 and 0, moving the text 20 px in total.
		if (textHeight > viewHeight)
			scrollVelocity = dragStartY - pointerY << 1;
		pointerX = -1;
		pointerY = -1;
		dragStartX = -1;
		dragStartY = -1;
		// Releasing the pointer also ends any held-key scroll.
		pendingScroll = -1;
	}

	private void handleStateKeys() {
		switch (state) {
		case stateConnect: {
				handleConnectKeys();
				break;
			}
		case stateRanking: {
				handleRankingMenuKeys();
				break;
			}
		case stateRankingDetail: {
				handleRankingKeys();
				break;
			}
		case stateResult: {
				handleResultKeys();
				break;
			}
		case stateSendPrompt: {
				handleSendKeys();
				break;
			}
		case stateGallery: {
				handleGalleryKeys();
				break;
			}
		default:
			;
		}
		// The key is cleared every frame, so a press acts only once, and states without a handler
		// discard it.
		pendingKey = -1;
	}

	private void updateState() {
		switch (state) {
		case stateConnect: {
				updateConnect();
				break;
			}
		case stateResult: {
				updateResult();
				break;
			}
		case stateSendPrompt: {
				updateSend();
				break;
			}
		case stateGallery: {
				updateGallery();
				break;
			}
		case stateRankingDetail: {
				updateRanking();
				break;
			}
		case stateConnecting: {
				pollPurchase();
				break;
			}
		case stateCaptchaLoad: {
				updateCaptcha();
				break;
			}
		case stateUploading: {
				updatePointsUpload();
				break;
			}
		default:
			;
		}
	}

	private void drawBackground(Graphics g) {
		// The image is loaded lazily and retried on each paint while loading fails; the stateExit
		// guard keeps it from being reloaded after isAlive released it.
		if (bgImage == null && state != stateExit)
			try {
				bgImage = Image.createImage("bk.png");
			} catch (Exception e) {
			}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (bgImage != null)
			g.drawImage(bgImage, screenWidth - bgImage.getWidth() >> 1, screenHeight - bgImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		else {
			g.setColor(colorBackground);
			g.fillRect(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
		}
		// The black top and bottom bars are drawn over the background on every paint; the soft-key
		// labels are drawn on the bottom bar.
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, lineHeight);
		g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
	}

	private void drawScrollbar(Graphics g) {
		if (textHeight <= viewHeight)
			return;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colorWhite);
		// The track spans viewHeight and the thumb is proportional. For example, textHeight 560,
		// viewHeight 280 and scrollY 140 give a thumb 140 + 1 px long, offset 70 px down.
		g.drawRect(screenWidth - 8, screenHeight - lineHeight - 4 - viewHeight, 4, viewHeight);
		g.fillRect(screenWidth - 8, screenHeight - lineHeight - 4 - viewHeight + scrollY * viewHeight / textHeight, 4, viewHeight * viewHeight / textHeight + 1);
	}

	private void loadResourceText() {
		int length = 0;
		byte[] data = null;
		resourceText = null;
		try {
			// The resource length is not known in advance, so a first pass counts the bytes and a
			// second stream reads exactly that many. Any exception, including the null stream
			// returned for a missing resource, leaves resourceText null.
			InputStream in = getClass().getResourceAsStream("/soco.bin");
			while (in.read() != -1)
				length++;
			in.close();
			data = new byte[length];
			in = getClass().getResourceAsStream("/soco.bin");
			new DataInputStream(in).readFully(data);
			in.close();
			in = null;
			resourceText = new String(data, "UTF-8");
		} catch (Exception e) {
		}
	}

	/**
	 * The first occurrence of the key is found, one separator character after it is skipped, and
	 * the value runs to the next CRLF or to the end of the text. For example, in "a=1\r\nb=2" the
	 * key "b" starts the value at index 7 and yields "2". A null text, a null key, a missing key
	 * or an empty value yields "".
	 */
	public static String getProperty(String key) {
		int start = 0;
		int end = 0;
		String value = "";
		if (resourceText != null && key != null) {
			start = resourceText.indexOf(key);
			if (start < 0)
				return "";
			start += key.length() + 1;
			end = resourceText.indexOf("\r\n", start);
			if (end <= 0)
				end = resourceText.length();
			if (start == end)
				return "";
			value = resourceText.substring(start, end).trim();
			return value;
		}
		return "";
	}

	private void applyScrollPhysics() {
		// A held key scrolls one lineHeight per frame. Otherwise the velocity moves 2 px toward
		// zero each frame before it is applied.
		if (pendingScroll == UP)
			scrollVelocity = -lineHeight;
		else if (pendingScroll == DOWN)
			scrollVelocity = lineHeight;
		else if (scrollVelocity > 0)
			scrollVelocity = Math.max(0, scrollVelocity - 2);
		else if (scrollVelocity < 0)
			scrollVelocity = Math.min(0, scrollVelocity + 2);
		// Movement is clamped at the top to 0 and at the bottom to textHeight - viewHeight.
		if (scrollVelocity < 0)
			scrollY = Math.max(0, scrollY + scrollVelocity);
		else if (scrollVelocity > 0)
			scrollY = Math.min(textHeight - viewHeight, scrollY + scrollVelocity);
	}

	private void handleDragScroll() {
		// This acts only while a drag is in progress (dragStartX >= 0) and the pointer has moved
		// since the last frame.
		if ((pointerX != dragStartX || pointerY != dragStartY) && dragStartX >= 0) {
			// Mostly vertical motion scrolls the text by the finger's movement. The drag origin is
			// then moved to the pointer, so the next frame scrolls only by new movement, and
			// releaseTime holds off gallery auto-advance.
			if (Math.abs(dragStartY - pointerY) > Math.abs(dragStartX - pointerX)) {
				if (textHeight > viewHeight) {
					if (pointerY < dragStartY)
						scrollY = Math.min(textHeight - viewHeight, scrollY + dragStartY - pointerY);
					else if (pointerY > dragStartY)
						scrollY = Math.max(0, scrollY + dragStartY - pointerY);
					releaseTime = now;
					dragStartX = pointerX;
					dragStartY = pointerY;
				}
			} else if (Math.abs(dragStartX - pointerX) >= dragThreshold) {
				if (pointerX < dragStartX)
					pendingKey = LEFT;
				else
					pendingKey = RIGHT;
				dragStartX = -1;
			}
		}
	}

	private void pollPurchase() {
		// A gap of at least a second between frames, for example while the MIDlet was paused,
		// moves releaseTime forward by the whole gap. The 30 s timeout therefore counts only
		// running frames; 200 ms frame gaps add nothing.
		long previous = now;
		now = System.currentTimeMillis();
		if (now - previous >= 1000L)
			releaseTime += now - previous;
		// Once the payment manager is no longer busy, the result is read and the manager is reset
		// after it.
		if (!paymentManager.isBusy()) {
			if (PaymentManager.purchaseSucceeded) {
				// A remaining count of 0 finishes the flow. Otherwise success is appended and the
				// same billing point is offered again for its next unit.
				if (paymentManager.getRemainingCount(selectedPackage) == 0) {
					styledText = styledText + "%c0%购买完毕，请返回游戏%c%";
					textLayout.setText(styledText);
					styledText = null;
					statusText = null;
					showResult();
				} else {
					styledText = styledText + "购买成功。%n%> ";
					statusText = null;
					statusText = paymentManager.getItemText(selectedPackage) + "是否继续？";
					textLayout.setText(styledText + "%c0%" + statusText + "%c%");
					enterSendPrompt();
				}
			} else {
				styledText = styledText + "%c1%购买失败%c%";
				textLayout.setText(styledText);
				styledText = null;
				statusText = null;
				showResult();
			}
			paymentManager.reset();
		}
		else if (now - releaseTime >= 30000L) {
			paymentManager.reset();
			styledText = styledText + "%c1%连接超时%c%";
			textLayout.setText(styledText);
			styledText = null;
			statusText = null;
			showResult();
		}
		// The layout is measured again because the transcript grew. scrollY is then set to the
		// bottom so that the newest line is visible.
		textHeight = textLayout.getContentHeight();
		if (textHeight > viewHeight) {
			textLayout.setSize(screenWidth - 16, viewHeight);
			textHeight = textLayout.getContentHeight();
		}
		scrollY = Math.max(0, textHeight - viewHeight);
	}

	private void drawConnecting(Graphics g) {
		drawScrollbar(g);
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		// Text taller than the window is drawn with its bottom above the bottom bar; shorter text
		// starts at the top.
		textLayout.draw(g, 4, Math.min(lineHeight + 4, screenHeight - lineHeight - 4 - textLayout.getContentHeight()));
	}

	/**
	 * Only the return label is drawn in this state, so only its side's width is updated. A tap on
	 * the other side yields leftButton, which handleResultKeys ignores.
	 */
	private void showResult() {
		if (handedness == 0)
			rightButtonWidth = font.stringWidth(backToGameLabel);
		else
			leftButtonWidth = font.stringWidth(backToGameLabel);
		state = stateResult;
	}

	private void updateResult() {
		applyScrollPhysics();
	}

	private void drawResult(Graphics g) {
		drawScrollbar(g);
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		textLayout.draw(g, 4, lineHeight + 4 - scrollY);
		g.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorWhite);
		if (handedness == 0)
			g.drawString(backToGameLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		else
			g.drawString(backToGameLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void handleResultKeys() {
		handleDragScroll();
		// rightButton leaves the flow. Digit 2/8 or UP/DOWN starts a held scroll only when the
		// text overflows.
		if (pendingKey == rightButton) {
			state = stateExit;
		} else if (textHeight > viewHeight) {
			if (pendingKey == KEY_NUM2 || pendingKey == UP)
				pendingScroll = UP;
			else if (pendingKey == KEY_NUM8 || pendingKey == DOWN)
				pendingScroll = DOWN;
		}
	}

	private void enterSendPrompt() {
		viewHeight = screenHeight - (lineHeight << 1) - 8;
		if (handedness == 0) {
			leftButtonWidth = font.stringWidth(sendLabel);
			rightButtonWidth = font.stringWidth(cancelLabel);
		} else {
			leftButtonWidth = font.stringWidth(cancelLabel);
			rightButtonWidth = font.stringWidth(sendLabel);
		}
		state = stateSendPrompt;
	}

	private void updateSend() {
		applyScrollPhysics();
	}

	private void drawSendButtons(Graphics g) {
		drawScrollbar(g);
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		textLayout.draw(g, 4, lineHeight + 4 - scrollY);
		g.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorWhite);
		if (handedness == 0) {
			// The confirming label appears only once the text is scrolled to its end, and
			// handleSendKeys likewise ignores leftButton until then.
			if (scrollY >= textHeight - viewHeight)
				if (selectedPackage != -1)
					g.drawString(sendLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				else
					g.drawString(reuploadLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(cancelLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawString(cancelLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			if (scrollY >= textHeight - viewHeight)
				if (selectedPackage != -1)
					g.drawString(sendLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				else
					g.drawString(reuploadLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void handleSendKeys() {
		handleDragScroll();
		if (pendingKey == leftButton) {
			if (scrollY >= textHeight - viewHeight) {
				// Purchase flow: the confirmed prompt line joins the transcript, "connecting"
				// becomes the current line, and the timeout clock starts.
				if (selectedPackage != -1) {
					paymentManager.startPurchase(selectedPackage);
					styledText = styledText + statusText + "%n%> ";
					statusText = null;
					statusText = "正在连接...";
					textLayout.setText(styledText + "%c0%" + statusText + "%c%");
					state = stateConnecting;
					now = System.currentTimeMillis();
					releaseTime = now;
				} else if (phoneNumber == null) {
					inputForm = new Form(phonePrompt);
					inputField = new TextField(null, null, 11, TextField.NUMERIC);
					okCommand = new Command(okLabel, Command.OK, 1);
					inputForm.append(inputField);
					inputForm.addCommand(okCommand);
					inputForm.setCommandListener(this);
					display.setCurrent(inputForm);
					scoreClient.lastError = null;
					state = statePhoneInput;
				} else {
					scoreClient.requestCaptcha(phoneNumber);
					startCaptchaFetch();
				}
			}
		} else if (pendingKey == rightButton)
			state = stateExit;
		else if (textHeight > viewHeight) {
			if (pendingKey == KEY_NUM2 || pendingKey == UP)
				pendingScroll = UP;
			else if (pendingKey == KEY_NUM8 || pendingKey == DOWN)
				pendingScroll = DOWN;
		}
	}

	private void updateConnect() {
		applyScrollPhysics();
	}

	private void drawConnect(Graphics g) {
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		textLayout.draw(g, 4, lineHeight + 4 - scrollY);
		drawScrollbar(g);
		g.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorWhite);
		if (handedness == 0) {
			g.drawString(connectLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(backToGameLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawString(backToGameLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(connectLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void handleConnectKeys() {
		handleDragScroll();
		if (pendingKey == leftButton) {
			// The more-games action is started before the MIDlet is destroyed; the canvas is not
			// restored afterwards.
			recommendedGames.openMoreGames();
			parent.notifyDestroyed();
		} else if (pendingKey == rightButton)
			state = stateExit;
		else if (textHeight > viewHeight) {
			if (pendingKey == KEY_NUM2 || pendingKey == UP)
				pendingScroll = UP;
			else if (pendingKey == KEY_NUM8 || pendingKey == DOWN)
				pendingScroll = DOWN;
		}
	}

	private void updateGallery() {
		// Any scroll motion restarts the 5 s timer, so the gallery does not advance while the user
		// is scrolling.
		now = System.currentTimeMillis();
		applyScrollPhysics();
		if (scrollVelocity != 0)
			releaseTime = now;
		if (recommendedGames.getGameCount() > 1)
			if (now - releaseTime >= 5000L) {
				releaseTime = now;
				currentGame = (currentGame + 1) % recommendedGames.getGameCount();
				statusText = recommendedGames.getGameDescription(currentGame);
				textLayout.setSize(screenWidth - 8, viewHeight);
				textLayout.setText(statusText);
				currentImage = null;
				currentImage = recommendedGames.getGameImage(currentGame);
				// Content height covers the description plus two rows (name and intro heading),
				// plus the image block when an image exists (label row, 4 px of gaps and the
				// image). For example, 100 + 32 + 16 + 4 + 80 = 232.
				textHeight = textLayout.getContentHeight() + (lineHeight << 1);
				if (currentImage != null)
					textHeight += lineHeight + 4 + currentImage.getHeight();
				// Only the description part is re-measured at the narrower width; the fixed rows
				// and the image keep their heights.
				if (textHeight > viewHeight) {
					textHeight -= textLayout.getContentHeight();
					textLayout.setSize(screenWidth - 16, viewHeight);
					textHeight += textLayout.getContentHeight();
				}
				scrollY = 0;
			}
	}

	private void drawGallery(Graphics graphics) {
		int width;
		// The separator lines are narrowed by the 8 px scrollbar strip whenever it is shown.
		if (textHeight > viewHeight)
			width = screenWidth - 16;
		else
			width = screenWidth - 8;
		graphics.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		graphics.setColor(colorYellow);
		// The drawing order here matches the heights summed in showGame, so scrollY covers the
		// whole gallery page.
		int y = lineHeight + 4 - scrollY;
		graphics.drawString(recommendedGames.getGameName(currentGame), 6, y + 1, Graphics.TOP | Graphics.LEFT);
		y += lineHeight;
		graphics.setColor(colorWhite);
		graphics.fillRect(4, y, width, 1);
		graphics.setColor(colorYellow);
		if (currentImage != null) {
			graphics.drawString(referenceImageLabel, 6, y + 1, Graphics.TOP | Graphics.LEFT);
			y += lineHeight + 2;
			graphics.drawImage(currentImage, 6, y + 1, Graphics.TOP | Graphics.LEFT);
			y += currentImage.getHeight() + 2;
			graphics.setColor(colorWhite);
			graphics.fillRect(4, y, width, 1);
			graphics.setColor(colorYellow);
		}
		graphics.drawString(introLabel, 6, y + 1, Graphics.TOP | Graphics.LEFT);
		y += lineHeight + 2;
		textLayout.draw(graphics, 4, y);
		drawScrollbar(graphics);
		graphics.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
		graphics.setColor(colorWhite);
		if (recommendedGames.getGameCount() > 1) {
			String counter = (currentGame + 1) + "/" + recommendedGames.getGameCount();
			graphics.drawString(counter, screenWidth >> 1, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (handedness == 0) {
			graphics.drawString(downloadLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString(backToGameLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			graphics.drawString(backToGameLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawString(downloadLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void handleGalleryKeys() {
		handleDragScroll();
		if (pendingKey == leftButton) {
			recommendedGames.openGameLink(currentGame);
			parent.notifyDestroyed();
		} else if (pendingKey == rightButton) {
			currentImage = null;
			state = stateExit;
		} else if (pendingKey == KEY_NUM6 || pendingKey == RIGHT || pendingKey == KEY_NUM4 || pendingKey == LEFT) {
			if (recommendedGames.getGameCount() > 1) {
				if (pendingKey == KEY_NUM6 || pendingKey == RIGHT)
					currentGame = (currentGame + 1) % recommendedGames.getGameCount();
				else if (pendingKey == KEY_NUM4 || pendingKey == LEFT)
					currentGame = (currentGame + recommendedGames.getGameCount() - 1) % recommendedGames.getGameCount();
				showGame();
			}
		}
		else if (textHeight > viewHeight) {
			if (pendingKey == KEY_NUM2 || pendingKey == UP)
				pendingScroll = UP;
			else if (pendingKey == KEY_NUM8 || pendingKey == DOWN)
				pendingScroll = DOWN;
		}
	}

	private void showGame() {
		statusText = recommendedGames.getGameDescription(currentGame);
		// The layout is cleared first so that none of the previous game's text remains.
		textLayout.clear();
		textLayout.setSize(screenWidth - 8, viewHeight);
		textLayout.setText(statusText);
		currentImage = null;
		currentImage = recommendedGames.getGameImage(currentGame);
		textHeight = textLayout.getContentHeight() + (lineHeight << 1);
		if (currentImage != null)
			textHeight += lineHeight + 4 + currentImage.getHeight();
		if (textHeight > viewHeight) {
			textHeight -= textLayout.getContentHeight();
			textLayout.setSize(screenWidth - 16, viewHeight);
			textHeight += textLayout.getContentHeight();
		}
		// Restarts the auto-advance timer.
		releaseTime = now;
		scrollY = 0;
		scrollVelocity = 0;
	}

	private void enterRankingMenu() {
		if (handedness == 0) {
			leftButtonWidth = font.stringWidth(rankingLabel);
			rightButtonWidth = font.stringWidth(backToGameLabel);
		} else {
			leftButtonWidth = font.stringWidth(backToGameLabel);
			rightButtonWidth = font.stringWidth(rankingLabel);
		}
		state = stateRanking;
	}

	private void drawRankingMenu(Graphics g) {
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		textLayout.draw(g, 4, Math.min(lineHeight + 4, screenHeight - lineHeight - 4 - textLayout.getContentHeight()));
		g.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorWhite);
		if (handedness == 0) {
			// The ranking label is hidden when rankPage is -1, matching handleRankingMenuKeys,
			// which then ignores leftButton.
			if (rankPage >= 0)
				g.drawString(rankingLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(backToGameLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawString(backToGameLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			if (rankPage >= 0)
				g.drawString(rankingLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void handleRankingMenuKeys() {
		if (pendingKey == leftButton && rankPage >= 0) {
			loadRankRows();
			state = stateRankingDetail;
		} else if (pendingKey == rightButton) {
			state = stateExit;
		}
	}

	/**
	 * One OK command serves both forms, and the state tells them apart. The canvas is shown again
	 * before the request is polled.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand)
		{
			display.setCurrent(this);
			if (state == statePhoneInput) {
				// The phone number is kept, so the send prompt can retry the captcha without
				// asking for it again.
				phoneNumber = inputField.getString();
				scoreClient.requestCaptcha(phoneNumber);
				now = System.currentTimeMillis();
				releaseTime = now;
				// The form and its references are dropped; updateCaptcha builds a new form if a
				// captcha image arrives.
				inputForm.deleteAll();
				inputField = null;
				inputForm = null;
				okCommand = null;
				startCaptchaFetch();
			} else {
				// In the captcha form the entered text is sent with the page and score, and the
				// upload poll starts its timer here.
				scoreClient.submitScore(rankPage, inputField.getString(), score);
				now = System.currentTimeMillis();
				releaseTime = now;
				inputForm.deleteAll();
				captchaItem = null;
				inputField = null;
				inputForm = null;
				okCommand = null;
				startPointsUpload();
			}
		}
	}

	/**
	 * Each pair whose first element is non-empty counts as a two-row entry with a 2 px gap, and
	 * the final gap is removed. For example, 3 entries with lineHeight 16 give 3 * 34 - 2 = 100.
	 */
	private void loadRankRows() {
		rankRows = null;
		rankRows = scoreClient.getRankRow(rankPage);
		int count = 0;
		if (rankRows == null)
			count = 0;
		else
			count = rankRows.length;
		// The window excludes the player-name header as well as both bars.
		viewHeight = screenHeight - lineHeight * 3 - 8;
		textHeight = 0;
		for (int i = 0; i < count >> 1; i++) {
			if (rankRows[i << 1] != null && !rankRows[i << 1].equals(""))
				textHeight += (lineHeight << 1) + 2;
		}
		if (textHeight > 0)
			textHeight -= 2;
		scrollY = 0;
		if (handedness == 0) {
			leftButtonWidth = font.stringWidth(rankingLabel);
			rightButtonWidth = font.stringWidth(backToGameLabel);
		} else {
			leftButtonWidth = font.stringWidth(backToGameLabel);
			rightButtonWidth = font.stringWidth(rankingLabel);
		}
	}

	private void updateRanking() {
		// The request's outcome is handled once: rankRows stays null until the client stops
		// requesting, and then either rows or a result screen replace it.
		if (rankRows == null && !scoreClient.isRequesting()) {
			// Success with no player for page 0 shows the 404 text, success with a client error
			// shows that text, and otherwise the rows are loaded. A failed request shows the
			// client's error.
			if (scoreClient.isSucceeded()) {
				viewHeight = screenHeight - (lineHeight << 1) - 8;
				rankingRow = -1;
				rankPage = 0;
				if (scoreClient.getPlayer(rankPage) == null) {
					styledText = null;
					styledText = "> ";
					statusText = null;
					statusText = errorCode404Text;
					textLayout.setText(styledText + "%c0%" + statusText + "%c%");
					showResult();
					textHeight = textLayout.getContentHeight();
					if (textHeight > viewHeight) {
						textLayout.setSize(screenWidth - 16, viewHeight);
						textHeight = textLayout.getContentHeight();
					}
					scrollY = 0;
				} else if (scoreClient.getLastError() != null) {
					styledText = null;
					styledText = scoreClient.getLastError();
					textLayout.setText(styledText);
					showResult();
					textHeight = textLayout.getContentHeight();
					if (textHeight > viewHeight) {
						textLayout.setSize(screenWidth - 16, viewHeight);
						textHeight = textLayout.getContentHeight();
					}
					scrollY = 0;
				} else
					loadRankRows();
			} else {
				styledText = null;
				styledText = scoreClient.getLastError();
				textLayout.setText(styledText);
				showResult();
				textHeight = textLayout.getContentHeight();
				if (textHeight > viewHeight) {
					textLayout.setSize(screenWidth - 16, viewHeight);
					textHeight = textLayout.getContentHeight();
				}
				scrollY = 0;
			}
		}
		// Scrolling runs every frame, whether the rows are shown or still pending.
		applyScrollPhysics();
	}

	private void drawRankingDetail(Graphics g) {
		int width;
		if (textHeight > viewHeight)
			width = screenWidth - 16;
		else
			width = screenWidth - 8;
		int y;
		int i;
		g.setColor(colorYellow);
		g.setFont(font);
		// The header shows the player for the current page above a 1 px rule.
		g.drawString(scoreClient.getPlayer(rankPage), screenWidth >> 1, lineHeight + 4 + 1, Graphics.TOP | Graphics.HCENTER);
		y = lineHeight + 4 + lineHeight;
		g.setColor(colorWhite);
		g.fillRect(4, y, width, 1);
		g.setColor(colorYellow);
		y = (lineHeight << 1) + 4 + 4 - scrollY;
		g.setClip(4, (lineHeight << 1) + 4 + 4, screenWidth - 8, screenHeight - lineHeight * 3 - 4 - 8);
		if (rankRows != null)
			for (i = (rankRows.length >> 1) - 1; i >= 0; i--) {
				if (rankRows[i << 1] != null && rankRows[(i << 1) + 1] != null) {
					// The drawn position counted from the top is compared with rankingRow to
					// choose the highlight color.
					if ((rankRows.length >> 1) - 1 - i == rankingRow)
						g.setColor(colorYellow);
					else
						g.setColor(colorWhite);
					g.drawRect(4, y, width - 1, lineHeight << 1);
					g.fillRect(4, y + lineHeight, width, 1);
					int x = 6;
					g.drawString((rankRows.length >> 1) - i + "", x, y + 2, Graphics.TOP | Graphics.LEFT);
					// The vertical divider follows the rank number and sits at least lineHeight
					// from x = 6, so short numbers still get a square cell.
					g.fillRect(x + (Math.max(lineHeight, font.stringWidth((rankRows.length >> 1) - i + "")) + 2), y, 1, lineHeight);
					if (rankRows[i << 1] != null)
						g.drawString(rankRows[i << 1], 2 + width, y + 2, Graphics.TOP | Graphics.RIGHT);
					x = 6;
					if (rankRows[(i << 1) + 1] != null)
						g.drawString(rankRows[(i << 1) + 1], x, y + lineHeight + 2, Graphics.TOP | Graphics.LEFT);
					y += (lineHeight << 1) + 2;
					// Drawing stops once an entry would start below the visible list area.
					if (y >= screenHeight - lineHeight - 4)
						break;
				}
			}
		drawScrollbar(g);
		g.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorWhite);
		// The page counter appears only when there is more than one player.
		if (scoreClient.getPlayerCount() > 1) {
			g.setColor(colorWhite);
			String counter = (rankPage + 1) + "/" + scoreClient.getPlayerCount();
			g.drawString(counter, screenWidth >> 1, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (handedness == 0)
			g.drawString(backToGameLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		else
			g.drawString(backToGameLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void handleRankingKeys() {
		handleDragScroll();
		// Left and right wrap through the players, reset the highlight and reload that page's
		// rows.
		if (pendingKey == KEY_NUM6 || pendingKey == RIGHT || pendingKey == KEY_NUM4 || pendingKey == LEFT) {
			if (scoreClient.getPlayerCount() > 1) {
				if (pendingKey == KEY_NUM6 || pendingKey == RIGHT)
					rankPage = (rankPage + 1) % scoreClient.getPlayerCount();
				else if (pendingKey == KEY_NUM4 || pendingKey == LEFT)
					rankPage = (rankPage + scoreClient.getPlayerCount() - 1) % scoreClient.getPlayerCount();
				rankingRow = -1;
				loadRankRows();
				scrollY = 0;
			}
		} else if (pendingKey == rightButton)
			state = stateExit;
		else if (textHeight > viewHeight)
			if (pendingKey == KEY_NUM2 || pendingKey == UP)
				pendingScroll = UP;
			else if (pendingKey == KEY_NUM8 || pendingKey == DOWN)
				pendingScroll = DOWN;
	}

	private void startCaptchaFetch() {
		styledText = null;
		styledText = "> ";
		statusText = null;
		statusText = captchaLoadingText;
		textLayout.setText(styledText + "%c0%" + statusText + "%c%");
		// The window leaves space for three rows, matching the ranking layouts.
		viewHeight = screenHeight - lineHeight * 3 - 8;
		state = stateCaptchaLoad;
		scrollY = 0;
	}

	private void updateCaptcha() {
		// Long frame gaps are added to releaseTime, as in pollPurchase, so pauses do not count
		// toward the timeout.
		long previous = now;
		now = System.currentTimeMillis();
		if (now - previous >= 1000L) {
			releaseTime += now - previous;
		}
		if (!scoreClient.isRequesting()) {
			// On a client error the phone number is cleared, so the next send asks for it again.
			// The error is shown inside a %c1% marker on the send prompt, where the re-upload
			// action retries.
			if (scoreClient.lastError != null) {
				phoneNumber = null;
				styledText = "> ";
				statusText = null;
				statusText = scoreClient.lastError;
				textLayout.setText(styledText + "%c1%" + statusText + "%c%");
				enterSendPrompt();
				textHeight = textLayout.getContentHeight();
				if (textHeight > viewHeight) {
					textLayout.setSize(screenWidth - 16, viewHeight);
					textHeight = textLayout.getContentHeight();
				}
				scrollY = 0;
			} else if (scoreClient.getCaptchaImage() != null) {
				inputForm = new Form(captchaPrompt);
				captchaItem = new ImageItem(null, scoreClient.getCaptchaImage(), ImageItem.LAYOUT_LEFT, null);
				inputField = new TextField(null, null, 11, TextField.NUMERIC);
				okCommand = new Command(okLabel, Command.OK, 1);
				inputForm.append(captchaItem);
				inputForm.append(inputField);
				inputForm.addCommand(okCommand);
				inputForm.setCommandListener(this);
				display.setCurrent(inputForm);
				state = stateCaptchaInput;
			} else {
				phoneNumber = null;
				styledText = "> ";
				statusText = null;
				statusText = "没找到错误原因:";
				textLayout.setText(styledText + "%c1%" + statusText + "%c%");
				enterSendPrompt();
				textHeight = textLayout.getContentHeight();
				if (textHeight > viewHeight) {
					textLayout.setSize(screenWidth - 16, viewHeight);
					textHeight = textLayout.getContentHeight();
				}
				scrollY = 0;
			}
		} else if (now - releaseTime >= timeoutMillis) {
			phoneNumber = null;
			styledText = styledText + connectTimeoutText;
			textLayout.setText(styledText);
			styledText = null;
			statusText = null;
			enterSendPrompt();
		}
	}

	private void drawCaptcha(Graphics g) {
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		textLayout.draw(g, 4, lineHeight + 4 - scrollY);
	}

	private void startPointsUpload() {
		styledText = null;
		styledText = "> ";
		statusText = null;
		statusText = pointsUploadingText;
		textLayout.setText(styledText + "%c0%" + statusText + "%c%");
		viewHeight = screenHeight - lineHeight * 3 - 8;
		state = stateUploading;
		scrollY = 0;
	}

	private void updatePointsUpload() {
		long previous = now;
		now = System.currentTimeMillis();
		if (now - previous >= 1000L)
			releaseTime += now - previous;
		// Once the request ends, the transcript restarts from a fresh "> " line.
		if (!scoreClient.isRequesting()) {
			styledText = "> ";
			statusText = null;
			// A successful upload goes to the result screen with the server's message if one
			// exists, otherwise the done text. A failure goes back to the send prompt, where
			// selectedPackage -1 offers a re-upload.
			if (scoreClient.isSucceeded()) {
				if (scoreClient.getLastError() != null)
					statusText = scoreClient.getLastError();
				else
					statusText = uploadDoneText;
				showResult();
			} else {
				statusText = "%c1%" + scoreClient.lastError + "%c%";
				enterSendPrompt();
			}
			textLayout.setText(styledText + statusText);
			textHeight = textLayout.getContentHeight();
			if (textHeight > viewHeight) {
				textLayout.setSize(screenWidth - 16, viewHeight);
				textHeight = textLayout.getContentHeight();
			}
			scrollY = 0;
		} else if (now - releaseTime >= timeoutMillis) {
			phoneNumber = null;
			styledText = styledText + connectTimeoutText;
			textLayout.setText(styledText);
			styledText = null;
			statusText = null;
			enterSendPrompt();
		}
	}

	private void drawUploading(Graphics g) {
		drawScrollbar(g);
		g.setClip(4, lineHeight + 4, screenWidth - 8, viewHeight);
		textLayout.draw(g, 4, lineHeight + 4 - scrollY);
	}

	private void drawPausedOverlay(Graphics g) {
		// The live canvas size is used here because the device is rotated relative to the
		// construction size, and hintLayout was sized for that swapped size.
		int width = getWidth();
		int height = getHeight();
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(colorBackground);
		g.fillRect(0, lineHeight, width, height - (lineHeight << 1));
		g.setFont(font);
		hintLayout.draw(g, 4, lineHeight + 4);
	}
}
