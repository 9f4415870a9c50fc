/*
 * Draws a boxed grid of text items, optionally titled, and moves a selection through it in
 * response to key codes. layout derives the row count from the item and column counts. paint,
 * handleKey and removeItemAt all index items as row * columns + column, and keep selectedIndex and
 * the first shown row, scrollRow, in step. Only the grid last made current by activate draws its
 * selection highlight. The action key reports the selected index to a listener held in a static
 * field, so one listener serves every grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGrid
{

    public ItemGrid(String s, String as[], int i, int j, int k, int l, int i1)
    {
        title = s;
        items = as;
        int count = items == null ? 0 : items.length;
        layout(count, i, j, k, l);
        // cellWidth is set after layout because layout resets it to 53; swapping the two calls
        // would lose the caller's width.
        cellWidth = i1;
        resetSelection();
        // A new grid becomes the current one straight away.
        activate();
    }

    private void layout(int count, int i, int j, int k, int l)
    {
        x = i;
        y = j;
        visibleRows = k;
        columns = l;
        cellWidth = 53;
        cellHeight = 23;
        layoutDone = true;
        if(listSprites == null)
        {
            // The sprite sheet is shared by all grids and loaded only the first time.
            listSprites = GameCanvas.splitImage(GameCanvas.commonPak.loadImage("/l.i"), 0, 5, 5);
        }
        itemCount = count;
        // Rows are rounded up: 7 items in 3 columns give 7 / 3 = 2, and because 6 < 7 the count
        // rises to 3.
        totalRows = count / columns;
        if(totalRows * columns < count)
        {
            totalRows++;
        }
    }

    public void resetSelection()
    {
        scrollRow = 0;
        selectedIndex = 0;
    }

    public void activate()
    {
        activeList = this;
    }

    public void paint(Graphics g)
    {
        // animTimer counts 70 per paint and wraps past 10000.
        animTimer += 70;
        if (animTimer > 10000)
        {
            animTimer = 0;
        }
        int yBase = title == null ? 0 : 15;
        
        if(visible)
        {
            g.setColor(0x00aa0000);
            int padding = 8;
            if (visibleRows == 0 || columns == 0 || items == null)
            {
                padding = 6;
            }
            // The fill and three rectangles, each inset by one more pixel, make a framed panel.
            // Its padding drops from 8 to 6 px when there are no rows, columns or items.
            g.fillRect(x, y - 1, cellWidth * columns + 8, cellHeight * visibleRows + padding + yBase);
            g.setColor(0);
            g.drawRect(x, y - 1, cellWidth * columns + 8, cellHeight * visibleRows + padding + yBase);
            g.setColor(0x00ffff00);
            g.drawRect(x + 1, y, cellWidth * columns + 8 - 2, cellHeight * visibleRows + padding + yBase - 2);
            g.setColor(0x00de8d00);
            g.drawRect(x + 2, y + 1, cellWidth * columns + 8 - 4, cellHeight * visibleRows + padding + yBase - 4);
        }

        if(title != null)
        {
            g.setColor(GameCanvas.whiteColor);
            GameCanvas.drawOutlinedText(g, title, x + 6, y + 3, 0, 0xffff00);
        }

        // draw the actual list of items and their descriptions
        int xSpacing = 0;
        // Only visibleRows rows starting at scrollRow are drawn, each shifted up by scrollTicks
        // pixels while scrolling. The text is drawn even when visible is false.
        for(int r = scrollRow; r < scrollRow + visibleRows; r++)
        {
            for(int c = 0; c < columns; c++)
            {
                int itemX = x + cellWidth * c + xSpacing;
                int itemY = y + cellHeight * (r - scrollRow) + xSpacing - 0;
                if(items != null)
                {
                    g.setColor(0x00790000);
                    int indent = 0;
                    // alignment 1 centres the text within the row
                    if (alignment == 1 && r * columns + c < itemCount)
                    {
                        // With alignment 1, cellWidth 53, 2 columns and text 40 px wide, the
                        // indent is (106 - 40) / 2 - 5 = 28 px.
                        indent = (cellWidth*columns - GameCanvas.textWidth(items[r * columns + c]))/2-5;
                    }
                    if(r * columns + c < itemCount)
                    {
                        // A dark copy one pixel right and down sits under the yellow copy drawn
                        // next, giving the text a drop shadow.
                        g.drawString(items[r * columns + c], itemX + xSpacing + textX + 9 + indent + 1, itemY + yBase - scrollTicks + 6 , 20);
                    }
                        
                    g.setColor(0x00ffff00);
                    if (alignment == 1 && r * columns + c < itemCount)
                    {
                        indent = (cellWidth*columns - GameCanvas.textWidth(items[r * columns + c]))/2-5;
                    }
                    
                    if(r * columns + c < itemCount)
                    {
                        g.drawString(items[r * columns + c], itemX + xSpacing + textX + 9 + indent, itemY + yBase - scrollTicks + 5, 20);
                    }
                }
                // The selected cell gets a box, and its description, if any, is drawn 16 px above
                // the cell.
                if(activeList == this && selectedIndex == r * columns + c && focusable)
                {
                    g.drawRect(itemX + xSpacing + textX + 6, itemY + yBase - scrollTicks + 4, cellWidth - 4, cellHeight - 2);
                    if(descriptions != null)
                    {
                        GameCanvas.drawOutlinedText(g, descriptions[r * columns + c], itemX + textDx + textX, itemY + yBase - 16, 0, GameCanvas.whiteColor);
                    }
                }
            }

        }

    }

    public int getSelectedIndex()
    {
        // -1 means nothing valid is selected, either because the grid is empty or because the
        // index lies past the end.
        if(itemCount > 0 && selectedIndex < itemCount)
        {
            return selectedIndex;
        } else
        {
            return -1;
        }
    }

    public void handleKey(int i)
    {
        // In lowResMode negative codes become positive before every check, so -2 is then handled
        // as 2.
        if(GameCanvas.lowResMode)
        {
            i = Math.abs(i);
        }
        if(!focusable)
        {
            return;
        }
        // The action is reported before the switch, so a code that is both an action key and one
        // of the cases below does both, in that order.
        if(GameCanvas.isActionKey(i) && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount))
        {
            notifyAction(0, getSelectedIndex());
        }
        switch(i)
        {
        default:
            break;

        case -4:
        case 5:
        case 54: // '6'
            if(columns <= 1)
            {
                break;
            }
            // Right moves through the cells up to the last one in view, then wraps to the first
            // item at the top. With scrollRow 0, visibleRows 3 and 2 columns, it wraps after index
            // 5.
            if(selectedIndex < (scrollRow + visibleRows) * columns - 1)
            {
                selectedIndex++;
            } else
            {
                selectedIndex = 0;
                scrollRow = 0;
            }
            break;

        case -3:
        case 2:
        case 52: // '4'
            if(columns <= 1)
            {
                break;
            }
            // Left from the first cell jumps to the last item and scrolls so the final page shows.
            if(selectedIndex >= 1)
            {
                selectedIndex--;
            } else
            {
                selectedIndex = itemCount - 1;
                scrollRow = Math.max(0, totalRows - visibleRows);
            }
            break;

        case -2:
        case 6:
        case 56: // '8'
            if(totalRows <= 1)
            {
                break;
            }
            // Down scrolls the view once the selected row is at or below the middle of the view
            // and more rows lie below; with visibleRows 4 that happens from the third shown row.
            // Down from the last row wraps to the top.
            if(totalRows - scrollRow > visibleRows && selectedIndex / columns - scrollRow >= visibleRows / 2)
            {
                scrollRow++;
            }
            if(selectedIndex < (totalRows - 1) * columns)
            {
                selectedIndex += columns;
            } else
            {
                selectedIndex = 0;
                scrollRow = 0;
            }
            break;

        case -1:
        case 1:
        case 50: // '2'
            if(totalRows <= 1)
            {
                break;
            }
            // Up scrolls back while the selection is at or above the middle of the view. From the
            // first row it jumps to the first cell of the last row and shows the last page.
            if(scrollRow > 0 && selectedIndex / columns - scrollRow <= visibleRows / 2)
            {
                scrollRow--;
            }
            if(selectedIndex >= columns)
            {
                selectedIndex -= columns;
            } else
            {
                selectedIndex = (totalRows - 1) * columns;
                if(visibleRows > totalRows)
                {
                    scrollRow = 0;
                } else
                {
                    scrollRow = totalRows - visibleRows;
                }
            }
            break;
        }
    }

    public void removeItemAt(int i)
    {
        // Later items shift left by one. The array keeps its length, so only itemCount marks where
        // the list ends.
        for(int j = i; j < itemCount - 1; j++)
        {
            items[j] = items[j + 1];
        }

        itemCount--;
        totalRows = itemCount / columns;
        if(totalRows * columns < itemCount)
        {
            totalRows++;
        }
        // When fewer rows remain than the view holds, the view shrinks to fit.
        if(visibleRows > totalRows)
        {
            visibleRows = totalRows;
            if(selectedIndex >= totalRows)
            {
                selectedIndex--;
            }
        }
        // If the view would run past the last row, it scrolls back one row and pulls the selection
        // back with it.
        if(totalRows - scrollRow < visibleRows && scrollRow > 0)
        {
            scrollRow--;
            selectedIndex--;
        }
    }

    public void tickScroll()
    {
        if(scrolling)
        {
            // Auto-scroll moves one pixel per call until the last page is shown. After cellHeight
            // calls (23 by default) the next row becomes scrollRow and the pixel offset restarts.
            if(scrollRow < totalRows - visibleRows)
            {
                scrollTicks++;
                if(scrollTicks >= cellHeight)
                {
                    scrollTicks = 0;
                    scrollRow++;
                    scrollPixel = 0;
                }
            }
        }
    }

    public void centerHorizontally()
    {
        // Uses getWidth, so columns and cellWidth must be set before centring.
        x = (iApp.screenWidth - getWidth()) / 2;
    }

    public void centerVertically()
    {
        y = (iApp.screenHeight - getHeight()) / 2;
    }

    public int getWidth()
    {
        return cellWidth * columns + 8;
    }

    public int getHeight()
    {
        int i = 0;
        if(title != null)
        {
            // A title adds the 15 px that paint reserves for it.
            i = 15;
        }
        return cellHeight * visibleRows + i + 16;
    }

    protected final void notifyAction(int i, int j)
    {
        if(listener != null)
        {
            listener.UIEvent(this, i, j);
        }
    }

    public void setListener(UIListener gamelistener)
    {
        // The listener is static, so setListener on any grid replaces it for all grids. With none
        // set, events are dropped.
        listener = gamelistener;
    }

    public String items[];
    public String descriptions[];
    public int x;
    public int y;
    public int visibleRows;
    public int columns;
    public static UIListener listener;
    public int cellWidth;
    public int cellHeight;
    /**
     * Starts at -1, but the constructor sets it to 0.
     */
    int selectedIndex = -1;
    int scrollRow;
    int totalRows;
    public boolean focusable = true;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean layoutDone;
    public String title;
    private int textDx;
    public int textX;
    public boolean scrolling;
    int scrollTicks;
    int scrollPixel;
    public int itemCount;
    int animTimer;
    /**
     * Set by activate and compared in paint to decide which grid shows its highlight.
     */
    static ItemGrid activeList;
    public static Image listSprites[];
    public byte alignment;
    int paddingTop;
}
