/*
 * Draws a grid menu of strings on a MIDP Graphics and moves a keyboard focus through it. Items are
 * laid out row-major, `columns` per line, and only `rows` lines starting at lineIndex are visible.
 * keyPressed changes focusIndex and lineIndex, which draw then reads to pick the visible window
 * and the focus box. An action key sends event 0 with the focused index to one static listener.
 * The listener, the focused instance and the border images are static, so every List shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class List {
	/**
	 * Item texts in row-major order; only the first count of them are drawn or selectable.
	 */
	public String items[];
	/**
	 * Per-item hint text drawn above the focused cell, indexed like items, so when set it must be
	 * at least as long as the focusable cells.
	 */
	public String hits[];
	public int x;
	public int y;
	public int rows;
	public int columns;
	/**
	 * Static, so setListener on any list replaces the listener for every list.
	 */
	public static UIListener listener;
	public int itemWidth;
	public int itemHeight;
	/**
	 * Row-major index into items, so line = focusIndex / columns and column = focusIndex %
	 * columns.
	 */
	int focusIndex = -1;
	int lineIndex;
	/**
	 * Ceiling of count / columns, recomputed by createList and deleteItem.
	 */
	int totalLines;
	public boolean enabled = true;
	public boolean isDrawBorder = true;
	public boolean isAlpha = true;
	public boolean isShowArrow;
	public boolean isShowColorRect;
	public String title = null;
	private int arrowOffset;
	public int arrowLeftOffset;
	static Image handImg;
	public boolean isAutoScroll;
	/**
	 * Pixel offset inside the current line, from 0 to itemHeight - 1, subtracted from every drawn
	 * y by autoScroll.
	 */
	int scrollTimes;
	int scrollSleepTimes;
	/**
	 * Number of live items; after deleteItem it can be smaller than items.length.
	 */
	public int count;
	int paintTime;
	/**
	 * Last list whose setFocus ran; draw shows the focus box only on this list.
	 */
	static List instance;
	public byte labelStyle;
	public final static byte LABEL_CENTER = 1;
	public final static byte LABEL_NORMAL = 0;
	int fontColor = 0x000000;
	public static Image[] rect;

	public List(String Title, String Items[], int X, int Y, int Rows,
			int Columns, int ItemWidth) {
		title = Title;
		items = Items;
		int count = (items == null) ? 0 : items.length;
		// createList sets itemWidth to 53, so the caller's width must be assigned after it, as
		// here.
		this.createList(count, X, Y, Rows, Columns);
		itemWidth = ItemWidth;
		init();
		setFocus();
	}

	private void createList(int itemMax, int X, int Y, int Rows, int Columns) {
		x = X;
		y = Y;
		rows = Rows;
		columns = Columns;
		itemWidth = 53;
		itemHeight = 23;
		isShowArrow = true;
		// Loaded lazily from GameCanvas.commonPak and shared by all lists, so that pack must be
		// loaded before the first List is built.
		if (List.rect == null) {
			List.rect = GameCanvas.splitImage(GameCanvas.commonPak.loadImage("/l.i"), 0, 5, 5);
		}
		count = itemMax;
		// Ceiling division: 7 items in 3 columns gives 7 / 3 = 2, and 2 * 3 < 7 raises it to 3
		// lines.
		totalLines = itemMax / columns;
		if (totalLines * columns < itemMax)
			totalLines++;

	}

	public void init() {
		lineIndex = 0;
		focusIndex = 0;
	}

	protected final void dispatchEvent(int EventId, int Value) {
		if (List.listener != null) {
			List.listener.UIEvent(this, EventId, Value);
		}
	}

	public void setListener(UIListener Listener) {
		List.listener = Listener;
	}

	public void setFocus() {
		List.instance = this;
	}

	public void draw(Graphics g) {
		paintTime += 70;
		if (paintTime > 10000) {
			paintTime = 0;
		}

		int topy = 0;
		// The 15 pixels reserve room for the title above the first line.
		topy = (title == null) ? 0 : 15;
		if (isDrawBorder) {
			g.setColor(0xaa0000);
			int ii = 8;
			// The border is 2 pixels shorter when the list has no rows, no columns or no items.
			if ((rows == 0) || (columns == 0) || (items == null)) {
				ii = 6;
			}
			// A filled dark red box with a black outline, then two outlines, each 1 pixel further
			// in and 2 pixels smaller.
			g.fillRect(x, y - 1, itemWidth * columns + 8, itemHeight * rows
					+ ii + topy);
			g.setColor(0x000000);
			g.drawRect(x, y - 1, itemWidth * columns + 8, itemHeight * rows
					+ ii + topy);
			g.setColor(0xFFFF00);
			g.drawRect(x + 1, y, itemWidth * columns + 6, itemHeight * rows
					+ ii + topy - 2);
			g.setColor(0xde8d00);
			g.drawRect(x + 2, y + 1, itemWidth * columns + 4, itemHeight * rows
					+ ii + topy - 4);
		}
		if (title != null) {
			g.setColor(GameCanvas.whiteColor);
			GameCanvas.drawOutlinedText(g, title, x + 6, y + 3, 0, 0xffff00);
		}
		int arrowOffX = 0;
		int arrowY = 0;
		int arrowX = 0;
		// Only the rows lines starting at lineIndex are drawn. A cell's item is i * columns + j,
		// and cells at or past count are left blank.
		for (int i = lineIndex; i < lineIndex + rows; i++) {
			for (int j = 0; j < columns; j++) {
				arrowX = x + itemWidth * j + arrowOffX;
				arrowY = y + itemHeight * (i - lineIndex) + arrowOffX;
				if (items != null) {
					int l_off = 0;

					// shadow pass, offset by one pixel
					g.setColor(0x790000);
					if (labelStyle == List.LABEL_CENTER
							&& (i * columns + j) < count) {
						// Centres across the whole line width: itemWidth 53, columns 1 and text
						// width 33 give (53 - 33) / 2 - 5 = 5.
						l_off = (itemWidth * columns - GameCanvas
								.textWidth(items[i * columns + j]))
								/ 2 - 5;
					}
					if ((i * columns + j) < count) {

						// Shadow pass, 1 pixel right of and below the yellow pass; anchor 20 is
						// Graphics.TOP | LEFT.
						g.drawString(items[i * columns + j], arrowX + arrowOffX
								+ arrowLeftOffset + 9 + l_off + 1, arrowY + topy
								- scrollTimes + 6, 20);

					}
					g.setColor(0xffff00);
					if (labelStyle == List.LABEL_CENTER
							&& (i * columns + j) < count) {
						l_off = (itemWidth * columns - GameCanvas.textWidth(items[i
								* columns + j]))
								/ 2 - 5;
					}
					if ((i * columns + j) < count) {

						g.drawString(items[i * columns + j], arrowX + arrowOffX
								+ arrowLeftOffset + 9 + l_off, arrowY + topy
								- scrollTimes + 5, 20);
					}
				}
				// The box takes the last colour set, which is yellow whenever items is non-null.
				if (instance == this && focusIndex == i * columns + j
						&& enabled) {
					g.drawRect(arrowX + arrowOffX + arrowLeftOffset + 6,
							arrowY + topy - scrollTimes + 4, itemWidth - 4,
							itemHeight - 2);

					if (hits != null) {
						GameCanvas.drawOutlinedText(g, hits[i * columns + j], arrowX
								+ arrowOffset + arrowLeftOffset,
								arrowY + topy - 16, 0, GameCanvas.whiteColor);
					}
				}
			}
		}
	}

	public int getIndex() {
		// Returns -1 when the list is empty or focus sits on a blank cell of a partial last line.
		if ((count > 0) && (focusIndex < count)) {
			return focusIndex;
		} else {
			return -1;
		}
	}

	public void keyPressed(int keyCode) {
		// When GameCanvas.lowResMode is set, negative key codes are made positive before matching.
		if (GameCanvas.lowResMode) {
			keyCode = Math.abs(keyCode);
		}
		if (enabled) {
			// The action key is reported before the direction switch; codes 1, 2, 5 and 6 match
			// MIDP game actions, and 50, 52, 54 and 56 are the digit keys 2, 4, 6 and 8.
			if (GameCanvas.isActionKey(keyCode) && (getIndex() >= 0 && getIndex() < count)) {
				dispatchEvent(0, getIndex());
			}
			switch (keyCode) {
			// right
			case -4:
			case 5:
			case 54:
				if (columns > 1) {
					// Right past the last visible cell, (lineIndex + rows) * columns - 1, wraps to
					// the first item and resets scrolling.
					if (focusIndex < (lineIndex + rows) * columns - 1) {
						focusIndex++;
					} else {
						focusIndex = 0;
						lineIndex = 0;
					}
				}
				break;
			// left
			case -3:
			case 2:
			case 52:
				if (columns > 1) {
					if (focusIndex >= 1) {
						focusIndex--;
					} else {
						// Wraps to the last item and places the window so the final lines are
						// visible.
						focusIndex = count - 1;
						lineIndex = Math.max(0, totalLines - rows);
					}
				}
				break;
			// down
			case -2:
			case 6:
			case 56:
				if (totalLines > 1) {
					// Scrolls only while more lines lie below the window and the focused line is
					// at least rows / 2 below lineIndex.
					if ((totalLines - lineIndex) > rows
							&& focusIndex / columns - lineIndex >= rows / 2) {
						lineIndex++;
					}
					// Moves one line down in the same column; from the last line it returns to the
					// top.
					if (focusIndex < (totalLines - 1) * columns) {
						focusIndex += columns;
					} else {
						focusIndex = 0;
						lineIndex = 0;
					}
				}
				break;
			// up
			case -1:
			case 1:
			case 50:
				if (totalLines > 1) {
					if (lineIndex > 0 && focusIndex / columns - lineIndex <= rows / 2)
						lineIndex--;
					if (focusIndex >= columns) {
						focusIndex -= columns;
					} else {
						// Up from the first line jumps to the start of the last line and moves the
						// window to the bottom.
						focusIndex = (totalLines - 1) * columns;
						if (rows > totalLines)
							lineIndex = 0;
						else
							lineIndex = totalLines - rows;
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * itemindex must be in 0..count-1; items shift left, and the last old slot stays in the array
	 * outside count.
	 */
	public void deleteItem(int itemindex) {
		for (int i = itemindex; i < count - 1; i++) {
			items[i] = items[i + 1];
		}
		count--;
		totalLines = count / columns;
		if (totalLines * columns < count) {
			totalLines++;
		}
		// Shrinks the visible rows when fewer lines remain than the window holds.
		if (rows > totalLines) {
			rows = totalLines;
			if (focusIndex >= totalLines) {
				focusIndex--;
			}
		}
		// Pulls the window up a line when it would otherwise show past the end.
		if (totalLines - lineIndex < rows && lineIndex > 0) {
			lineIndex--;
			focusIndex--;
		}
	}

	/**
	 * Called once per frame: with itemHeight 23, 23 calls scroll one line, and it stops once the
	 * last window is shown.
	 */
	public void autoScroll() {
		if (isAutoScroll
				&& lineIndex < (totalLines - rows)) {
			scrollTimes++;
			if (scrollTimes >= itemHeight) {
				scrollTimes = 0;
				lineIndex++;
				scrollSleepTimes = 0;
			}
		}
	}

	public void setVCenter() {
		// Sets x, so this centres the list horizontally.
		x = (iApp.screenWidth - this.getWidth()) / 2;
	}

	public void setHCenter() {
		y = (iApp.screenHeight - this.getHeight()) / 2;
	}

	public int getWidth() {
		return itemWidth * columns + 8;
	}

	public int getHeight() {
		int topy = 0;
		if (title != null) {
			topy = 15;
		}
		// With itemHeight 23, rows 3 and a title, this gives 69 + 15 + 16 = 100.
		return itemHeight * rows + topy + 8 + 8;
	}
}
