package unnamed;

import tellevan.DeviceSearcher;
import tellevan.PeerConnection;
import tellevan.ServerListener;
import tellevan.ServiceClient;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements PlayerListener, CommandListener {
	static int counter = 0;
	static String platformName;
	static int mode;
	static int actionKind;
	static int actionArg;
	static int statusValue;
	static int lastTick;
	static boolean paused;
	static int[] bounds;
	static final boolean debugMode;
	static boolean soundEnabled;
	static int menuIndex;
	static final boolean isColorScreen;
	static int[] scores;
	static int[] positions;
	static int tickCount;
	static int hintCount;
	static int gameState2;
	GameEngine engine;
	public static int sharedValue;
	static byte[][] levelMap;
	static Image iconImage;
	static RecordStore recordStore;
	static int frameCounter;
	static int layoutHeight;
	static int screenWidth;
	static int itemCount;
	static int scrollOffset;
	static int baseY;
	static String[] texts;
	public Graphics graphics;
	public Image[] images = new Image[151];
	public int keyMask = 0;
	public int heldKeys = 0;
	public Font font;
	public Vector messages = new Vector();
	public Random random;
	public int gameState = 0;

	static Command backCommand;
	static Command backCommand2;

	// Bit flags of the keys currently held down
	static int currentMenu;

	// Key code sequences that unlock hidden features
	static final int[] cheatSequence1;
	static final int[] cheatSequence2;
	static final int[] cheatSequence3;
	static final int[] cheatSequence4;
	static final int[] cheatSequence5;
	static int animCounter0;
	static int animCounter1;
	static int animCounter2;
	static int animCounter3;
	static int animCounter4;
	static boolean animFlag0;
	static boolean animFlag1;
	static boolean animFlag2;
	static boolean animFlag3;
	static boolean animFlag4;

	//Bluetooth
	static DeviceSearcher btManager;
	static ServerListener sceneLoader;
	static ServiceClient audioPlayer;
	static long elapsedTime;
	static Vector pendingEvents;
	static Vector foundServices;
	static Vector foundNames;
	static Vector bufferedMessages;
	static int selectedDeviceIndex;
	static int hostAttempts;

	public final void keyPressed(int keyCode) {
		int digit = keyCodeToDigit(keyCode);
		// Key 10 or -10 arms the pause. The next digit key is stored in lastTick and consumed, so
		// it skips the sequences and sets no key bit.
		if (keyCode == 10 || keyCode == -10) {
			paused = true;
		} else if (digit != -1 && paused) {
			lastTick = digit;
			paused = false;
			return;
		} else {
			paused = false;
		}

		// Advance each cheat sequence on a matching key, restart it otherwise
		if (!animFlag0 && keyCode == cheatSequence1[animCounter0]) {
			animCounter0++;
			if (animCounter0 == cheatSequence1.length) {
				animFlag0 = true;
			}
		} else {
			animCounter0 = 0;
		}

		if (!animFlag1 && keyCode == cheatSequence2[animCounter1]) {
			animCounter1++;
			if (animCounter1 == cheatSequence2.length) {
				animFlag1 = true;
			}
		} else {
			animCounter1 = 0;
		}

		if (!animFlag2 && keyCode == cheatSequence3[animCounter2]) {
			animCounter2++;
			if (animCounter2 == cheatSequence3.length) {
				animFlag2 = true;
			}
		} else {
			animCounter2 = 0;
		}

		if (!animFlag3 && keyCode == cheatSequence4[animCounter3]) {
			animCounter3++;
			if (animCounter3 == cheatSequence4.length) {
				animFlag3 = true;
			}
		} else {
			animCounter3 = 0;
		}

		if (!animFlag4 && keyCode == cheatSequence5[animCounter4]) {
			animCounter4++;
			if (animCounter4 == cheatSequence5.length) {
				animFlag4 = true;
			}
		} else {
			animCounter4 = 0;
		}

		// The soft key's command label decides which soft key bit the press sets. texts[20] counts
		// as the right key in states 5 and 6 and as the left key otherwise.
		if (keyCode == hintCount || keyCode == gameState2) {
			String label = null;
			if (keyCode == hintCount && backCommand != null) {
				label = backCommand.getLabel();
			}

			if (keyCode == gameState2 && backCommand2 != null) {
				label = backCommand2.getLabel();
			}

			// If no command is attached to that soft key, the press is ignored and no bit is set.
			if (label == null) {
				return;
			}

			if (label.equals(texts[20])) {
				if (gameState == 5 || gameState == 6) {
					keyCode = gameState2;
				} else {
					keyCode = hintCount;
				}
			}

			if (label.equals(texts[9])) {
				keyCode = hintCount;
			}

			if (label.equals(texts[64])) {
				keyCode = hintCount;
			}

			if (label.equals(texts[63])) {
				keyCode = hintCount;
			}

			if (label.equals(texts[108])) {
				keyCode = hintCount;
			}

			if (label.equals(texts[110])) {
				keyCode = hintCount;
			}

			if (label.equals(texts[23])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[21])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[83])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[117])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[11])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[10])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[109])) {
				keyCode = gameState2;
			}

			if (label.equals(texts[111])) {
				keyCode = gameState2;
			}
		}
		
		mapKeyState(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		mapKeyState(keyCode, false);
	}

	private final int mapKeyState(int keyCode, boolean pressed) {
		// Digit keys 0-9 set bit 1<<digit, * sets 1024 and # sets 2048. Release clears the bit
		// with its complement, for example -3 == ~2.
		switch (keyCode) {
			case 48:
				if (pressed) {
					currentMenu |= 1;
				} else {
					currentMenu &= -2;
				}
				return 0;
			case 49:
				if (pressed) {
					currentMenu |= 2;
				} else {
					currentMenu &= -3;
				}
				return 10;
			case 50:
				if (pressed) {
					currentMenu |= 4;
				} else {
					currentMenu &= -5;
				}
				return 2;
			case 51:
				if (pressed) {
					currentMenu |= 8;
				} else {
					currentMenu &= -9;
				}
				return 10;
			case 52:
				if (pressed) {
					currentMenu |= 16;
				} else {
					currentMenu &= -17;
				}
				return 4;
			case 53:
				if (pressed) {
					currentMenu |= 32;
				} else {
					currentMenu &= -33;
				}
				return 5;
			case 54:
				if (pressed) {
					currentMenu |= 64;
				} else {
					currentMenu &= -65;
				}
				return 6;
			case 55:
				if (pressed) {
					currentMenu |= 128;
				} else {
					currentMenu &= -129;
				}
				return 7;
			case 56:
				if (pressed) {
					currentMenu |= 256;
				} else {
					currentMenu &= -257;
				}
				return 8;
			case 57:
				if (pressed) {
					currentMenu |= 512;
				} else {
					currentMenu &= -513;
				}
				return 9;
			case 42:
				if (pressed) {
					currentMenu |= 1024;
				} else {
					currentMenu &= -1025;
				}
				return 10;
			case 35:
				if (pressed) {
					currentMenu |= 2048;
				} else {
					currentMenu &= -2049;
				}
				return 11;
			default:
				// On colour screens the soft key bits are set by commandAction instead. When
				// counter is 20, the negated soft key codes are accepted too.
				if (!isColorScreen) {
					if (keyCode == hintCount || counter == 20 && keyCode == -hintCount) {
						if (pressed) {
							currentMenu |= 2097152;
						} else {
							currentMenu &= -2097153;
						}
						return 21;
					}

					if (keyCode == gameState2 || counter == 20 && keyCode == -gameState2) {
						if (pressed) {
							currentMenu |= 4194304;
						} else {
							currentMenu &= -4194305;
						}
						return 22;
					}
				}

				int action = 0;
				try {
					// getGameAction can throw for codes that have no game action. Such keys fall
					// through to action 0 and set no bit.
					action = getGameAction(keyCode);
				} catch (Exception ex) {
				}

				switch (action) {
					case 1:
						if (pressed) {
							currentMenu |= 131072;
						} else {
							currentMenu &= -131073;
						}
						return 17;
					case 2:
						if (pressed) {
							currentMenu |= 65536;
						} else {
							currentMenu &= -65537;
						}
						return 16;
					case 5:
						if (pressed) {
							currentMenu |= 262144;
						} else {
							currentMenu &= -262145;
						}
						return 18;
					case 6:
						if (pressed) {
							currentMenu |= 524288;
						} else {
							currentMenu &= -524289;
						}
						return 19;
					case 8:
						if (pressed) {
							currentMenu |= 1048576;
						} else {
							currentMenu &= -1048577;
						}
						return 20;
					default:
						return 0;
				}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands only set the soft key bits. Nothing here clears them.
		if (isColorScreen && displayable == this) {
			if (command == backCommand) {
				currentMenu |= 2097152;
			}

			if (command == backCommand2) {
				currentMenu |= 4194304;
			}
		}
	}

	final String[] wrapText(String text, int maxWidth) {
		// Short text is returned whole without measuring. For maxWidth 200, anything under 11
		// characters stays on one line.
		if (text.length() < maxWidth / 20 + 1) {
			return new String[]{text};
		} else {
			int pos = 0;
			int last = text.length() - 1;
			Vector lines = new Vector(10);
			while (pos <= last) {
				StringBuffer buffer = new StringBuffer();
				int width = 0;
				int lastSpace = 0;
				char ch;
				do {
					ch = text.charAt(pos);
					width += graphics.getFont().charWidth(ch);
					if (ch == '$') {
						width -= graphics.getFont().charWidth(ch);
					}
					if (ch == '\u00a7') {
						width -= graphics.getFont().charWidth(ch);
					}
					// A literal backslash-n ends the line and both characters are skipped. The
					// backslash must not be the last character of the text.
					if (ch == '\\' && text.charAt(pos + 1) == 'n') {
						ch = ' ';
						pos += 2;
						break;
					}

					if (width >= maxWidth) {
						break;
					}

					if (ch == ' ') {
						lastSpace = buffer.length();
					}

					buffer.append(ch);
					++pos;
				} while (pos <= last);

				String line = buffer.toString();
				// This backs up to the last space. For buffer "ab cd" with lastSpace 2, the line
				// becomes "ab " and pos moves back 2 to 'c'.
				if (pos <= last && ch != ' ' && text.charAt(pos - 1) != ' ' && lastSpace > 0) {
					line = line.substring(0, lastSpace + 1);
					pos -= buffer.length() - lastSpace - 1;
				}

				// Only one leading space is dropped from each line.
				if (line.length() > 0 && line.charAt(0) == ' ') {
					lines.addElement(line.substring(1, line.length()));
				} else {
					lines.addElement(line);
				}
			}

			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
	}

	final String[] wrapTextByWidth(String text, int maxWidth) {
		if (text.length() < maxWidth / 20 + 1) {
			return new String[]{text};
		} else {
			int pos = 0;
			int last = text.length() - 1;
			Vector lines = new Vector(10);
			while (pos <= last) {
				StringBuffer buffer = new StringBuffer();
				int width = 0;
				int lastSpace = 0;
				char ch;
				do {
					ch = text.charAt(pos);
					width += getTextWidth("" + ch);
					if (width >= maxWidth) {
						break;
					}

					if (ch == ' ') {
						lastSpace = buffer.length();
					}

					buffer.append(ch);
					++pos;
				} while (pos <= last);

				String line = buffer.toString();
				if (pos <= last && ch != ' ' && text.charAt(pos - 1) != ' ' && lastSpace > 0) {
					line = line.substring(0, lastSpace + 1);
					pos -= buffer.length() - lastSpace - 1;
				}

				if (line.length() > 0 && line.charAt(0) == ' ') {
					lines.addElement(line.substring(1, line.length()));
				} else {
					lines.addElement(line);
				}
			}

			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
	}

	public final String describe(String address) {
		return "";
	}

	//Bluetooth
	
	public final boolean startServer() {
		try {
			// The attempt is counted even if setup then fails and false is returned.
			++hostAttempts;
			btManager = new DeviceSearcher("112131415161718191A1B1C1D1E100", false);
			sceneLoader = btManager.createServer();
			sceneLoader.listener = this;
			sceneLoader.setServiceAttributes("Super Bomberman", "Super Bomberman multiplayer service", "Example Studio");
			// A single client matches isConnected, which reports the host as connected only when
			// exactly one client is present.
			sceneLoader.maxClients = 1;
			sceneLoader.start2();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	//Bluetooth

	public final boolean startSearch() {
		try {
			foundServices = new Vector(10);
			btManager = new DeviceSearcher("112131415161718191A1B1C1D1E100", false);
			selectedDeviceIndex = -1;
			btManager.start(this);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	//Bluetooth
	
	public final boolean connectToDevice() {
		try {
			// Only the first service found is used. An empty list throws, and the method returns
			// false.
			ServiceRecord record = (ServiceRecord) foundServices.elementAt(0);
			audioPlayer = btManager.createClient(record);
			audioPlayer.listener = this;
			audioPlayer.connect();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final void addDevice(String name, ServiceRecord record) {
		foundServices.addElement(record);
		foundNames.addElement(name);
		// The slot selectedDeviceIndex+1 must already exist in bufferedMessages.
		bufferedMessages.setElementAt(name + "#OK", selectedDeviceIndex + 1);
		elapsedTime = System.currentTimeMillis();
	}

	public final void setConnectResult(String result) {
		++selectedDeviceIndex;
		// A slot already marked "#OK" by addDevice keeps its text. Only slots without that mark
		// get the result with "#KO".
		if (((String) bufferedMessages.elementAt(selectedDeviceIndex)).indexOf("#OK") == -1) {
			bufferedMessages.setElementAt(result + "#KO", selectedDeviceIndex);
		}

		frameCounter = 110;
	}

	public final void addStatus(String status) {
		bufferedMessages.addElement(status);
		elapsedTime = System.currentTimeMillis();
		frameCounter = 110;
	}

	//Bluetooth
	
	public final boolean isConnected() {
		// Mode 0 is the host and mode 1 the client. Any other mode always counts as disconnected.
		if (mode == 0) {
			if (sceneLoader == null) {
				return false;
			}

			int size;
	        if ((size = sceneLoader.getClients().size()) == 1) {
	            return true;
	        }

	        if (size == 0) {
	            return false;
	        }
		} else {
			if (mode != 1) {
				return false;
			}

			if (audioPlayer == null) {
				return false;
			}

			return audioPlayer.isConnected();
		}

		return false;
	}

	//Bluetooth
	public final void disconnect() {
		// Errors while stopping are ignored, and the server and client references are kept.
		try {
			if (sceneLoader != null) {
				sceneLoader.stop();
			}

			if (audioPlayer != null) {
				audioPlayer.disconnect();
			}
		} catch (Exception ex) {
		}
	}

	//Bluetooth
	public final void onPacket(PeerConnection client, byte[] data) {
        // Packets are queued in arrival order, and receivePacket takes them from the front.
        pendingEvents.addElement(data);
	}

	public final void drawWaitButton(Graphics graphics) {
		int pad0 = 0;
		int pad1 = 0;
		int pad2 = 0;
		int y = 122 + baseY;
		drawPanel((screenWidth - 200) / 2, y, 200, 32);
		drawLabel(graphics, texts[78], (screenWidth - getTextWidth(texts[78])) / 2, y + 6, 3);
	}

	//Bluetooth
	public final void receivePacket(int dirId) {
		// Only states 61, 14 and 22 read packets. In any other state actionKind and actionArg keep
		// their previous values.
		if (gameState != 61 && gameState != 14 && gameState != 22) {
			return;
		}

		long start = System.currentTimeMillis();
		// Wait for a packet; after 3 s show a waiting screen, after 60 s give up
		while (pendingEvents.size() < 1) {
			if (System.currentTimeMillis() > start + 60000L) {
				switchScreen(63);
				return;
			}
			
			if (System.currentTimeMillis() > start + 3000L) {
				// The waiting bar replaces the soft key labels with texts[83], so the current
				// labels are saved here and restored after each frame.
				String okLabel = backCommand == null ? null : backCommand.getLabel();
				String cancelLabel = backCommand2 == null ? null : backCommand2.getLabel();
				if (gameState == 14) {
					drawBoard();
					drawOverlay();
				}
				
				drawWaitButton(graphics);
				setCommandLabels(null, texts[83]);
				drawCommandBar(graphics);
				waitFrame();
				sleep(100L);
				int keyFlags = takeKeyFlags();
				// Bits set in keyMask are dropped from the fresh key flags. XOR with 2147483647
				// also clears the sign bit, so bit 31 never reaches heldKeys.
				heldKeys = (keyMask ^ 2147483647) & keyFlags;
				// Bit 4194304 is the right soft key bit set by mapKeyState or commandAction.
				// Pressing it while waiting abandons the wait and goes to screen 63.
				if ((heldKeys & 4194304) != 0) {
					switchScreen(63);
					return;
				}

				setCommandLabels(okLabel, cancelLabel);
			}
		}

		byte[] packet = (byte[]) ((byte[]) pendingEvents.elementAt(0));
		pendingEvents.removeElementAt(0);
		actionKind = 0;
		actionArg = 0;

		// Two little-endian ints: bytes 4..7 and bytes 0..3
		int i;
		// The packet must hold at least 8 bytes. Byte 4 is the least significant, so bytes 4..7 =
		// 1,2,0,0 give actionKind = 1 + 2*256 = 513.
		for (i = 0; i < 4; ++i) {
			actionKind += toUnsigned(packet[4 + i]) * power(256, i);
		}

		for (i = 0; i < 4; ++i) {
			actionArg += toUnsigned(packet[0 + i]) * power(256, i);
		}
	}

	public final void receiveNext() {
		receivePacket(0);
	}
	
	//Bluetooth

	public final void sendPlayerData(int playerIndex, int v0, int v1) {
        byte[] buffer = new byte['\b'];

        int i;
        for (i = 0; i < 4; ++i) {
            // This is the same layout receivePacket reads: v0 = 513 gives buffer[4..7] = 1,2,0,0,
            // and v1 fills bytes 0..3 the same way.
            buffer[4 + i] = (byte) (v0 / power(256, i) % 256);
        }

        for (i = 0; i < 4; ++i) {
            buffer[0 + i] = (byte) (v1 / power(256, i) % 256);
        }

        try {
            if (mode == 0) {
                sceneLoader.broadcast(buffer);
            } else {
                audioPlayer.connection.send(buffer);
            }
        } catch (Exception ex) {
        }
    }
	
	public final void sendToAll(int v0, int v1) {
        // One send is made for each of the first four slots whose bounds entry is 1, so bounds
        // needs at least four entries.
        for (int i = 0; i < 4; ++i) {
            if (bounds[i] == 1) {
                sendPlayerData(i, v0, v1);
            }
        }
    }
}
