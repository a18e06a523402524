package unnamed;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {

	public Graphics g;
	public Image[] images = new Image[151];
	public Image[] bgImages = new Image[4];
	public Image[] iconImages = new Image[16];
	public Player[] players = new Player[19];

	/**
	 * Slot 1 plays track as looping music and slot 2 as a one-shot. Nothing plays while gamePhase
	 * is 0, or when counter is 20 or 21 and track is 5.
	 */
	public final void playSound(int slot, int track) {
		if (gamePhase == 0) {
			return;
		}
		if (counter != 20 && counter != 21 || track != 5) {
			if (counter / 10 == 6) {
				if (track == 4) {
					return;
				}
				if (track == 6) {
					return;
				}
				if (track == 9) {
					return;
				}
			}
			if (counter == 12) {
				if (track == 4) {
					return;
				}
				if (paused2) {
					if (track == 5) {
						return;
					}
					if (gamePhase == 2) {
						if (track == 10) {
							return;
						}
						if (track == 17) {
							return;
						}
						if (track == 9) {
							return;
						}
						if (gameState == 22 && track == 6) {
							return;
						}
					}
				}
			}
			// 400 is Player.STARTED
			if (track == 4 && gameState == 3 && players[8] != null && players[8].getState() == 400) {
				return;
			}
			// Tracks outside this list are dropped as one-shots in phase 2 and as music in phase
			// 3. Listed tracks pass in either phase.
			if (track != 6 && track != 4 && track != 8 && track != 15 && track != 16 && track != 18 && track != 13
					&& track != 10 && track != 17 && track != 14 && track != 1 && track != 2 && track != 9
					&& track != 12) {
				if (gamePhase == 2 && slot == 2) {
					return;
				}
				if (gamePhase == 3 && slot == 1) {
					return;
				}
			}
			// Music first stops both slots so only one track sounds at a time. Playback failures
			// are swallowed, so a missing resource just leaves silence.
			try {
				if (slot == 1) {
					stopSlot(2);
					stopSlot(3);
					playPlayer(track, true);
					soundSlotCurrent = track;
				} else if (slot == 2) {
					// On counter groups 2, 6 and 13 the previous one-shot keeps playing unless
					// this track must be loaded first.
					if (counter / 10 != 2 && counter / 10 != 6 && counter / 10 != 13) {
						stopSlot(3);
					} else if (players[track] == null) {
						stopSlot(3);
					}
					playPlayer(track, false);
					soundSlotOther = track;
				}
				return;
			} catch (Exception ignored) {
				return;
			}
		}
	}

	/**
	 * Cycles gamePhase 0 -> 2 -> 3 -> 0. Any other value, including the initial 1, is left
	 * unchanged.
	 */
	public final void advanceState() {
		if (gamePhase == 0) {
			gamePhase = 2;
			playSound(2, 8);
			return;
		}
		if (gamePhase == 2) {
			gamePhase = 3;
			stopSlot(3);
			playSound(2, 7);
			return;
		}
		// The short sleeps around the stops give running players time to settle before sound is
		// switched off.
		if (gamePhase == 3) {
			try {
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
			stopSlot(3);
			stopSlot(2);
			try {
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
			gamePhase = 0;
		}
	}

	public final void toggleVibrate() {
		if (mediaToggleFlag == 0) {
			// The flag is set before vibrate() because vibrate() does nothing unless it is 1, so
			// the 400 ms buzz confirms switching on.
			mediaToggleFlag = 1;
			vibrate(400);
		} else {
			mediaToggleFlag = 0;
		}
		openRecords();
		saveIntRecord(13, mediaToggleFlag);
		closeRecords();
	}

	public final void selectItem() {
		goalScore = bonusScore;
		openRecords();
		saveIntRecord(1, goalScore);
		closeRecords();
	}

	public final void gotoGameScreen(int screen) {
		if (counter != 6) {
			System.gc();
		}
		switch (screen) {
		case 2:
			setCommandLabels("OK", (String) null);
			setFillColor(0, 36, 170);
			break;
		case 3:
			setCommandLabels(gameStrings[64], gameStrings[10]);
			messages.removeAllElements();
			aiMode = 0;
			setFillColor(0, 36, 170);
			// Set before playSound so its gameState checks already see the new screen. Cases 17,
			// 23 and 28 do the same.
			gameState = screen;
			releasePlayer(3);
			playSound(2, 8);
			if (aiEnabled && isConnected()) {
				disconnect();
			}
			break;
		case 4:
			setCommandLabels(gameStrings[63], gameStrings[23]);
			break;
		case 5:
		case 6:
			menuCols = 0;
			cellSize = helpLines.length;
			if (screen == 6) {
				cellSize = aboutLines.length;
			}
			setCommandLabels(null, gameStrings[20]);
			break;
		case 7:
			for (int i = 0; i < 4; i++) {
				maxBombs[i] = 1;
				blastRange[i] = 2;
				powerFlags[i] = 0;
				playerScore[i] = 0;
			}
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 8:
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 9:
			setCommandLabels(gameStrings[63], gameStrings[23]);
			break;
		case 12:
			setCommandLabels(null, " ");
			messages.removeAllElements();
			break;
		case 14:
			setCommandLabels(null, gameStrings[11]);
			playSound(1, 3);
			break;
		case 15:
			for (int i = 0; i < 4; i++) {
				animFrame2[i] = 0;
				playerAlive2[i] = false;
			}
			setCommandLabels(gameStrings[20], (String) null);
			// falls through
		case 17:
			gameState = screen;
			stopSlot(2);
			playSound(2, 18);
			if (!aiEnabled) {
				// Only non-AI games count. activePlayer 1..4 bumps counters[activePlayer - 1] and
				// persists it in record 11. activePlayer 0 bumps failCount, which is not saved.
				if (activePlayer > 0) {
					counters[activePlayer - 1]++;
					openRecords();
					saveIntArray(11, counters);
					closeRecords();
				} else {
					failCount++;
				}
			}
			setCommandLabels((String) null, (String) null);
			break;
		case 16:
			// The old background is dropped and collected before loading, so two large images
			// never coexist. The first player with bounds 0 picks "/lose_<i>.png". If loading
			// fails, bgImages[0] stays null.
			if (aiEnabled) {
				if (bgImages[0] != null) {
					bgImages[0] = null;
				}
				System.gc();
				for (int i = 0; i < 4; i++) {
					if (bounds[i] == 0) {
						String var4 = "/lose_" + i + ".png";
						try {
							bgImages[0] = Image.createImage(var4);
						} catch (Exception ignored) {
						}
						break;
					}
				}
			}
			playSound(2, 13);
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 18:
			if (aiEnabled) {
				if (bgImages[0] != null) {
					bgImages[0] = null;
				}
				System.gc();
				if (bounds[activePlayer] != 0) {
					for (int j = 0; j < 4; j++) {
						if (bounds[j] == 0) {
							String var5 = "/lose_" + j + ".png";
							try {
								bgImages[0] = Image.createImage(var5);
							} catch (Exception ignored) {
							}
							break;
						}
					}
				} else {
					// activePlayer indexes images 146..150, so it must stay within 0..4 for the
					// 151-entry array.
					bgImages[0] = images[146 + activePlayer];
				}
			}
			if (bounds[activePlayer] == 0) {
				playSound(2, 15);
			} else {
				playSound(2, 2);
			}
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 19:
			if (bgImages[0] != null) {
				bgImages[0] = null;
			}
			System.gc();
			bgImages[0] = images[146 + activePlayer];
			playSound(2, 16);
			break;
		case 20:
			setCommandLabels((String) null, (String) null);
			messages.removeAllElements();
			break;
		case 21:
			playSound(1, 0);
			setCommandLabels(null, gameStrings[11]);
			break;
		case 22:
			isLoading = false;
			if (aiEnabled) {
				sendToAll(1, 2);
			}
			setCommandLabels(gameStrings[64], (String) null);
			setFillColor(0, 36, 170);
			// gameLevel keeps the screen being left, because gameState is overwritten at the end.
			// Cases 52 and 54 do the same.
			gameLevel = gameState;
			stopSlot(2);
			playSound(2, 9);
			break;
		case 23:
			gameState = screen;
			stopSlot(2);
			playSound(2, 12);
			setCommandLabels((String) null, (String) null);
			messages.removeAllElements();
			break;
		case 24:
			openRecords();
			saveIntRecord(6, 0);
			closeRecords();
			setCommandLabels(gameStrings[20], (String) null);
			setFillColor(0, 0, 0);
			messages.removeAllElements();
			break;
		case 28:
			gameState = screen;
			stopSlot(2);
			playSound(2, 13);
			setCommandLabels((String) null, (String) null);
			playerAlive2[0] = false;
			break;
		case 29:
			playSound(2, 14);
			messages.removeAllElements();
			break;
		case 30:
			setCommandLabels(gameStrings[64], (String) null);
			setFillColor(0, 0, 0);
			break;
		case 32:
			stopSlot(2);
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 50:
			confirming = false;
			setFillColor(0, 36, 170);
			setCommandLabels(gameStrings[108], gameStrings[109]);
			break;
		case 51:
			setFillColor(0, 36, 170);
			setCommandLabels(gameStrings[64], (String) null);
			break;
		case 52:
			setFillColor(0, 0, 0);
			fillColorRect(g, 0, 0, canvasWidth, screenHeight);
			gameLevel = gameState;
			setCommandLabels(gameStrings[110], gameStrings[111]);
			break;
		case 53:
			setFillColor(0, 36, 170);
			nameCursor = "";
			nameLength = 0;
			nameIndex = 0;
			if (!historyLoaded && fxNames == null) {
				historyLoaded = fxNames == null;
			}
			if (nameLength > 0) {
				setCommandLabels(gameStrings[20], gameStrings[117]);
				break;
			}
			setCommandLabels(gameStrings[20], gameStrings[83]);
			break;
		case 54:
			gameLevel = gameState;
			setCommandLabels(null, gameStrings[83]);
			break;
		case 55:
		case 56:
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 57:
		case 58:
			setFillColor(0, 36, 170);
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 60:
			setCommandLabels(gameStrings[64], gameStrings[23]);
			break;
		case 61:
			foundNames.removeAllElements();
			bufferedMessages.removeAllElements();
			setCommandLabels(null, gameStrings[83]);
			break;
		case 62:
			setCommandLabels((String) null, (String) null);
			break;
		case 63:
			stopSlot(2);
			if (aiEnabled && isConnected()) {
				disconnect();
			}
			setCommandLabels(gameStrings[20], (String) null);
			break;
		case 65:
			setCommandLabels(gameStrings[108], gameStrings[109]);
			break;
		case 98:
			setCommandLabels(gameStrings[108], gameStrings[109]);
			break;
		case 99:
			stopSlot(2);
			stopSlot(3);
			setCommandLabels((String) null, (String) null);
			break;
		default:
			break;
		}
		// Every switch resets animation and frame counters. The draw methods repaint the full
		// screen only when frameCounter reaches 1, so each new screen starts with a full redraw.
		System.gc();
		gameState = screen;
		animFrame = 0;
		frameCounter = 0;
		focusIndex2 = -1;
		focusSub = -1;
		nextFrame = frameCounter + 1;
	}

	public final void hideNotify() {
		// bannerY -10 disables all pause and resume handling.
		if (bannerY == -10) {
			return;
		}
		try {
			// A positive bannerY makes playPlayer skip music and keepPlayers() release players
			// while counter is 12.
			bannerY = 100;
			resetInput();
			stopSlot(2);
			stopSlot(3);
			if (gameState == 28) {
				if (animFrame < 30) {
					isLoading = true;
				} else if (bombsOwned >= 0) {
					isLoading = true;
				}
			}
			if (gameState == 12 || gameState == 13 || gameState == 20) {
				isLoading = true;
			}
			if (gameState == 14 || gameState == 21) {
				gotoGameScreen(22);
			}
		} catch (Exception ignored) {
		}
	}

	public final void showNotify() {
		if (bannerY == -10) {
			return;
		}
		frameCounter = 0;
		if (gameOver && (gameState == 0 || gameState == 1 || gameState == 8 || gameState == 20 || gameState == 28
				|| gameState == 29)) {
			// bannerY 1 makes the next playPlayer call return once without playing, then clears
			// it.
			bannerY = 1;
			return;
		}
		bannerY = 0;
	}

	public final void drawMenu() {
		int top = 115 + offsetTop;
		// screenHeight * 240 / 240 is just screenHeight. With screenHeight 320, offsetTop 0 and 5
		// items, rows are (320 - 115) / 5 = 41 apart. itemCount must be nonzero.
		int rowHeight = (screenHeight * 240 / 240 - top) / itemCount;
		if (frameCounter == 1) {
			drawBackground(g);
			for (int i = 0; i < itemCount; i++) {
				drawTextChars(g, itemLabels[i], 64, top + i * rowHeight);
			}
		}
		drawSelector(g, 34, top + animFrame * rowHeight);
	}

	public final void drawBackground(Graphics graphics) {
		fillColorRect(graphics, 0, 0, canvasWidth, screenHeight);
		int i = 6;
		// shorter screens move the title image up
		if (canvasHeight < 172) {
			i -= (172 - canvasHeight) / 2;
		}
		i += offsetTop / 2;
		if (i < 0) {
			i = 0;
		}
		drawIndexedImage(graphics, images, 0, (screenWidth - getImageWidth(images, 0)) / 2, i);
	}

	public final void drawOptions(Graphics graphics) {
		// Precedence makes this smallScreen ? 28 : (30 + adj + 4), so rows are 28 apart on small
		// screens, otherwise 38 on screen 32 and 32 elsewhere. c works out to menuCursor - 2.
		int c = 8 + menuCursor - 10;
		int d = smallScreen ? 28 : 30 + (gameState == 32 ? 4 : -2) + 4;
		if (frameCounter == 1 || frameCounter == 4) {
			drawBackground(graphics);
			if (gameState == 3) {
				int shift = canvasHeight < 172 ? (172 - canvasHeight) / 2 : 0;
				drawImageAligned(graphics, images, 122, 8 + menuCursor + 146 - 10, 98 + offsetTop - shift);
				drawIndexedImage(graphics, iconImages, 5, c + 192 - 10 - getImageWidth(iconImages, 5) / 2,
						212 + offsetTop - shift * 2 + 8);
				drawNumber(graphics, c + 192 - 10 + 31, 234 + offsetTop - shift * 2 + 15, goalScore, 7);
				drawTextWithStyle(graphics, gameStrings[65], c + 32, 113 + offsetTop - shift, 1);
				drawTextWithStyle(graphics, gameStrings[59], c + 32, 113 + 1 * d + offsetTop - shift, 4);
				drawTextWithStyle(graphics, gameStrings[24], c + 32, 113 + 2 * d + offsetTop - shift, 2);
				drawTextWithStyle(graphics, gameStrings[61], c + 32, 113 + 3 * d + offsetTop - shift, 2);
				drawTextWithStyle(graphics, gameStrings[10], c + 32, 113 + 4 * d + offsetTop - shift, 3);
				drawSelector(graphics, c + 5, 113 + animFrame * d + offsetTop - shift);
			} else if (gameState == 32) {
				drawTextWithStyle(graphics, gameStrings[66], c + 32, 117 + offsetTop, 1);
				int style = matchPhase != 0 && matchPhase != 30 ? 1 : 6;
				drawTextWithStyle(graphics, gameStrings[67], c + 32, 117 + d + offsetTop, style);
				drawTextWithStyle(graphics, gameStrings[68], c + 32, 117 + 2 * d + offsetTop, 1);
				drawTextWithStyle(graphics, gameStrings[69], c + 32, 117 + 3 * d + offsetTop, 1);
				drawSelector(graphics, c + 5, 117 + animFrame * d + offsetTop);
			}
		}
		int selectorShift = canvasHeight < 172 ? (172 - canvasHeight) / 2 : 0;
		drawSelector(graphics, c + 5, (gameState == 3 ? 113 - selectorShift : 117) + animFrame * d + offsetTop);
	}

	public final void drawStatus() {
		if (frameCounter == 1) {
			drawBackground(g);
			drawIndexedImage(g, iconImages, 14, (screenWidth * 5 / 4 - getImageWidth(iconImages, 14)) / 2,
					6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
			String prefix = new StringBuffer().append(gameStrings[0]).append(": ").toString();
			String string;
			if (gamePhase == 2) {
				string = new StringBuffer().append(prefix).append(gameStrings[3]).toString();
			} else if (gamePhase == 3) {
				string = new StringBuffer().append(prefix).append(gameStrings[4]).toString();
			} else {
				string = new StringBuffer().append(prefix).append(gameStrings[2]).toString();
			}
			drawTextChars(g, string, 44, 140 + offsetTop);
			drawCheckboxAt(g, 44, 174 + offsetTop, mediaToggleFlag == 1);
			drawTextChars(g, gameStrings[62], 74, 174 + offsetTop);
		}
		drawSelector(g, 16, 140 + animFrame * 34 + offsetTop);
	}

	public final void drawConfirm() {
		if (frameCounter == 1) {
			drawBackground(g);
			drawTextChars(g, gameStrings[10], (screenWidth * 5 / 4 - getTextWidth(gameStrings[10])) / 2,
					6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
			String c = new StringBuffer().append(gameStrings[10]).append("?").toString();
			drawTextChars(g, c, 36, 184 + offsetTop);
		}
	}

	public final void drawPage(boolean next) {
		if (frameCounter == 1) {
			// A page scrolled somewhere in the middle only clears the text area. The top, the end
			// and the next flag repaint the whole background.
			if (!next && menuCols != 0 && menuCols != cellSize - visibleRows) {
				if (menuCols == 0) {
					fillRectClipped(g, 0, 124, screenWidth * 240 / 240,
							(visibleRows * buttonState + 22 + 3) * 240 / 240 + 1);
					drawTextChars(g, gameStrings[24], (screenWidth * 5 / 4 - getTextWidth(gameStrings[24])) / 2,
							6 + getImageHeight(images, 0) - 4 + offsetTop / 2);
				} else {
					fillRectClipped(g, 0, 146, screenWidth * 240 / 240,
							(visibleRows * buttonState + 22 + 3) * 240 / 240);
				}
			} else {
				drawBackground(g);
				drawTextChars(g, gameState == 5 ? gameStrings[24] : gameStrings[61],
						(screenWidth * 5 / 4 - getTextWidth(gameStrings[24])) / 2,
						6 + getImageHeight(images, 0) - 4 + offsetTop / 2 + (compactLayout ? -8 : 0));
			}
			// arrow up when the page is scrolled
			if (menuCols != 0) {
				drawIndexedImage(g, images, 90, (screenWidth - getImageWidth(images, 90)) / 2, 124);
			}
			g.setColor(255, 255, 255);
			// menuCols is the first visible line and cellSize the line count. The loop stops at
			// the end of the list, so a short last page draws fewer rows.
			for (int nu = 0; nu < visibleRows && menuCols + nu != cellSize; nu++) {
				int y = (146 + nu * buttonState) * 240 / 240;
				if (gameState == 6) {
					drawShadowedText(g, aboutLines[menuCols + nu],
							(canvasWidth - font.stringWidth(aboutLines[menuCols + nu])) / 2, y);
				} else {
					int textX = getImageWidth(images, 100) * 240 / 240 + 12;
					// "$n$text" draws icon n before the text
					if (helpLines[menuCols + nu].indexOf("$") == 0) {
						try {
							int end = helpLines[menuCols + nu].indexOf("$", 1);
							int icon = 100 + Integer.parseInt(helpLines[menuCols + nu].substring(1, end));
							drawImageAligned(g, images, icon, 14, y * 240 / 240 + 2);
							drawShadowedText(g,
									helpLines[menuCols + nu].substring(end + 1, helpLines[menuCols + nu].length()),
									10 + textX, y);
						} catch (Exception ignored) {
						}
					} else if (helpLines[menuCols + nu].indexOf("\u00a7") == 0) {
						drawShadowedText(g, helpLines[menuCols + nu].substring(1, helpLines[menuCols + nu].length()),
								10 + textX, y);
					} else {
						drawShadowedText(g, helpLines[menuCols + nu],
								(canvasWidth - font.stringWidth(helpLines[menuCols + nu])) / 2, y);
					}
				}
			}
			g.setColor(0, 255, 173);
			int c = 146 + visibleRows * buttonState + 2;
			// arrow down when more lines follow
			if (menuCols < cellSize - visibleRows) {
				drawIndexedImage(g, images, 91, (screenWidth - getImageWidth(images, 90)) / 2, c);
			}
		}
	}

	public final void exitApp() {
		// gameState -1 is set first, so code still running sees the app as closing before the
		// players stop.
		gameState = -1;
		stopSlot(3);
		stopSlot(2);
		Thread.yield();
		((MIDlet) SB.getInstance()).notifyDestroyed();
		Thread.yield();
	}

	public final void playerUpdate(Player player, String string, Object object) {
	}

	public final void checkMusicEnd() {
		if (soundSlotCurrent == -1) {
			return;
		}
		if (players[soundSlotCurrent] == null) {
			return;
		}
		try {
			// restart the music once it has stopped
			if (gamePhase == 2 && frameCounter - lastPlayFrame > 10 && players[soundSlotCurrent].getState() != 400) {
				playSound(1, soundSlotCurrent);
			}
		} catch (Exception ignored) {
		}
	}

	public final void loadPlayer(int id) {
		try {
			// Loads "/<id>.mid". If creation fails players[id] stays null, and the later calls on
			// it in playPlayer throw and are swallowed.
			InputStream inputStream = getClass().getResourceAsStream("/".concat(String.valueOf(id)).concat(".mid"));
			players[id] = Manager.createPlayer(inputStream, "audio/midi");
			try {
				players[id].addPlayerListener(this);
				players[id].realize();
				players[id].prefetch();
				// Reapplies volumeLevel to every loaded player, including this new one.
				setVolume(volumeLevel);
			} catch (Exception ignored) {
			}
			inputStream.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Slot 2 releases the looping track started by playSound(1, ...) and slot 3 the one-shot from
	 * playSound(2, ...). The numbers do not match playSound's slot argument.
	 */
	final void stopSlot(int slot) {
		if (slot == 2) {
			releasePlayer(soundSlotCurrent);
		} else if (slot == 3) {
			releasePlayer(soundSlotOther);
		}
	}

	/**
	 * Always stops the player. It is closed and its slot nulled only when keepPlayers() is true,
	 * so the next playPlayer reloads it from the resource; otherwise it stays prefetched. A
	 * negative id (no sound recorded yet) or empty slot is ignored.
	 */
	final void releasePlayer(int i) {
		if (i < 0) {
			return;
		}
		if (players[i] == null) {
			return;
		}
		try {
			players[i].stop();
			if (keepPlayers()) {
				players[i].deallocate();
				players[i].close();
				players[i] = null;
				if (counter / 10 != 6) {
					System.gc();
				}
			}
		} catch (Exception ignored) {
		}
	}

	public final boolean keepPlayers() {
		if (counter / 10 != 2 && counter != 50 && counter / 10 != 6 && counter != 11 && counter != 14
				&& (counter != 12 || bannerY <= 0) && counter / 10 != 9 && counter / 10 != 3 && counter != 46) {
			return false;
		}
		return true;
	}

	public final void playPlayer(int id, boolean b) {
		if (gameOver && bannerY == 1) {
			bannerY = 0;
			return;
		}
		// On counter 51 only the first request plays, until lastPlayFrame is cleared elsewhere.
		if (counter == 51 && lastPlayFrame != 0) {
			return;
		}
		if (counter == 12 && bannerY > 0) {
			return;
		}
		lastPlayFrame = frameCounter;
		if (players[id] == null) {
			loadPlayer(id);
		}
		try {
			// -1 loops indefinitely (music); 1 plays once (one-shot).
			players[id].setLoopCount(b ? -1 : 1);
		} catch (Exception ignored) {
		}
		try {
			if (counter == 12) {
				Thread.sleep(80L);
			}
			// Counters 11, 12 and 14 rewind to the start, except on screen 22.
			if ((counter == 12 || counter == 11 || counter == 14) && gameState != 22) {
				try {
					players[id].setMediaTime(0L);
				} catch (Exception ignored) {
				}
			}
			if (counter == 12) {
				Thread.sleep(80L);
			}
			players[id].start();
			if (b) {
				Thread.sleep(10L);
			} else if (counter / 10 == 6 && b) {
				Thread.sleep(600L);
			}
		} catch (Exception ignored) {
		}
	}

	public final void setVolume(int level) {
		// Without hasExtraInfo no volume control is touched. The level is in VolumeControl's
		// 0..100 range.
		if (!hasExtraInfo) {
			return;
		}
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					VolumeControl volumeControl = (VolumeControl) (((Controllable) players[i]).getControl("VolumeControl"));
					if (volumeControl != null) {
						volumeControl.setLevel(level);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void vibrate(int milis) {
		if (mediaToggleFlag != 1) {
			return;
		}
		try {
			SB.getInstance().display.vibrate(milis);
		} catch (Exception ignored) {
		}
	}

	/**
	 * power(3, 4) = 81. A negative b also returns 1, and large results wrap silently in int.
	 */
	public final int power(int a, int b) {
		if (b == 0) {
			return 1;
		}
		int result = 1;
		for (int i = 0; i < b; i++) {
			result *= a;
		}
		return result;
	}

	/**
	 * Maps a signed byte to 0..255, e.g. -1 -> 255 and -128 -> 128.
	 */
	public final int toUnsigned(byte a) {
		if (a >= 0) {
			return a;
		}
		return 128 + (a + 128);
	}

	static int counter = 0;
	static int mode;
	static int actionKind;
	static int actionArg;
	static int focusIndex;
	static int lastTick;
	static boolean aiEnabled;
	static int[] bounds;
	static int[] pendingCells;
	static boolean paused2 = false;
	static boolean gameOver = false;
	static final boolean debugMode;
	static int focusIndex2;
	static int focusSub;
	static final boolean isColorScreen;
	static boolean hasExtraInfo;
	static int frameCounter3;
	static String charset;
	TextResource config;
	static int itemCount;
	static String[] itemLabels;
	static final String[] buttonLabels;
	static boolean compactLayout;
	public static String[] helpLines;
	public static String[] aboutLines;
	public static int menuCols;
	public static int visibleRows;
	public static int cellSize;
	public static int buttonState;
	static Graphics offscreenGraphics;
	static int lastFrame;
	static int lastState;
	static byte[][] levelMap;
	static int fadeCounter;
	static int fadeStep;
	static final int frameDelay;
	static int tickCount;
	static RecordStore recordStore;
	static int frameCounter;
	static int bannerY;
	static boolean isLoading;
	static int canvasWidth;
	static int canvasHeight;
	static int screenHeight;
	static int screenWidth;
	static int offsetTop;
	static int menuCursor;
	static boolean smallScreen;
	static String[] gameStrings;
	public int gamePhase = 1;
	public int soundSlotCurrent = -1;
	public int soundSlotOther = -1;
	public int volumeLevel = 50;
	static int lastPlayFrame;
	public int mediaToggleFlag = 1;
	public Font font;
	public Vector messages = new Vector();
	public int animFrame;
	public int gameState = 0;
	public int gameLevel;
	public int bonusScore;
	public int goalScore;
	public int aiMode;
	public int bombsOwned;
	public int failCount;
	public int[] counters;
	public int[] powerFlags = new int[4];
	public int[] blastRange = new int[4];
	public int[] maxBombs = new int[4];
	public int[] animFrame2 = new int[4];
	public boolean[] playerAlive2 = new boolean[4];
	public int[] playerScore = new int[4];
	public int activePlayer;
	public int matchPhase;
	static int nextFrame;
	static boolean historyLoaded;
	static int nameLength;
	static int nameIndex;
	static String[] fxNames;
	static String nameCursor;
	static boolean confirming;
	static Vector foundNames;
	static Vector bufferedMessages;

}
