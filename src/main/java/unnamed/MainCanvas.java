/*
 * Drives the whole game from one thread. Each loop pass picks a branch by the state byte: it
 * updates and draws either the main menu engine or the current GameLevel. In states 12 and 13 it
 * runs a timed transition instead, releasing and reloading resources frame by frame while an
 * eight-node loading animation plays. Key and pointer events are routed to the same engine or
 * level by state, and hide/show notifications pause and restore the level or the sound. loadImages
 * must run before buildPath, since the path is sized from the loading icon.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * 主画布
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	byte state;		//状态 0 为游戏主菜单 1 为游戏进行中
	GameLevel level;
	static MenuScreen engine;
	private long frameStart;	//帧开始
	private long frameEnd;	//帧结束
	private boolean unsupportedOrientation = false;		//是否设置宽高错误

	Image background;		//背景
	private Image loadingIcon;		//正在加载中的精灵图片
	private Image loadingWord;		//正在加载中的文字图片

	byte subState = 0;		// 1 表示从menu到关卡的切换效果, 10 表示返回menu
	private int animTick = 0;
	private int exitTick = 0;
	/**
	 * Eight rows of {x, y, tick}. Tick 0 means the node has not started, 1 to nodeSpacing*6 means
	 * it is animating and drawn, and anything above that means it has finished.
	 */
	private int[][] pathNodes;
	/**
	 * Number of frames each loading-icon frame is held; it is also the tick at which a node starts
	 * the next one.
	 */
	private byte nodeSpacing = 5;
	boolean pointerHeld = false;
	int pointerX = -1, pointerY = -1;

	public MainCanvas(boolean b) {
		super(false);
		this.setFullScreenMode(true);	// 将画布设置为全屏模式
		StageMenu stageMenu = new StageMenu((byte) 0);	// 关卡菜单引用
		stageMenu.recordStore = new RecordManager();
		// 没有存档时为每一关写入空记录
		if (stageMenu.recordStore.countRecords(Config.recordStoreName) < 1) {
			Vector vector = new Vector();
			System.out.println(("增加什么吗..........."));
			// The byte constructor skips layout and record loading, so loadedStages keeps its
			// initial 1 and exactly one empty int[2] record is written.
			for (int i = 0; i < stageMenu.loadedStages; ++i) {
				vector.addElement(new int[2]);
			}
			stageMenu.recordStore.saveAll(Config.recordStoreName, vector);
			stageMenu.recordStore.closeStore();
		}
		loadImages();	// 加载背景和加载动画图片
		engine = new MenuScreen(this);	// 主菜单实例
		state = 0;	// 初始为游戏菜单状态
		engine.state = 21;
		Thread thread = new Thread(this);	// 线程(游戏线程，不断重绘基本界面)
		thread.start();
		this.buildPath();	// 生成加载动画的路径点
	}

	// 总循环
	public final void run() {
		Graphics gInit = getGraphics();	// 返回一个Graphics对象，通过它可以在屏幕上显示输出基本图形
		// 死循环，不断刷新该界面
		while (true) {
			// Measures the previous pass from its start to now, including the sleep at its end.
			int FPS = (int) (1000L / (System.currentTimeMillis() - this.frameStart));	// 频率，fps
			System.out.println(("频率:") + FPS);
			this.frameStart = System.currentTimeMillis();
			// * 画布不支持的宽高
			if (this.getHeight() == Screen.width) {
				gInit = this.getGraphics();
				gInit.setClip(0, 0, this.getWidth(), this.getHeight());	// 设置裁剪区域为整个画布
				Graphics g = gInit;
				MainCanvas canvas = this;
				int width = this.getWidth();	// 画布宽度
				int height = this.getHeight();	// 画布高度
				g.setColor(0, 0, 0);	// 黑色
				g.fillRect(0, 0, width, height);	// 填充该值指定颜色的指定矩形
				g.setFont(Config.font);	// 将字体设置为该参数指定的字体
				g.setColor(16777215);	// 白色
				
				String line1 = "This game doesn’t support ";
				String line2 = "horizontal screen mode,please ";
				String line3 = "change to vertical screen mode.";
				
				int x = (width - Config.font.stringWidth(line1)) / 2;	// 字符串的像素宽度
				// Centers a block six line heights tall; the second line sits two line heights
				// below the first and the third two more below that.
				int y = (height - Config.font.getHeight() * 6) / 2;	// 字体行高
				g.drawString(line1, x, y, 0);	// 绘制字符串
				x = (width - Config.font.stringWidth(line2)) / 2;
				y += Config.font.getHeight() << 1;
				g.drawString(line2, x, y, 0);
				x = (width - Config.font.stringWidth(line3)) / 2;
				g.drawString(line3, x, y + (Config.font.getHeight() << 1), 0);
				canvas.flushGraphics();		// 刷新缓冲流
				canvas.unsupportedOrientation = true;	// 无法支持这种宽高
				
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// 竖屏时正常处理
				if (this.unsupportedOrientation) {
					// Refetches the Graphics once on returning from the warning branch, then
					// clears the flag so keyPressed handles keys again.
					gInit = this.getGraphics();
					this.unsupportedOrientation = false;
				}
				int keyStates = this.getKeyStates();		// 传递最近一次调用此方法时的键盘状态
				MainCanvas canvas = this;
				// Game logic is updated before the frame is cleared and drawn; in states 12 and 13
				// neither update is called.
				if (this.state == 1) {		// * 游戏关卡状态
					canvas.level.update();
				} else if (canvas.state == 0) {	// 游戏主菜单状态
					engine.updateState(keyStates);
				}
				
				Graphics g = gInit;
				g.setClip(0, 0, Screen.width, Screen.height);
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, Screen.width, Screen.height);

				switch (canvas.state) {
				case 0:		// 游戏主菜单状态
					engine.drawBackground(g);
					engine.drawScreen(g);
					break;

				case 1:		// 游戏关卡状态
					if (canvas.level != null) {
						canvas.level.draw(g);
					}
					break;

				case 12:
				case 13:
					// 切换过程中分步释放和加载资源
					switch (canvas.subState) {
					case 1: {
						if (canvas.animTick == 0) {
							engine.releaseRes(4);
							engine.releaseRes(9);
							StageMenu board = engine.board;
							System.out.println(("清空barrier的res"));
							board.numberImage = null;
							board.stageIcon = null;
							board.menuBackground = null;
							board.starImage = null;
							board.selectFrames = null;
						} else {
							canvas.level.loadImages(canvas.animTick);
						}
						break;
					}

					case 10: {
						if (canvas.animTick == 0) {
							canvas.level = null;
						} else {
							engine.board.handleEvent(canvas.animTick);
						}
					}
					}

					// State 12 lasts 56 frames (animTick 0 to 55) before becoming 13. State 13
					// holds six more frames via exitTick, then enters the level (state 1, music
					// on) or the menu (state 0, engine state 7) according to subState.
					if (canvas.state == 12) {
						++canvas.animTick;
						if (canvas.animTick > 55) {
							canvas.state = 13;
						}
					} else {
						++canvas.exitTick;
						if (canvas.exitTick > 5) {
							switch (canvas.subState) {
							case 1: {
								canvas.state = 1;
								engine.playMusic(true);
								break;
							}

							case 10: {
								canvas.state = 0;
								engine.state = 7;
							}
							}

							// Resetting both counters and every node tick lets the next transition
							// start again from animTick 0 with the first node.
							canvas.exitTick = 0;
							canvas.animTick = 0;
							int node = 0;
							while (node < canvas.pathNodes.length) {
								canvas.pathNodes[node][2] = 0;
								++node;
							}
						}
					}

					if (canvas.background != null) {
						int node = 0;
						// Advances node ticks. Node 0 starts first, and each node runs up to
						// nodeSpacing*6 ticks. When a node reaches nodeSpacing+1 it starts the
						// next node at 1, so the icons appear one after another along the path.
						while (node < canvas.pathNodes.length) {
							if (canvas.pathNodes[0][2] == 0) {
								canvas.pathNodes[0][2] = 1;
							} else if (canvas.pathNodes[node][2] > 0 && canvas.pathNodes[node][2] <= canvas.nodeSpacing * 6) {
								canvas.pathNodes[node][2]++;
								if (node != canvas.pathNodes.length - 1 && canvas.pathNodes[node][2] == canvas.nodeSpacing + 1) {
									canvas.pathNodes[node + 1][2] = 1;
								}
							}
							++node;
						}
						g.drawImage(canvas.background, 0, 0, 0);	// 画背景
						// The shift applies after the subtraction, so the word is centered
						// horizontally; its top sits at mid-height.
						g.drawImage(canvas.loadingWord, // 画加载文字
								Screen.width - canvas.loadingWord.getWidth() >> 1, Screen.height >> 1, 0);
						
						node = 0;
						while (node < canvas.pathNodes.length) {
							if (canvas.pathNodes[node][2] > 0 && canvas.pathNodes[node][2] <= canvas.nodeSpacing * 6) {
								int x = canvas.pathNodes[node][0];
								int y = canvas.pathNodes[node][1];
								int tick = canvas.pathNodes[node][2];
								// The icon is a strip of three frames: the clip shows one frame,
								// and the image is shifted left by (frame - 1) widths to bring
								// that frame into the clip.
								int frameWidth = canvas.loadingIcon.getWidth() / 3;
								g.setClip(x, y, frameWidth, canvas.loadingIcon.getHeight());
								// 帧序号先升后降: 1,2,3,3,2,1
								int frame = (tick + canvas.nodeSpacing - 1) / canvas.nodeSpacing;
								if (frame == 4) {
									frame = 3;
								} else if (frame == 5) {
									frame = 2;
								} else if (frame == 6) {
									frame = 1;
								}

								g.drawImage(canvas.loadingIcon, x - (frame - 1) * frameWidth, y, 0);
							}
							++node;
						}
					} else {
						// Without a background this pass draws nothing more; loadImages refills
						// whichever of the three images are null.
						canvas.loadImages();
					}
					break;
				}
				
				this.flushGraphics();
				this.frameEnd = System.currentTimeMillis();
				try {
					System.out.println(("画所用时间:") + (this.frameEnd - this.frameStart));
					// Sleeps for the rest of a 50 ms budget, so the loop runs at most about 20
					// frames a second; a slower frame gets no extra delay.
					if (this.frameEnd - this.frameStart < 50L) {
						Thread.sleep(50L - (this.frameEnd - this.frameStart));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void buildPath() {
		// Steps are measured in whole or partial frame sizes, and one frame is a third of the icon
		// strip's width.
		int iconWidth = this.loadingIcon.getWidth() / 3;
		int iconHeight = this.loadingIcon.getHeight();
		int startY = Screen.height / 3 - (iconHeight >> 1);
		Random random = engine.getRandom();
		// 每两个数为一步: 主方向和偏移方向 (1 左, 2 上, 3 右, 4 下)
		int[] dirs = new int[]{3, 4, 3, 2, 2, 1, 0, 4, 2, 3, 3, 2, 4, 3};
		this.pathNodes = new int[8][3];
		this.pathNodes[0][0] = 0;
		this.pathNodes[0][1] = startY;
		this.pathNodes[0][2] = 0;
		int step = 0;
		while (step < dirs.length / 2) {
			// jitter is 2 to 5, giving an offset of 2/8 to 5/8 of the icon size across the main
			// direction. For example, a 40-pixel-high icon moving right with offset down shifts 10
			// to 25 pixels down.
			int jitter = random.nextInt(4) + 2;
			switch (dirs[step << 1]) {
			case 1:
			case 3: {
				if (dirs[step << 1] == 1) {
					// Along the main direction a step covers three quarters of a frame, so
					// neighbouring icons overlap.
					this.pathNodes[step + 1][0] = this.pathNodes[step][0] - iconWidth * 3 / 4;
				} else {
					this.pathNodes[step + 1][0] = this.pathNodes[step][0] + iconWidth * 3 / 4;
				}
				if (dirs[(step << 1) + 1] == 2) {	// 向上
					this.pathNodes[step + 1][1] = this.pathNodes[step][1] - iconHeight * jitter / 8;
					break;
				}
				this.pathNodes[step + 1][1] = this.pathNodes[step][1] + iconHeight * jitter / 8;
				break;
			}
			case 2:
			case 4: {
				if (dirs[step << 1] == 2) {
					this.pathNodes[step + 1][1] = this.pathNodes[step][1] - iconHeight * 3 / 4;
				} else {
					this.pathNodes[step + 1][1] = this.pathNodes[step][1] + iconHeight * 3 / 4;
				}
				if (dirs[(step << 1) + 1] == 1) {
					this.pathNodes[step + 1][0] = this.pathNodes[step][0] - iconWidth * jitter / 8;
					break;
				}
				this.pathNodes[step + 1][0] = this.pathNodes[step][0] + iconWidth * jitter / 8;
				break;
			}
			// A main direction of 0 lands here: one full frame width right, plus a full icon
			// height and the jitter up or down.
			default: {
				this.pathNodes[step + 1][0] = this.pathNodes[step][0] + iconWidth;
				if (dirs[(step << 1) + 1] == 2) {
					this.pathNodes[step + 1][1] = this.pathNodes[step][1] - iconHeight - iconHeight * jitter / 8;
					break;
				}
				this.pathNodes[step + 1][1] = this.pathNodes[step][1] + iconHeight + iconHeight * jitter / 8;
				break;
			}
			}
			this.pathNodes[step + 1][2] = 0;
			++step;
		}
		// 水平居中整条路径
		int offsetX = Screen.width - (this.pathNodes[this.pathNodes.length - 1][0] + iconWidth) >> 1;
		int node = 0;
		while (node < this.pathNodes.length) {
			this.pathNodes[node][0] = this.pathNodes[node][0] + offsetX;
			++node;
		}
	}

	/**
	 * Restores a full-screen clip after partial clipped drawing.
	 */
	public static void clipToScreen(Graphics g) {
		g.setClip(0, 0, Screen.width, Screen.height);
	}
	
	// * 处理按键 
	protected final void keyPressed(int keyCode) {
		if (this.unsupportedOrientation) {	// 判断宽高
			return;
		}
		switch (this.state) {
		case 0:		// 游戏主菜单状态
			engine.handleKey(keyCode);
			return;
		case 1:		// 游戏关卡状态
		// State 10 is routed like state 1; keys arriving in the transition states 12 and 13 are
		// dropped.
		case 10:
			this.level.onKeyPressed(keyCode);
			break;
		}
	}

	protected final void pointerPressed(int x, int y) {
		switch (this.state) {
		case 0:
			engine.onPointerPressed(x, y);
			return;
		case 1:
		case 10:
			this.level.onPointerPressed(x, y);
			break;
		}
	}

	protected final void pointerDragged(int x, int y) {
		switch (this.state) {
		case 0:
			engine.onPointerDragged(x, y);
			return;
		case 1:
		case 10:
			this.level.onPointerDragged(x, y);
			break;
		}
	}

	protected final void pointerReleased(int x, int y) {
		switch (this.state) {
		case 0:
			engine.onPointerReleased(x, y);
			break;
		}
		// Pointer tracking is reset on every release whatever the state, leaving both coordinates
		// at -1.
		this.pointerHeld = false;
		this.pointerY = -1;
		this.pointerX = this.pointerY;
	}

	public final void showNotify() {
		if (this.state == 1) {
			// Restores the state saved by hideNotify, but a saved 0 becomes 3. Music restarts only
			// if the volume is nonzero and the restored state is not 3.
			this.level.gameState = this.level.savedState;
			if (this.level.gameState == 0) {
				this.level.gameState = 3;
			}
			if (engine.volumeLevel != 0 && this.level.gameState != 3) {
				engine.playMusic(true);
			}
		} else if (this.state == 13 || this.state == 12) {
			if (engine.savedVolume != 0) {
				engine.volumeLevel = engine.savedVolume;
			}
			if (this.level != null) {
				this.level.gameState = this.level.savedState;
			}
		}
		super.showNotify();
	}

	public final void hideNotify() {
		if (this.state == 1) {
			// Saves the level state and records when the pause began if it was 0. Then it stops
			// music and forces state 3; showNotify reverses this.
			this.level.savedState = this.level.gameState;
			if (this.level.gameState == 0) {
				this.level.pauseStart = System.currentTimeMillis();
			}
			if (engine.volumeLevel != 0) {
				engine.playMusic(false);
			}
			this.level.gameState = 3;
		} else if ((this.state == 13 || this.state == 12) && engine.volumeLevel != 0) {
			engine.savedVolume = engine.volumeLevel;
			engine.volumeLevel = 0;
			if (this.level != null) {
				this.level.savedState = 1;
				this.level.gameState = 3;
			}
		}
		super.hideNotify();
	}

	private void loadImages() {
		// Each image loads only when its field is null, so repeated calls reload just what is
		// missing.
		if (this.background == null) {
			this.background = GameUtil.loadImage("/gameback.png");
		}
		if (this.loadingIcon == null) {
			this.loadingIcon = GameUtil.loadImage("/loading_icon.png");
		}
		if (this.loadingWord == null) {
			this.loadingWord = GameUtil.loadImage("/loading_word.png");
		}
	}
}
