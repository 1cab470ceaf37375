import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[]                valueTable;
	private static int                  currentMode;
	private static int                  modeTimer;
	private static byte[]               idatTag               = "IDAT".getBytes();
	private static int                  frameCount;
	private static int                  volume                = 100;
	private static int                  screenWidth;
	private static int                  screenHeight;
	private static int                  viewMode;
	private static int                  clipX;
	private static int                  clipY;
	private static int                  clipWidth;
	private static int                  clipHeight;
	private static byte[]               fontData;
	private static short[]              fontIndex;
	private static boolean              layoutBusy;
	private static String[]             texts                 = new String[250];
	private static Graphics             graphics;
	private static boolean              screenShown;
	private static boolean              painting;
	private static GameScreen           instance;
	private static boolean              soundOn;
	private static int[]                slotValues            = new int[8];
	private static int[]                extraValues;
	private static int[]                scoreValues;
	private static String[]             rankNames;
	private static int                  scrollPos;
	private static String               currentText;
	// text runs: 6 shorts per word (start, length, x, y, width, height), negative values are font or color tags
	private static short[]              textRuns              = new short[1800];
	// y position of every line start
	private static short[]              lineOffsets           = new short[300];
	// inline images: 4 shorts per entry (id, x, y, height)
	private static short[]              inlineImages          = new short[80];
	/**
	 * Layout must stay within 1800 run shorts, 300 line offsets and 20 image entries; stores
	 * beyond these throw.
	 */
	private static int                  textRunCount;
	private static int                  imageEntryCount;
	private static int                  lastPageStart;
	private static int                  lineCount;
	private static int                  viewHeight;
	private static int                  textHeight;
	private static int                  currentLayoutId;
	private static int                  savedLayoutId;
	private static int                  clipLineIndex;
	private static int                  linesPerPage;
	private static int                  pageCount;
	private static int                  maxTopLine;
	private static int                  savedFont;
	private static int                  savedWidth;
	private static int                  savedHeight;
	private static String               savedText;
	private static boolean              savedCentered;
	private static int                  savedAreaX;
	private static int                  savedAreaY;
	private static int                  savedAreaWidth;
	private static int                  savedAreaHeight;
	private static int                  savedTextX;
	private static int                  savedTextY;
	private static int                  areaX;
	private static int                  areaY;
	private static int                  areaWidth;
	private static int                  areaHeight;
	private static int                  textX;
	private static int                  textY;
	private static int                  maxLineWidth;
	private static int                  areaFont;
	private static int                  topLine;
	private static boolean              layoutReady;
	private static boolean              textInputActive       = false;
	private static Command              okCommand;
	private static Random               random;
	private static String               message;
	private static int                  rankFlags;
	private static int                  rankOffset;
	private static int[]                lookupTable;
	private static int[]                imageIds;
	private static short[]              shortData;

	private static void layoutText(int layoutId, int font, String text, int width, int height, boolean save,
			boolean centered) {
		topLine = 0;
		lineCount = 0;
		scrollPos = 0;
		startScroll(0, 0);
		int lastRefresh = (int) System.currentTimeMillis();
		layoutReady = false;
		if (save) {
			savedLayoutId = layoutId;
			savedFont = font;
			savedWidth = width;
			savedHeight = height;
			savedText = text;
			savedCentered = centered;
		}
		currentLayoutId = layoutId;
		currentText = null;
		currentText = text;
		viewHeight = height;
		textRunCount = 0;
		lastPageStart = 0;
		maxLineWidth = 0;
		clipLineIndex = -1;
		int runPos = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int fontHeight = getFontHeight(font);
		int spaceWidth = getStringWidth(font, " ");
		int lineHeight = 0;
		int align = centered ? 2 : 0;
		lineOffsets[0] = 0;
		int lineIndex = 1;
		int x = 0;
		int rightEdge = width;
		int imagePos = 0;
		int floatLeft = 0;
		int floatRight = width;
		// -1 means no floating image is active.
		int floatBottom = -1;
		int vAlignImageStart = 0;
		int hAlignImageStart = 0;
		int wordWidth = 0;
		int vAlignRunStart = 0;
		int alignChanged = 0;
		int hAlignRunStart = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();
		while (pos < length) {
			// keep the screen updated while a long text is laid out
			if ((!screenShown || !painting && screenShown) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
				layoutBusy = true;
				refreshScreen();
				lastRefresh = (int) System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			int lineBreak = 0;
			int forcedBreak = 0;
			switch (ch) {
				case '\n':
					// A newline moves below any floating image, so the next paragraph starts at
					// full width.
					if (lineY < floatBottom - lineHeight) {
						lineY = floatBottom - lineHeight;
					}
					floatBottom = -1;
					lineBreak = 1;
					forcedBreak = 1;
					break;
				case '\u0013':
				case '\u0019':
				case '\u001b':
				case '\u001c':
					{
						// tag with a numeric value terminated by ':'
						int tagStart = pos - 1;
						int tagValue = 0;
						// A tag must end with ':'. The digits before it are read as a decimal
						// value, e.g. "12:" gives 12, and a tag without ':' runs past the end of
						// the text.
						for (; text.charAt(pos) != ':'; pos++) {
							tagValue = tagValue * 10 + (text.charAt(pos) - 48);
						}
						pos++;
						if (ch != '\u0019' && ch != '\u001c') {
							if (ch == '\u001b') {
								// Colour tags are stored as -(value + 1 + 16383) and font tags as
								// -(value + 1), so drawLayoutText tells them apart by the 16383
								// threshold. A run always starts with a text index of 0 or more,
								// so a negative first short marks a one-short tag entry.
								textRuns[runPos++] = (short) -(tagValue + 1 + 16383);
								break;
							}
							textRuns[runPos++] = (short) -(tagValue + 1);
							// A font tag updates the space width and font height. The line height
							// is reset only while the line is still empty.
							spaceWidth = getStringWidth(font = resolveFont(tagValue), " ");
							fontHeight = getFontHeight(font);
							if (x == lineStartX) {
								lineHeight = fontHeight;
							}
							break;
						}
						int imageNumber = tagValue;
						int packedSize;
						// ids from 100 up are rank list rows, the rest are images
						int imageWidth = (packedSize = tagValue >= 100
								? screenWidth - (screenWidth >> 5) - (screenWidth >> 5) << 16 | getFontHeight(4) << 1
								: getImageWidth(imageIds[imageNumber - 1]) << 16 | getImageHeight(imageIds[imageNumber - 1])) >> 16 & 0xffff;
						int imageHeight = packedSize & 0xffff;
						if (ch == '\u0019') {
							itemX = x;
							// An inline image that overflows the line rewinds to its tag so it is
							// read again on the next line. An image wider than the whole width is
							// placed anyway, so this cannot repeat forever.
							if ((x += imageWidth) > rightEdge && width >= imageWidth) {
								pos = tagStart;
								lineBreak = 1;
								x -= imageWidth;
								break;
							}
							inlineImages[imagePos++] = (short) tagValue;
							inlineImages[imagePos++] = (short) itemX;
							inlineImages[imagePos++] = (short) lineY;
							inlineImages[imagePos++] = (short) imageHeight;
							if (lineHeight < imageHeight) {
								lineHeight = imageHeight;
							}
							lineEndX = x;
							if (pos == length) {
								lineBreak = 1;
							}
							break;
						}
						// A floating image is only placed at the start of a line; anywhere else
						// the line is ended and the tag is read again.
						if (x == 0) {
							switch (align) {
								case 0:
									itemX = 0;
									floatLeft = imageWidth;
									x = imageWidth;
									break;
								case 1:
									{
										int rightX = width - imageWidth;
										itemX = rightX;
										floatRight = rightX;
										rightEdge = rightX;
										break;
									}
								case 2:
									itemX = (width - imageWidth) / 2;
									lineHeight = imageHeight;
									lineBreak = 1;
									forcedBreak = 1;
									for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
										lineOffsets[lineIndex] = (short) (lineY + offset);
										lineIndex++;
									}
									break;
								default:
									break;
							}
							lineStartX = x;
							// Lines stay narrowed to the free side of the float until lineY passes
							// this bottom, which leaves a 2 pixel gap under the image.
							floatBottom = lineY + imageHeight + 2;
							inlineImages[imagePos++] = (short) tagValue;
							inlineImages[imagePos++] = (short) itemX;
							inlineImages[imagePos++] = (short) lineY;
							inlineImages[imagePos++] = (short) imageHeight;
							vAlignImageStart = imagePos;
							hAlignImageStart = imagePos;
							break;
						}
						lineBreak = 1;
						forcedBreak = 1;
						pos = tagStart;
						break;
					}
				case '\u0014':
				case '\u0015':
				case '\u0016':
					alignChanged = 1;
					nextAlign = ch - 20;
					if (centered && align == 1 && nextAlign == 0 && x > lineStartX) {
						lineBreak = 1;
					}
					if (align == 2 && nextAlign != 2 && x > lineStartX) {
						lineBreak = 1;
					}
					break;
				case ' ':
					if (x > lineStartX) {
						x += spaceWidth;
					}
					for (; pos < length && text.charAt(pos) == ' '; pos++) {}
					break;
				default:
					{
						pos--;
						int wordStart = pos;
						int lastFit = -1;
						int available = rightEdge - x;
						int breakAfter = 0;
						int fullWidth = floatRight - floatLeft;
						for (; pos <= length; pos++) {
							int next;
							// A run grows across spaces and ends only at a newline, tab, tag
							// character or the end of the text. At each space the longest prefix
							// that fits is kept in lastFit.
							if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
									|| next >= 19 && next <= 28 || next == -1) {
								int segmentWidth;
								if ((segmentWidth = getStringWidth(font, text.substring(wordStart, pos))) > available) {
									if (lastFit >= 0) {
										pos = lastFit;
										// The line breaks after this run only if the word that did
										// not fit would fit on a fresh full line; otherwise that
										// word is split on this line.
										if (next == 32 && segmentWidth - wordWidth < fullWidth) {
											breakAfter = 1;
										}
										break;
									}
									// When nothing fits, a word that fits on a full line moves to
									// the next line; only wider words are split.
									if (available < fullWidth && segmentWidth < fullWidth) {
										pos = wordStart;
										lineBreak = 1;
										break;
									}
									// the word is wider than a line: split it
									pos = wordStart + 1;
									int partWidth;
									int fitWidth = partWidth = getStringWidth(font, text.substring(wordStart, pos));
									for (; partWidth < available; partWidth = getStringWidth(font, text.substring(wordStart, pos))) {
										pos++;
										fitWidth = partWidth;
									}
									wordWidth = fitWidth;
									// If not even one character fits, the line breaks. On a
									// full-width line one character is forced instead, so the loop
									// always advances.
									if (wordStart == --pos) {
										if (partWidth < fullWidth) {
											lineBreak = 1;
											break;
										}
										pos++;
										wordWidth = getStringWidth(font, text.substring(wordStart, pos));
									}
									break;
								}
								lastFit = pos;
								wordWidth = segmentWidth;
								if (next != 32) {
									// Trailing spaces are trimmed so they do not count toward the
									// width used for alignment.
									for (; text.charAt(pos - 1) == ' '; pos--) {}
									wordWidth = pos > wordStart ? getStringWidth(font, text.substring(wordStart, pos)) : 0;
									break;
								}
							}
						}
						if (lineBreak == 0) {
							itemX = x;
							lineEndX = x += wordWidth;
							// Text indices and positions are stored as shorts, so texts and
							// offsets must stay below 32768.
							textRuns[runPos++] = (short) wordStart;
							textRuns[runPos++] = (short) (pos - wordStart);
							textRuns[runPos++] = (short) itemX;
							textRuns[runPos++] = (short) lineY;
							textRuns[runPos++] = (short) wordWidth;
							textRuns[runPos++] = (short) fontHeight;
							if (breakAfter != 0) {
								lineBreak = 1;
							}
							if (lineHeight < fontHeight) {
								lineHeight = fontHeight;
							}
						}
						break;
					}
			}
			if (pos == length) {
				lineBreak = 1;
			}
			if (alignChanged != 0 || lineBreak != 0) {
				if (maxLineWidth < x) {
					maxLineWidth = x;
				}
				if (align != 0) {
					// shift the finished part of the line for right or centered alignment
					int shift = rightEdge - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					while (hAlignRunStart < runPos) {
						if (textRuns[hAlignRunStart] >= 0) {
							textRuns[hAlignRunStart + 2] += shift;
							hAlignRunStart += 6;
							continue;
						}
						hAlignRunStart++;
					}
					for (; hAlignImageStart < imagePos; hAlignImageStart += 4) {
						inlineImages[hAlignImageStart + 1] += shift;
					}
					if (align == 1) {
						maxLineWidth = rightEdge;
						x = lineStartX;
						// After a right-aligned segment, further text on this line has to fit left
						// of where that segment now starts.
						rightEdge = lineStartX + shift;
					} else if (nextAlign == 1) {
						x = lineEndX;
					} else {
						x = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					hAlignRunStart = runPos;
					hAlignImageStart = imagePos;
				}
				lineStartX = x;
				alignChanged = 0;
				align = nextAlign;
			}
			if (lineBreak != 0) {
				// center every item of the line vertically
				while (vAlignRunStart < runPos) {
					if (textRuns[vAlignRunStart] >= 0) {
						// Each item moves down by half the spare line height, e.g. a line 20 high
						// and a run 12 high move the run 4 pixels.
						textRuns[vAlignRunStart + 3] += (lineHeight - textRuns[vAlignRunStart + 5]) / 2;
						vAlignRunStart += 6;
						continue;
					}
					vAlignRunStart++;
				}
				for (; vAlignImageStart < imagePos; vAlignImageStart += 4) {
					inlineImages[vAlignImageStart + 2] += (lineHeight - inlineImages[vAlignImageStart + 3]) / 2;
				}
				lineY += lineHeight;
				lineHeight = fontHeight;
				if (lineY > floatBottom) {
					x = 0;
					rightEdge = width;
					floatLeft = 0;
					floatRight = width;
				} else {
					x = floatLeft;
					rightEdge = floatRight;
				}
				lineStartX = x;
				lineEndX = x;
				lineOffsets[lineIndex] = (short) lineY;
				lineIndex++;
			}
		}
		// Empty lines are added so the text height covers a floating image at the end.
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			lineOffsets[lineIndex] = (short) lineY;
			lineIndex++;
		}
		textHeight = lineY;
		textRunCount = runPos;
		imageEntryCount = imagePos;
		lineCount = lineIndex;
		// Finds the earliest line from which the rest of the text fits in height. maxTopLine is
		// derived from it, so scrolling stops with the last line at the bottom; if everything
		// fits, it ends at 1.
		while (lineIndex > 1) {
			lineIndex--;
			if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
				lineIndex++;
				break;
			}
		}
		lastPageStart = lineIndex;
		layoutReady = true;
		layoutBusy = false;
	}

	private static void drawLayoutText(int font, int x, int y, int offset) {
		if (!layoutReady) {
			return;
		}
		int color = graphics.getColor();
		int baseFont = font;
		int index = 0;
		int oldClipX = clipX;
		int oldClipY = clipY;
		int oldClipWidth = clipWidth;
		int oldClipHeight = clipHeight;
		int oldClipRight = oldClipX + oldClipWidth;
		int oldClipBottom = oldClipY + oldClipHeight;
		int top = y - 1;
		int right = 0 + screenWidth;
		int bottom = top + areaHeight - (textY - areaY << 1) + 2;
		int left = oldClipX < 0 ? 0 : oldClipX;
		int clipTop = top > oldClipY ? top : oldClipY;
		setClipArea(left, clipTop, (right < oldClipRight ? right : oldClipRight) - left,
				(bottom < oldClipBottom ? bottom : oldClipBottom) - clipTop);
		int scroll = offset;
		// With clipLineIndex set, drawing stops at that line's y; otherwise it stops one pixel
		// below the view.
		int limit = clipLineIndex >= 0 ? (int) lineOffsets[clipLineIndex] : viewHeight + 1;
		int maxScroll;
		// The offset is clamped so the view never scrolls past the end of the text.
		if ((maxScroll = textHeight - viewHeight) > 0 && offset > maxScroll) {
			scroll = maxScroll;
		}
		while (index < textRunCount) {
			if (textRuns[index] < 0) {
				int tag;
				// Font tag 0 returns to the font passed in, and colour tag 0 returns to the colour
				// set on entry.
				if ((tag = -textRuns[index] - 1) < 16383) {
					font = tag == 0 ? baseFont : resolveFont(tag);
				} else {
					tag -= 16383;
					Graphics g = graphics;
					int textColor;
					if (tag == 0) {
						textColor = color;
					} else {
						int colorIndex = tag;
						switch (tag) {
							case 1:
								textColor = 16777215;
								break;
							case 2:
								textColor = 16770629;
								break;
							case 3:
								textColor = 16777215;
								break;
							case 4:
								textColor = 12189696;
								break;
							case 5:
								textColor = 16777215;
								break;
							default:
								textColor = 16777215;
								break;
						}
					}
					g.setColor(textColor);
				}
				index++;
				continue;
			}
			int rowY;
			if ((rowY = textRuns[index + 3] - scroll) >= limit) {
				break;
			}
			if (rowY > -textRuns[index + 5] && rowY <= viewHeight) {
				int drawY = rowY + y;
				int drawX = x + textRuns[index + 2];
				short start = textRuns[index];
				drawText(font, currentText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
			} else if (rowY >= 0) {
				break;
			}
			index += 6;
		}
		int rowY;
		for (int entry = 0; entry < imageEntryCount && (rowY = inlineImages[entry + 2] - scroll) < limit; entry += 4) {
			if (rowY >= -inlineImages[entry + 3] && rowY < viewHeight) {
				int drawX = x + inlineImages[entry + 1];
				short imageId = inlineImages[entry];
				int drawY = rowY + y;
				int entryX = drawX;
				short entryId = imageId;
				if (imageId >= 100) {
					// Ids from 100 index rankNames and scoreValues by id - 100. scoreValues[rank +
					// 20] is the second line, shown when readBit(rankFlags, 1) returns 0.
					int rank = entryId - 100;
					int rowWidth = screenWidth - (screenWidth >> 5) - (screenWidth >> 5);
					if (readBit(rankFlags, 1) == 0) {
						drawY += getFontHeight(4) >> 2;
						drawStyledText(3, "" + (rank + 1) + ". " + rankNames[rank], entryX + 22 + rankOffset, drawY, 20);
						drawStyledText(4, "" + texts[195] + " " + scoreValues[rank + 20], entryX + 22 + rankOffset,
								drawY + getFontHeight(4) - 5, 20);
					} else {
						drawStyledText(3, "" + (rank + 1) + ". " + rankNames[rank], entryX + 22 + rankOffset,
								drawY + getFontHeight(4) / 2, 20);
					}
					drawStyledText(5, formatNumber(scoreValues[rank]), entryX + rowWidth - 22 - rankOffset, drawY + 5, 24);
				} else {
					drawImage(imageIds[entryId - 1], entryX, drawY, 20, 0);
				}
			} else if (rowY >= 0) {
				break;
			}
		}
		// Clip and colour are restored so colour tags do not affect later drawing.
		setClipArea(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		graphics.setColor(color);
	}

	private static void initTextArea(int font, String text, int x, int y, int width, int height, int offsetX,
			int offsetY, int mode, boolean immediate) {
		boolean save = true;
		int layoutHeight = height;
		int layoutWidth = width;
		String content = text;
		int textFont = font;
		layoutText(-1, textFont, content, layoutWidth - 2, layoutHeight, save, true);
		if ((linesPerPage = layoutHeight / getFontHeight(textFont)) < 1) {
			linesPerPage = 1;
		}
		pageCount = 1;
		// topLine serves as a scratch page start here and is reset to 0 below. A page ends where a
		// line reaches a full view height below the page start, and the next page begins one line
		// earlier.
		for (int line = 1; line < lineCount; line++) {
			if (lineOffsets[line] - lineOffsets[topLine] >= viewHeight) {
				topLine = line - 1;
				pageCount++;
			}
		}
		maxTopLine = lastPageStart - 1;
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
		textX = areaX;
		textY = areaY;
		int contentHeight;
		// center short texts vertically in the area
		if ((contentHeight = textHeight) < areaHeight) {
			textY += areaHeight - contentHeight >> 1;
		}
		// With a single page the area shrinks to the text height and the text starts at the top,
		// which undoes the centering above.
		if (pageCount == 1) {
			textY = areaY;
			areaHeight = contentHeight;
		}
		areaX = areaX;
		areaY = areaY;
		areaWidth = areaWidth;
		areaHeight = areaHeight;
		areaFont = font;
		topLine = 0;
		savedAreaX = areaX;
		savedAreaY = areaY;
		savedAreaWidth = areaWidth;
		savedAreaHeight = areaHeight;
		savedTextX = textX;
		savedTextY = textY;
	}

	private static boolean scrollByLine(int key) {
		// Positions are pixels shifted left by 10. If a scroll stopped between pixels, key 4 first
		// snaps back to the current top line instead of moving a line.
		if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
			startScroll(250, -(scrollPos - (lineOffsets[topLine] << 10)));
			return true;
		}
		// Key 2 moves down and key 4 up. At either end false is returned and nothing scrolls.
		if (key == 2 && ++topLine > maxTopLine) {
			topLine = maxTopLine;
			return false;
		}
		if (key == 4 && --topLine < 0) {
			topLine = 0;
			return false;
		}
		startScroll(250, (lineOffsets[topLine] << 10) - scrollPos);
		return true;
	}

	private static boolean scrollByPage(int key) {
		// Key 1 moves down to the last line still within one view height and not past maxTopLine,
		// by at least one line.
		if (key == 1) {
			int line = topLine + 1;
			while (line < lineCount) {
				if (lineOffsets[line] - lineOffsets[topLine] <= viewHeight && line <= maxTopLine) {
					line++;
					continue;
				}
				line--;
				if (topLine != line) {
					topLine = line;
				} else {
					topLine++;
				}
				startScroll(500, (lineOffsets[topLine] << 10) - scrollPos);
				return true;
			}
		}
		// Key 3 moves up by up to one view height, by at least one line, and returns false at the
		// top.
		if (key == 3) {
			if (topLine == 0) {
				return false;
			}
			int previousTop = topLine;
			while (topLine > 0) {
				topLine--;
				if (lineOffsets[previousTop] - lineOffsets[topLine] > viewHeight) {
					topLine++;
					if (previousTop == topLine) {
						topLine--;
					}
					startScroll(500, (lineOffsets[topLine] << 10) - scrollPos);
					return true;
				}
			}
			topLine = 0;
			startScroll(500, (lineOffsets[topLine] << 10) - scrollPos);
			return true;
		}
		return false;
	}

	private static String inputText(String title, String text, int posX, int posY) {
		textInputActive = true;
		TextBox box = new TextBox(title, text, 8, 0);
		okCommand = new Command(texts[22], 4, 0);
		box.addCommand(okCommand);
		box.setCommandListener(instance);
		GameMidlet.display.setCurrent(box);
		try {
			// wait until the command listener notifies the command
			synchronized (okCommand) {
				okCommand.wait();
			}
		} catch (InterruptedException interrupted) {
			textInputActive = false;
			return "";
		}
		GameMidlet.display.setCurrent(instance);
		okCommand = null;
		textInputActive = false;
		resetInput();
		return box.getString();
	}

	private static int findGlyphIndex(int font, char c) {
		// Fonts are numbered from 3, and a font's glyph characters lie between its start and the
		// next font's start. Unknown characters map to glyph 0.
		for (int i = 0; i < fontIndex[34 + (font + 1 - 3)] - fontIndex[34 + (font - 3)]; i++) {
			if (fontIndex[40 + (fontIndex[34 + (font - 3)] + i)] == c) {
				return i;
			}
		}
		return 0;
	}

	private static void drawBitmapString(int font, String str, int x, int y) {
		for (int i = 0; i < str.length(); i++) {
			int glyph = findGlyphIndex(font, str.charAt(i));
			short glyphImage;
			// Glyph images are stored plus one, so 0 means no image, but x still advances.
			if ((glyphImage = fontIndex[3034 + (fontIndex[3028 + (font - 3)] + glyph)]) > 0) {
				drawImage(glyphImage - 1, x + fontData[1290 + (fontIndex[22 + (font - 3)] + glyph)],
						y + fontData[2580 + (fontIndex[28 + (font - 3)] + glyph)], 20, 0);
			}
			x += fontData[0 + (fontIndex[16 + (font - 3)] + glyph)];
		}
	}

	private static void fillGradientRect(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
		if (x < screenWidth && x + width >= 0 && y < screenHeight && y + height >= 0 && width >= 0 && height >= 0) {
			int step;
			// Positions and colours carry 8 fractional bits. Each band is one pixel taller than
			// its exact height so rounding leaves no gaps; for example, height 100 with 8 steps
			// gives step 3200 (12.5 pixels) and bands 13 high. steps must not be 0.
			int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
			int red = topColor >> 16 & 0xff;
			int green = topColor >> 8 & 0xff;
			int blue = topColor & 0xff;
			int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
			int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
			int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
			int redValue = red << 8;
			int greenValue = green << 8;
			int blueValue = blue << 8;
			for (int bandY = y << 8; bandY < y + height << 8; bandY += step) {
				if (bandY >> 8 >= screenHeight) {
					return;
				}
				graphics.setColor(redValue << 8 & 0xff0000 | greenValue & 0xff00 | blueValue >> 8 & 0xff);
				graphics.fillRect(x, bandY >> 8, width, bandHeight);
				redValue += redStep;
				greenValue += greenStep;
				blueValue += blueStep;
			}
			return;
		}
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		// Clearing the sign bit keeps the result at 0 or more.
		return random.nextInt() & 0x7fffffff;
	}

	private static int abs(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}

	// fast approximation of the length of (dx, dy)
	private static int approxDistance(int dx, int dy) {
		// Inputs carry 10 fractional bits, which are dropped, and the result uses the same scale:
		// about 0.98 * max + 0.43 * min, less max * 40 when max < 16 * min. For example, (3, 4)
		// gives 3*441 + 4*1007 - 160 = 5191, about 5.07 * 1024.
		int ax = (dx < 0 ? -dx : dx) >> 10;
		int ay = (dy < 0 ? -dy : dy) >> 10;
		int min = ax < ay ? ax : ay;
		int max = ax < ay ? ay : ax;
		int distance = min * 441 + max * 1007;
		if (max < min << 4) {
			distance -= max * 40;
		}
		return distance;
	}
}
