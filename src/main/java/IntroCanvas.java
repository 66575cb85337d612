/*
 * Runs the intro as a full-screen canvas with its own frame thread of about 100 ms per frame: a
 * volume screen, a prompt asking whether to watch the opening, a fade, a flashing picture
 * sequence, and a layered slide-in with drifting smoke, after which it hands over to GameCanvas.
 * The field phase selects both what paint draws and what run updates, while stage and tick count
 * the steps inside a phase. run advances them, and paint reads them; paint itself only changes the
 * fade counters, blink and startTime. Key and pointer handlers set flags such as startRequested or
 * change phase directly, and the next run iteration acts on them. Music comes from a looping MIDI
 * player that hideNotify stops and a resume restarts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class IntroCanvas extends Canvas implements Runnable {

	/**
	 * Loop flag for run; startGame clears it so the frame thread exits after its current
	 * iteration.
	 */
	private boolean running;

	private int layer0X; // 图层0的X坐标
	private int layer0Y; // 图层0的Y坐标
	private int offsetY; // 上下遮挡条的高度
	private int stage; // 当前阶段内的步骤编号
	private int altIndex; // 阶段2背景图片的索引
	/**
	 * Horizontal start of the tiled volume-screen background; run moves it 8 px left per frame and
	 * adds one tile width back once it reaches minus a tile width, so it stays in the range from
	 * just above minus one tile width up to 0.
	 */
	private int scrollOffset;
	private int phase; // 标题界面的展示阶段
	private int layer1X; // 图层1的X坐标
	private int layer1Y; // 图层1的Y坐标
	private int layer2X; // 图层2的X坐标
	private int layer2Y; // 图层2的Y坐标
	private int layer3X; // 图层3的X坐标
	private int layer3Y; // 图层3的Y坐标
	private int layer4X; // 图层4的X坐标
	private int layer4Y; // 图层4的Y坐标
	/**
	 * Bits come from keyToMask; keyPressed sets a bit and keyReleased clears it, so several held
	 * keys can be set at once, and the order of the checks in keyPressed decides which one wins.
	 */
	private int keyState; // 按键状态位掩码
	private int tick; // 动画帧计数器
	private int spriteX; // 角色X坐标
	private int spriteY; // 角色Y坐标

	private long lastStepTime; // 上次步骤切换的时间戳
	private long startTime; // 起始时间戳
	private long now; // 当前时间戳

	private boolean showSprites; // 是否显示当前画面
	private boolean showCharacter; // 阶段三是否绘制角色
	private boolean startRequested; // 是否收到开始按钮事件
	private boolean paused;
	/**
	 * Set in phase 2 once stage reaches 5; only after that can the closing ticks of that phase
	 * run.
	 */
	private boolean ready;
	/**
	 * Set in phase 1 when the fade finishes, which makes run enter phase 2; phases 4 and 5 use it
	 * to decide whether to draw their prompt text.
	 */
	private boolean blink; // 是否显示按键提示

	/**
	 * 各阶段使用的图片，可能为null
	 */
	private Image[] images;
	/**
	 * These particle arrays and particleXY are allocated together with 300 entries in phase 2 once
	 * stage passes 3; they are null before that, so updateParticles must not run earlier.
	 */
	private byte[] particleLife;
	private byte[] particleDecay;
	private byte[] particleSpeedX;
	private int speedBase; // 阶段三烟雾颗粒速度基准
	private int speedMul; // 阶段三烟雾颗粒速度偏移

	/**
	 * 音量界面的图标
	 */
	public static Sprite iconSprite;

	/**
	 * Both fade values are static, so they keep their values across instances; fadeTimer at 0 is
	 * what makes the next paint reset alpha to 255.
	 */
	private static int fadeTimer = 0; // 淡入淡出的时间累积（毫秒）
	private static int alpha = 0; // 当前绘制用的 alpha 值（0~255）

	private short[] particleXY;

	/**
	 * Created by startMusic and released by stopMusic; null means no music is playing.
	 */
	private Player midiPlayer;

	private InputStream midiStream;
	/**
	 * Taken from the current player; setVolume writes to it only when it is non-null.
	 */
	private VolumeControl volumeControl;

	/**
	 * 构造函数，初始化游戏相关资源和状态
	 */
	public IntroCanvas() {
		// 初始化变量
		layer0Y = 0;
		lastStepTime = 0;
		images = new Image[7];
		startTime = 0;
		// Starts on the volume screen; run moves to phase 0 once startRequested is set.
		phase = -1;
		scrollOffset = 0;

		speedBase = 20; // 粒子初速度基准
		speedMul = 1; // 粒子初速度乘数

		showSprites = true; // 是否显示动画
		ready = false;
		tick = 0; // 动画计数器
		startRequested = false; // 是否请求开始游戏
		altIndex = 0;
		showCharacter = false;
		running = true; // 游戏是否运行中
		paused = false; // 游戏是否暂停中

		// The pack index is read before any image is requested, then music starts, and the volume
		// is then set.
		setFullScreenMode(true);
		loadResourcePak();
		try {
			images[0] = Game.loadImage("cg_0_2.png");
			images[1] = Game.loadImage("cg_1_0.png");
			images[2] = Game.loadImage("cg_1_1.png");
			images[3] = Game.loadImage("cg_1_2.png");
			images[4] = Game.loadImage("cg_1_3.png");
			images[5] = Game.loadImage("cg_1_4.png");
		} catch (Exception e) {

		}
		// 播放背景音乐
		startMusic();
		// With MIDI enabled the level is always set to 100 here, replacing whatever level Sprite
		// held before.
		if (Sprite.midiEnabled) {
			// 初始音量为 100
			setVolume(100);
		}

		iconSprite = new Sprite("icond.png");
		// Indices 98 and 116 are the sprite sets that paint reads for the volume screen.
		Sprite.loadSpriteIndex(98);
		Sprite.loadSpriteIndex(116);
		Display display = Display.getDisplay(Main.instance);
		display.setCurrent(this);
		// The frame thread is started last, after all resources above are set up and the canvas is
		// current.
		new Thread(this).start();
	}

	/**
	 * 从资源包中读取资源索引表
	 */
	private void loadResourcePak() {
		// Pack layout: a short base offset, a short entry count, then per entry a UTF key, a long
		// offset and an int length. Offsets are made absolute by adding the base, so an entry at
		// 10 with base 200 is recorded as 210.
		try {
			Game.closeResourceStream();
			Game.packStream = new DataInputStream(getClass()
					.getResourceAsStream("/resource0.pak"));
			// 读取偏移量
			int offset = Game.packStream.readShort();
			// 读取资源条目数量
			short count = Game.packStream.readShort();
			// A negative count makes the allocation throw; the catch prints the trace and
			// resourcesOpened is then not set.
			Game.resourceKeys = new String[count];
			Game.entryOffsets = new long[count];
			Game.entryLengths = new int[count];
			for (int i = 0; i < count; i++) {
				Game.resourceKeys[i] = Game.packStream.readUTF();
				Game.entryOffsets[i] = Game.packStream.readLong()
						+ offset;
				Game.entryLengths[i] = Game.packStream.readInt();
			}
			Game.resourcesOpened = true;
			// The stream is closed again once the whole index is held in the arrays.
			Game.closeResourceStream();
			Sprite.loadSpriteHeader(GameCanvas.width);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns img unchanged when it is non-null; otherwise tries defaultName plus ".png" and
	 * returns null if loading throws. For example, (null, "cg_3_0") loads cg_3_0.png.
	 */
	private static Image loadImageOrDefault(Image img, String defaultName) {
		if (img == null) {
			try {
				img = Game.loadImage(defaultName + ".png");
			} catch (Exception e) {
				// ignore
			}
		}
		return img;
	}

	/**
	 * Ends the intro: clearing running stops the run loop after its current iteration, the image
	 * and sprite tables are dropped, music stops, and a new GameCanvas is built; a failure there
	 * is only printed.
	 */
	private void startGame() {
		running = false;
		images = null;
		Sprite.sprites = null;
		stopMusic();
		try {
			new GameCanvas(Main.instance);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics g) {
		int imageX;
		Sprite frame;
		g.setFont(Game.monoFont);
		// While paused, only the pause screen is drawn; its bottom-right text sits over the corner
		// that keyPressed and pointerPressed treat as resume.
		if (paused) {
			// 游戏暂停时绘制黑底白字提示
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(0xFFFFFF);
			g.drawString("\u6e38\u620f\u6682\u505c", GameCanvas.width >> 1,
					GameCanvas.height >> 1, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u8fd4\u56de", GameCanvas.width, GameCanvas.height,
					Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		// 黑色背景
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		// 按阶段绘制不同内容
		switch (phase) {
		case -2:
			if (stage < 2) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0);
			}
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			g.drawImage(null,
					GameCanvas.width - ((Image) null).getWidth() >> 1,
					GameCanvas.height - ((Image) null).getHeight() >> 1, 0);
			// The first paint of this phase records startTime, and run counts its 2000 ms steps
			// from it.
			if (startTime == 0L) {
				startTime = System.currentTimeMillis();
				return;
			}
			break;
		case 0: // 初始状态：显示是否播放片头动画的提示
			g.setColor(0xFFFFFF);
			g.drawString("\u662f\u5426\u89c2\u770b\u5f00\u573a\u52a8\u753b",
					GameCanvas.width >> 1, GameCanvas.height >> 1,
					Graphics.TOP | Graphics.HCENTER);
			// 跳过
			g.drawString("\u5426", GameCanvas.width, GameCanvas.height,
					Graphics.BOTTOM | Graphics.RIGHT);
			// 播放
			g.drawString("\u662f", 0, GameCanvas.height,
					Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			// Background is images[altIndex], centred vertically by images[0]'s height, because
			// the shift binds after the subtraction: a height of 320 and an image of 200 give y
			// 60.
			g.drawImage(images[altIndex], 0, GameCanvas.height
					- images[0].getHeight() >> 1, 0);
			// 闪烁显示当前图像
			if (showSprites) {
				// The flashing foreground is images[stage], centred horizontally with its bottom
				// edge offsetY above the screen bottom, which is the bar height set at the end of
				// phase 1.
				g.drawImage(images[stage], GameCanvas.width >> 1,
						GameCanvas.height - offsetY - images[stage].getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 1:
			g.drawImage(images[0], 0,
					(GameCanvas.height - images[0].getHeight()) >> 1, 0);
			// 实现渐入效果
			int x = 0;
			int y = (GameCanvas.height - images[0].getHeight()) >> 1;
			int width = images[0].getWidth();
			int height = images[0].getHeight();
			int fadeInAlpha = 5; // 每次减小的alpha值（从255递减）
			int maxDuration = 3000;
			int intervalMs = 100;
			// The fresh array is all zero, so every pixel is black and only the alpha byte set
			// below varies; drawRGB with processAlpha true blends it over the picture.
			int[] imageArgb = new int[width * height];
			if (fadeTimer == 0)
				alpha = 255;
			for (int i = 0; i < imageArgb.length; i++) {
				// 修改每个像素的 alpha 字段（高 8 位）
				imageArgb[i] = (alpha << 24 | imageArgb[i] & 0xFFFFFF);
			}
			// 在图像上叠加逐渐变透明的黑色遮罩
			g.drawRGB(imageArgb, 0, width, x, y, width, height, true);
			// 更新累计时间 fadeTimer，达到 maxDuration 后重置
			fadeTimer += intervalMs;
			// Each paint adds 100 ms, so the 30th paint reaches 3000, resets the timer and sets
			// blink; by then alpha has been lowered 29 times, from 255 to 110. run reads blink to
			// leave phase 1.
			if (fadeTimer >= maxDuration) {
				fadeTimer = 0;
				blink = true;
			} else {
				alpha -= fadeInAlpha;
				blink = false;
			}
			break;
		case -1: // 音量设置界面
			// frame is assigned in the body before the loop update reads its width; tiles start at
			// scrollOffset, which is zero or negative, so the row always covers the left edge.
			for (int px = scrollOffset; px < GameCanvas.width; px += frame.frameWidth) {
				frame = Sprite.sprites[98][0];
				frame.drawAt(g, px, 0);
			}
			g.setColor(0xFFFFFF);
			// The icon is centred horizontally at y 95, and the volume bars are laid out from its
			// x.
			int iconX = (GameCanvas.width - iconSprite.frameWidth) >> 1;
			iconSprite.drawAt(g, iconX, 95);
			// 绘制音量条
			g.setColor(65280);
			// One green bar per 10 volume levels; bar i is at x iconX+33+9i with top 139-4i and
			// height 4(i+1), so all bars end at y 143 and each is taller than the last. Level 50
			// gives five bars with heights 4 to 20.
			for (int bar = 0; bar < Sprite.getVolumeLevel() / 10; bar++) {
				g.fillRect(
						iconX + 33 + bar * 9,
						139 - (bar << 2),
						6, bar + 1 << 2);
			}

			g.setColor(0xFFFFFF);
			// The clip is set to the whole screen before the bottom frame of set 116 is drawn
			// flush with the lower edge.
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			frame = Sprite.sprites[116][0];
			frame.drawAt(g, 0, GameCanvas.height - frame.frameHeight);
			break;
		case 3:
			// With showSprites true, the smoke and the sliding character are shown; with it false,
			// the stacked layers are shown instead.
			if (showSprites) {
				g.setColor(8979121);
				g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
				// particleXY holds x and y pairs: x of particle i at 2i and y at 2i+1.
				for (int i = 0; i < particleLife.length; i++) {
					g.drawImage(images[6], particleXY[i << 1],
							particleXY[(i << 1) + 1], 0);
				}
				// Each stage uses its own sprite set, in the order 80, 79, 81, 78, 82, matching
				// the positions run computes from those same sets when it enters the stage.
				if (showCharacter) {
					switch (stage) {
					case 0:
						Sprite.sprites[80][1].drawAt(g, spriteX, spriteY);
						break;
					case 1:
						Sprite.sprites[79][0].drawAt(g, spriteX, spriteY);
						break;
					case 2:
						Sprite.sprites[81][0].drawAt(g, spriteX, spriteY);
						break;
					case 3:
						Sprite.sprites[78][0].drawAt(g, spriteX, spriteY);
						break;
					case 4:
						Sprite.sprites[82][0].drawAt(g, spriteX, spriteY);
						break;
					}
				}
				// 绘制上下遮挡条
				g.setColor(1);
				g.fillRect(0, 0, GameCanvas.width, offsetY);
				g.fillRect(0, GameCanvas.height - offsetY, GameCanvas.width, offsetY);
			} else {
				g.setColor(1);
				g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
				// Layers accumulate: stage n draws images 0 to n, each at the position run last
				// gave it, so earlier layers stay on screen while the newest slides in.
				switch (stage) {
				case 0:
					g.drawImage(images[0], 0, layer0Y,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					g.drawImage(images[0], 0, layer0Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[1], layer1X, layer1Y,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawImage(images[0], 0, layer0Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[1], layer1X, layer1Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[2], layer2X, layer2Y,
							Graphics.TOP | Graphics.LEFT);

					break;
				case 3:
					g.drawImage(images[0], 0, layer0Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[1], layer1X, layer1Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[2], layer2X, layer2Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[3], layer3X, layer3Y,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawImage(images[0], 0, layer0Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[1], layer1X, layer1Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[2], layer2X, layer2Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[3], layer3X, layer3Y,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(images[4], 0, layer4Y, Graphics.TOP
							| Graphics.LEFT);
					break;
				}
			}
			break;
		case 4: {
			// Phase 4 draws images[stage] full-screen while run cycles stage through 1 to 3, with
			// images[0] centred over it.
			g.drawImage(images[stage], 0, 0, Graphics.TOP | Graphics.LEFT);
			int imgX = GameCanvas.width / 2;
			int imgY = (GameCanvas.height - images[0].getHeight()) / 2;
			int anchor = Graphics.TOP | Graphics.HCENTER;
			g.drawImage(images[0], imgX, imgY, anchor);
			if (blink) {
				g.setColor(0);
				g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
						GameCanvas.width >> 1, GameCanvas.height - 20,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		case 5: {
			g.drawImage(images[stage], 0, 0, 0);
			// The whole difference is shifted, so a width of 240 and an image width of 100 give x
			// 70; run cycles stage through 0 to 2 in this phase.
			imageX = GameCanvas.width - images[3].getWidth() >> 1;
			int imageY = GameCanvas.height - images[3].getHeight() >> 1;
			g.drawImage(images[3], imageX, imageY, 0);
			if (blink) {
				g.setColor(0);
				g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
						GameCanvas.width >> 1, GameCanvas.height - 20,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		}
	}

	/**
	 * Called when the canvas is hidden: freezes updates and stops music; a resume through the
	 * right soft key or bottom-right corner restarts the music only for phases above 1.
	 */
	public final void hideNotify() {
		paused = true;
		stopMusic();
	}

	/**
	 * 主循环线程，处理游戏状态更新和渲染
	 */
	public final void run() {
		long dt;

		// Each iteration paints, updates the current phase, then sleeps so the iteration takes
		// about 100 ms: 30 ms of work leaves a 70 ms sleep, and 100 ms or more leaves none.
		while (running) {
			dt = System.currentTimeMillis();
			repaint();
			// serviceRepaints waits until the queued paint has run, so the updates below follow
			// the paint of the same frame.
			serviceRepaints();
			// 暂停时不更新游戏状态
			if (!paused) {
				// 按阶段更新状态
				switch (phase) {
				case -2:
					// now is refreshed at the end of each iteration, so these checks use the
					// previous frame's time; stage becomes 1 two seconds after the first paint and
					// then moves one step every further 2000 ms.
					if (startTime != 0L && stage == 0 && now - startTime > 2000L) {
						++stage;
						lastStepTime = now;
					}
					if (now - lastStepTime > 2000L && stage > 0) {
						lastStepTime = now;
						++stage;
						if (stage == 0) {
							++phase;
						}
					}
					break;
				case 1: // 渐入完成后进入下一阶段
					if (blink) {
						// offsetY becomes the height of the bars above and below the centred
						// images[0]; a height of 320 and an image of 200 give 60.
						offsetY = (GameCanvas.height - images[0].getHeight()) / 2;
						try {
							stage = 1;
							++phase;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					break;
				case -1: // 等待开始，背景滚动
					// The request comes from the left soft key or the bottom-left touch; moving to
					// phase 0 reloads the six pictures used by phases 1 and 2.
					if (startRequested) {
						++phase;
						try {
							images[0] = Game.loadImage("cg_0_2.png");
							images[1] = Game.loadImage("cg_1_0.png");
							images[2] = Game.loadImage("cg_1_1.png");
							images[3] = Game.loadImage("cg_1_2.png");
							images[4] = Game.loadImage("cg_1_3.png");
							images[5] = Game.loadImage("cg_1_4.png");
						} catch (Exception e) {

						}
					}
					// 背景滚动动画
					scrollOffset -= 8;
					int frameWidth = Sprite.sprites[98][0].frameWidth;
					// Wrapping by exactly one tile width keeps the tiled row seamless.
					if (scrollOffset <= -frameWidth)
						scrollOffset += frameWidth;

					break;
				case 2:
					// showSprites toggles every 2 ticks to make the picture flash. Stages 1 and 3
					// advance at tick 10 and reset at 12; stages 2 and 4 advance at tick 8. Traced
					// from stage 1: 1 to 2 at tick 10, 2 to 3 at tick 8, 3 to 4 at tick 10, 4 to 5
					// at tick 8.
					++tick;
					clearTitleScreen: {
						// From stage 4 on, images[6] and the 300 particle slots are created once,
						// and the smoke is updated every frame after that.
						if (stage > 3) {
							if (images[6] == null) {
								images[6] = loadImageOrDefault(images[6],
										"cg_3_0");
								int i = 300;
								particleXY = new short[i << 1];
								particleLife = new byte[i];
								particleDecay = new byte[i];
								particleSpeedX = new byte[i];
							}
							updateParticles(true);
						}
						// Once stage 5 is ready, ticks 1 to 7 still flash through the switch; from
						// tick 8 the code below runs instead, showing images[1] as background at
						// tick 10, switching back at 12, and entering phase 3 at tick 14.
						if (stage != 5 || tick < 8 || !ready) {
							switch (tick) {
							case 2:
								showSprites = false;
								break;
							case 4:
								showSprites = true;
								break;
							case 6:
								showSprites = false;
								break;
							case 8:
								if (stage == 2 || stage == 4) {
									tick = 0;
									++stage;
								}
								// Reaching stage 5 drops images[1], so at tick 10
								// loadImageOrDefault reloads it with cg_0_2 for the alternate
								// background.
								if (stage == 5) {
									images[1] = null;
									ready = true;
								}
								showSprites = true;
								break;
							case 10:
								showSprites = false;
								++stage;
								break;
							case 12:
								showSprites = true;
								tick = 0;
								break;
							}
							break clearTitleScreen;
						}
						showSprites = false;
						if (tick == 10) {
							images[1] = loadImageOrDefault(images[1], "cg_0_2");
							altIndex = 1;
						}
						if (tick == 12) {
							altIndex = 0;
						}
						if (tick == 14) {
							showSprites = true;
							tick = 0;
							stage = 0;
							++phase;
							// 进入下一阶段，释放旧图像并加载新图像
							for (int i = 0; i < 6; i++) {
								if (images[i] != null) {
									images[i] = null;
								}
							}
							// The six slots are cleared just above so that each call here really
							// loads, since loadImageOrDefault keeps any non-null image.
							images[0] = loadImageOrDefault(images[0], "cg_1");
							images[1] = loadImageOrDefault(images[1], "cg_2");
							images[2] = loadImageOrDefault(images[2], "cg_3");
							images[3] = loadImageOrDefault(images[3], "cg_4");
							images[4] = loadImageOrDefault(images[4], "cg_5");
							Sprite.loadSpriteShorts(Sprite.rootSpriteIds);
							// The character starts half its width past the right edge, standing on
							// the bottom bar; a width of 240 and a frame width of 40 give x 220.
							spriteX = GameCanvas.width - Sprite.sprites[80][1].frameWidth / 2;
							spriteY = GameCanvas.height - offsetY
									- Sprite.sprites[80][1].frameHeight;
						}
					}

					break;
				case 3: {
					updateParticles(true);
					// 循环切换帧
					++tick;
					// While showSprites is true, the character sequence runs and the break at the
					// end of this block skips the layer code; tick 18 switches to the layer
					// sequence.
					if (showSprites) {
						if (tick == 1) {
							showCharacter = false;
						}
						switch (tick) {
						case 2:
							showCharacter = true;
							break;
						case 4:
							switch (stage) {
							case 0:
							case 1:
							case 3:
							case 4:
								// This subtracts (width/2 - 20): with a width of 240, x 220
								// becomes 120; stage 2 moves only 20 px.
								spriteX -= GameCanvas.width / 2 - 20;
								break;
							case 2:
								spriteX -= 20;
								break;
							}
							break;
						case 6:
						case 8:
						case 10:
						case 12:
						case 14:
						case 16:
							// 角色逐步前移
							switch (stage) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
								// Six steps of 2 px move the character 12 px further left over
								// ticks 6 to 16.
								spriteX -= 2;
								break;
							}
							break;
						case 18:
							showSprites = false;
							tick = 0;
							// 计算当前图层的初始位置
							switch (stage) {
							case 0:
								layer0X = 0;
								layer0Y = -(images[0].getHeight() >> 1);
								break;
							case 1:
								// Each stage's layer starts away from its final spot; -(w/3) << 1
								// is -2*(w/3), so a width of 240 gives -160.
								layer1X = -(GameCanvas.width / 3) << 1;
								layer1Y = (images[0].getHeight() >> 1) + 6;
								break;
							case 2:
								layer2X = GameCanvas.width - GameCanvas.width / 3;
								// Placed below layers 0 and 1 at half their combined height plus
								// 17.
								layer2Y = ((images[0].getHeight() + images[1]
										.getHeight()) >> 1)
										+ 13 + 8 - 4;
								break;
							case 3:
								layer3X = -(GameCanvas.width / 3) << 1;
								layer3Y = ((images[0].getHeight() + images[1]
										.getHeight() + images[2].getHeight()) >> 1) + 23 + 11 - 8;
								break;
							case 4:
								layer4X = 0;
								// At first only half of images[4] shows above the bottom edge.
								layer4Y = GameCanvas.height - images[4].getHeight() / 2;
								break;
							}
							break;
						}
						break;
					}
					// Layer sequence: the newest layer slides in, then the next stage begins with
					// showSprites true and the character placed using that stage's sprite set.
					showCharacter = false;
					switch (stage) {
					case 0:
						if (tick == 2) {
							layer0Y = 0;
						} else if (tick == 6) {
							tick = 0;
							showSprites = true;
							++stage;
							spriteX = GameCanvas.width - Sprite.sprites[79][0].frameWidth / 2;
							spriteY = GameCanvas.height - offsetY
									- Sprite.sprites[79][0].frameHeight;
						}
						break;
					case 1:
						if (tick == 2) {
							// Two steps of width/3 bring layer1X from -160 to -80 to 0 for a width
							// of 240.
							layer1X += GameCanvas.width / 3;
						} else if (tick == 4) {
							layer1X += GameCanvas.width / 3;
						} else if (tick == 8) {
							tick = 0;
							showSprites = true;
							++stage;
							spriteX = GameCanvas.width - Sprite.sprites[81][0].frameWidth - 20;
							spriteY = GameCanvas.height - offsetY
									- Sprite.sprites[81][0].frameHeight;
						}
						break;
					case 2:
						if (tick == 2) {
							// layer2X starts at width - width/3 (160 for 240), moves to 80, and is
							// then held at 0.
							layer2X -= GameCanvas.width / 3;
						} else if (tick == 4) {
							layer2X = 0;
						} else if (tick == 6) {
							layer2X = 0;
						} else if (tick == 8) {
							layer2X = 0;
							tick = 0;
							showSprites = true;
							++stage;
							spriteX = GameCanvas.width - Sprite.sprites[78][0].frameWidth / 2;
							spriteY = GameCanvas.height - offsetY
									- Sprite.sprites[78][0].frameHeight;
						}
						break;
					case 3:
						if (tick == 2) {
							layer3X += GameCanvas.width / 3;
						} else if (tick == 4) {
							layer3X += GameCanvas.width / 3;
						} else if (tick == 8) {
							tick = 0;
							showSprites = true;
							++stage;
							spriteX = GameCanvas.width - Sprite.sprites[82][0].frameWidth / 2;
							spriteY = GameCanvas.height - offsetY
									- Sprite.sprites[82][0].frameHeight;
						}
						break;
					case 4:
						if (tick == 2) {
							// Moves the last layer up until all of images[4] rests on the bottom
							// edge.
							layer4Y = GameCanvas.height - images[4].getHeight();
						} else if (tick == 16) {
							tick = 0;
							showSprites = false;
							++stage;
						}
						break;
					case 5:
						if (tick == 2) {
							// Stage 5 frees the root sprite data and all images, then startGame
							// stops this loop and opens GameCanvas.
							Sprite.freeSpriteShorts(Sprite.rootSpriteIds);
							for (int i = 0; i < images.length; i++) {
								if (images[i] != null) {
									images[i] = null;
								}
							}
							startGame();
						}
						break;
					default:
						break;
					}
					break;
				}
				case 4:
					// Cycles stage 1, 2, 3, 1, one step per frame.
					++stage;
					if (stage > 3) {
						stage = 1;
					}
					break;
				case 5:
					// Cycles stage 0, 1, 2, 0, one step per frame.
					++stage;

					if (stage > 2) {
						stage = 0;
					}
					break;
				}
			}
			this.now = System.currentTimeMillis();
			if ((dt = System.currentTimeMillis() - dt) < 100L)
				try {
					Thread.sleep(100L - dt);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
		}
	}

	/**
	 * 将键码转换为位掩码，便于判断按键状态
	 */
	private int keyToMask(int keyCode) {
		// Digit keys and the characters f, g and h are mapped first, then game actions, so
		// KEY_NUM2 and UP share bit 0x2. Soft-key codes -6, -21 and 21 give 0x40; -7, -22 and 22
		// give 0x80; any other key gives 0x8000, which no handler here tests.
		switch (keyCode) {
		case KEY_NUM0:
			return 0x2000;
		case KEY_NUM1:
			return 0x100;
		case KEY_NUM2:
			return 0x2; // 上
		case KEY_NUM3:
			return 0x200;
		case KEY_NUM7:
			return 0x400;
		case KEY_NUM8:
			return 0x4; // 下
		case KEY_NUM9:
			return 0x800;
		case 'f':
			return 0x8; // 左
		case 'g':
			return 0x20; // 确定
		case 'h':
			return 0x10; // 右
		}

		// 将键码转换为游戏动作码
		int gameAction = getGameAction(keyCode);

		// 将游戏动作码转换为对应的按键掩码
		switch (gameAction) {
		case UP:
			return 0x2; // 向上移动对应的按键掩码
		case LEFT:
			return 0x8; // 向左移动对应的按键掩码
		case RIGHT:
			return 0x10; // 向右移动对应的按键掩码
		case DOWN:
			return 0x4; // 向下移动对应的按键掩码
		case FIRE:
			return 0x20; // 确定键对应的按键掩码
		}

		switch (keyCode) {
		case -22:
		case -7:
		case 22:
			return 0x80; // 右软键
		case -21:
		case -6:
		case 21:
			return 0x40; // 左软键
		default:
			return 0x8000; // 如果以上都不匹配，则返回0x8000
		}
	}

	/**
	 * 按下按键事件处理
	 */
	protected final void keyPressed(int keyCode) {
		// Checks use the accumulated keyState, so a key still held can satisfy them; the paused
		// branch returns, so no other input acts while paused.
		keyState |= keyToMask(keyCode);
		if (paused) {
			// 右软键返回游戏
			if ((keyState & 0x80) != 0) {
				paused = false;
				if (phase > 1)
					startMusic();
				keyState = 0;
			}
			return;
		} else if (phase == -1) {
			// On the volume screen, left soft requests the start, and left or right change the
			// volume in steps of 10 within 0 to 100.
			if ((keyState & 0x40) != 0) {
				startRequested = true;
				keyState = 0;
			} else if ((keyState & 0x8) != 0) {
				// 音量-
				if (Sprite.getVolumeLevel() > 0) {
					setVolume(Sprite.getVolumeLevel() - 10);
				}
			} else if ((keyState & 0x10) != 0) {
				// 音量+
				if (Sprite.getVolumeLevel() < 100) {
					setVolume(Sprite.getVolumeLevel() + 10);
				}
			}
		} else if (phase == 0) {
			// On the prompt, left soft starts the fade and right soft goes straight to the game.
			if ((keyState & 0x40) != 0) {
				++phase;
			} else if ((keyState & 0x80) != 0) {
				startGame();
			}
		}
	}

	/**
	 * 释放按键事件处理
	 */
	public final void keyReleased(int keyCode) {
		keyState &= ~keyToMask(keyCode);
	}

	/**
	 * 指针按下事件处理
	 */
	protected final void pointerPressed(int x, int y) {
		// 判断触点在屏幕左下角区域
		if (x < 40 && y > GameCanvas.height - 40 && !paused) {
			// The bottom-left 40 px square acts like the left soft key on the volume screen and
			// the prompt.
			if (phase == -1) {
				startRequested = true;
				keyState = 0;
			} else if (phase == 0) {
				++phase;
			}
		}
		// 判断触点在屏幕右下角区域
		if (x > GameCanvas.width - 40 && y > GameCanvas.height - 40) {
			// The bottom-right 40 px square acts like the right soft key: it resumes when paused,
			// or skips to the game on the prompt.
			if (paused) {
				paused = false;
				if (phase > 1)
					startMusic();
				keyState = 0;
			} else if (phase == 0) {
				startGame();
			}
		}
	}

	/**
	 * 更新烟雾粒子，寿命耗尽的粒子重新随机生成
	 */
	private void updateParticles(boolean state) {
		// A slot with life 0 respawns at a random spot with life 127, a random decay and a
		// leftward speed; otherwise it moves and loses its decay, clamped at 0. With decay 5, life
		// goes 127, 122, ... 2, -3, then clamps to 0, so it lives 26 updates before respawning.
		for (int i = 0; i < particleLife.length; i++) {
			if (particleLife[i] == 0) {
				// 重置烟雾颗粒
				if (speedBase == 0) {
					// A zero speedBase becomes base 1 with multiplier 0, which gives stationary
					// particles; with the defaults of 20 and 1, the speed is 20 plus
					// randomBelow(20).
					speedBase = 1;
					speedMul = 0;
				}
				particleLife[i] = 127;
				particleXY[i << 1] = (short) MapObject.randomBelow(GameCanvas.width);
				particleXY[(i << 1) + 1] = (short) MapObject
						.randomBelow(GameCanvas.height);
				particleDecay[i] = (byte) (MapObject.randomBelow(5) + 5);
				particleSpeedX[i] = (byte) (speedMul * (MapObject
						.randomBelow(speedBase) + speedBase));
			} else {
				// Only x changes, so the smoke drifts left, and y stays where it spawned.
				particleXY[i << 1] -= particleSpeedX[i];
				particleLife[i] -= particleDecay[i];
				if (particleLife[i] < 0) {
					particleLife[i] = 0;
				}
			}
		}
	}

	// 播放背景音乐
	private void startMusic() {
		if (!Sprite.midiEnabled)
			return;
		// Any current player is closed first so only one player exists at a time.
		stopMusic();
		try {
			midiStream = this.getClass().getResourceAsStream("/t_12.mid");
			midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			// A loop count of -1 repeats the track indefinitely; the level comes from the volume
			// Sprite has stored.
			midiPlayer.setLoopCount(-1);
			midiPlayer.start();
			volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
			volumeControl.setLevel(Sprite.getVolumeLevel());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	private void setVolume(int volume) {
		// With MIDI off, a positive volume turns it on and starts the music, while zero or less
		// returns without storing anything; otherwise the level goes to the control when one
		// exists and is then stored.
		if (!Sprite.midiEnabled) {
			if (volume <= 0)
				return;
			Sprite.midiEnabled = true;
			startMusic();
		}
		if (volumeControl != null)
			volumeControl.setLevel(volume);
		Sprite.setVolumeLevel(volume);

	}

	/**
	 * 停止背景音乐播放
	 */
	private void stopMusic() {
		// Stops, closes and drops the player so startMusic can build a new one; if stop throws, it
		// is printed and the player is still closed.
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			midiPlayer.close();
			midiPlayer = null;
			midiStream = null;
		}
	}

}
