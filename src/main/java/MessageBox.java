import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Breaks text into lines that fit the box width, pages through them, and draws them in one of
 * several styles at fixed screen coordinates.
 */
public class MessageBox {
    private int maxWidth;
    private int height;

    private Font font;

    private int style = STYLE_PLAIN;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BLUE = 1;
    public static final int STYLE_PINK = 2;
    public static final int STYLE_DARK = 3;
    public static final int STYLE_HIGHLIGHT = 4;

    private Image background;
    private Image arrowImage;

    private int lineCount = 0;
    /**
     * Fixed capacity of 50 lines shared by showText and setLines. Slots from lineCount onward are
     * reset to null.
     */
    private String[] lines = new String[50];
    private int scrollOffset = 0;
    private int linesPerPage = 2;

    private boolean canScrollUp;
    private boolean canScrollDown;

    public MessageBox(Font font, int width, int height, Image arrow) {
        this.font = font;
        // Inner area is 10 pixels narrower and 20 shorter than the given size. linesPerPage drops
        // any partial line: height 120 gives 100, and a 16-pixel font gives 6 lines.
        this.maxWidth = width - 10;
        this.height = height - 20;
        this.arrowImage = arrow;
        linesPerPage = this.height / this.font.getHeight();
    }

    /**
     * Same as the other constructor, plus the background image that the plain, blue and pink
     * styles draw.
     */
    public MessageBox(Font font, int width, int height, Image background, Image arrow) {
        this.font = font;
        this.maxWidth = width - 10;
        this.height = height - 20;
        this.background = background;
        this.arrowImage = arrow;
        linesPerPage = this.height / this.font.getHeight();
    }

    /**
     * Not range-checked. A value outside 0 to 4 matches no case in paint(), so nothing is drawn.
     */
    public void setStyle(int value) {
        style = value;
    }

    /**
     * Set the text contents.
     *
     * @param value Text to show
     * @param canScrollUp if true, draws up arrow even on first page
     * @param canScrollDown if true, draws down arrow even on last page
     * @param startAtLastPage True = set scrollOffset so messagebox shows
     * last page, else show first page
     */
    public void showText(String value, boolean canScrollUp, boolean canScrollDown, boolean startAtLastPage) {
        this.canScrollUp = canScrollUp;
        this.canScrollDown = canScrollDown;

        lineCount = 0;
        scrollOffset = 0;

        // Process string, cutting it up into lines that fit in maxWidth
        int breakIndex = -1;
        int lineStart = 0;
        int offset = 0;
        // breakIndex is the last space where the line still fits. offset moves past each accepted
        // space so indexOf finds the next one. value must not be null, and empty text leaves
        // lineCount at 0.
        while (lineStart < value.length()) {
            // Get end of next word, using offset to narrow the search
            int searchIndex = value.indexOf(' ', offset);

            // If no spaces left in string, force to use the end of the string.
            if (searchIndex == -1) {
                searchIndex = value.length();
            }

            String substr = value.substring(lineStart, searchIndex);
            int wordWidth = this.font.stringWidth(substr);
            // The final word never extends the line here. It always goes to the flush below, so
            // the last line gets emitted.
            if (wordWidth <= maxWidth && searchIndex != value.length()) {
                // Keep adding words to line
                // (+1 so we don't get the same space character over and over again)
                breakIndex = searchIndex;
                offset = searchIndex + 1;
                continue;
            }

            // Adding word made the line wider than allowed, or we've reached
            // the end of the string, so add the line to the lines array
            // and start a new line after the break
            if (breakIndex != -1) {
                // At the end of the text, a last word that still fits joins the current line.
                // Otherwise the line ends at the previous space and the last word is handled on
                // the next pass.
                if (searchIndex == value.length() && wordWidth <= maxWidth) {
                    breakIndex = value.length();
                }
                substr = value.substring(lineStart, breakIndex);
                lines[lineCount++] = substr;
                // The +1 skips the space at the break. When breakIndex is the text length, this
                // moves past the end and ends the loop.
                lineStart = breakIndex + 1;
                offset = lineStart;
                breakIndex = -1;
                continue;
            }

            // The next word is wider than the box. It gets a line of its own, and the next line
            // starts after its space.
            lines[lineCount++] = substr;
            lineStart = searchIndex + 1;
            offset = lineStart;
        }

        // Clears entries left from earlier text.
        for (int i = lineCount; i < lines.length; i++) {
            lines[i] = null;
        }

        // Assign offset
        if (startAtLastPage) {
            // Rounds the last line index down to a page start. For 7 lines and 3 per page: (6 / 3)
            // * 3 = 6, so only line 7 shows. With 0 lines, -1 / 3 truncates to 0.
            scrollOffset = (((lineCount - 1) / linesPerPage) * linesPerPage);
        }
    }

    /**
     * Clears both arrow overrides. value may hold at most 50 entries, or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setLines(String[] value) {
        canScrollUp = false;
        canScrollDown = false;

        lineCount = 0;
        scrollOffset = 0;

        for (int i = 0; i < value.length; i++) {
            lines[i] = value[i];
            lineCount++;
        }

        for (int i = lineCount; i < lines.length; i++) {
            lines[i] = null;
        }
    }

    /**
     * Scrolls to next page of lines.
     *
     * @returns True, if there actually was another page to be seen.
     */
    public boolean nextPage() {
        // Advances only if some line lies past the current page. This is the same test paint() uses
        // for the down arrow.
        if (scrollOffset + linesPerPage < lineCount) {
            scrollOffset += linesPerPage;
            return true;
        }

        return false;
    }

    /**
     * Scrolls to previous page of lines.
     *
     * @returns True, if there actually was a previous page to be seen.
     */
    public boolean prevPage() {
        // This is the same test paint() uses for the up arrow.
        if (scrollOffset >= linesPerPage) {
            scrollOffset -= linesPerPage;
            return true;
        }

        return false;
    }

    public void paint(Graphics g) {
        int anchor = Graphics.LEFT | Graphics.TOP;

        switch (style) {
            case STYLE_PLAIN:
            case STYLE_BLUE:
            case STYLE_PINK:
                int x = 18;
                int y = 40;
                // The background image holds side-by-side 39-pixel cells, and the clip shows one
                // of them. Blue draws cell 0, pink is shifted 39 to show cell 1, and plain is
                // shifted 78 to show cell 2.
                g.setClip(x, y, 39, 40);

                switch (style) {
                    case STYLE_PLAIN:
                        g.drawImage(background, x - 78, y, anchor);
                        break;
                    case STYLE_BLUE:
                        g.drawImage(background, x, y, anchor);
                        break;
                    case STYLE_PINK:
                        g.drawImage(background, x - 39, y, anchor);
                        break;
                }

                g.setClip(7, 80, 163, 96);

                // Draw background.
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(255, 255, 255);
                // The fill sits 1 pixel inside the frame drawn next.
                g.fillRect(8, 81, 160, 93);
                g.setColor(44, 115, 163);
                g.drawRect(7, 80, 161, 94);


                if (canScrollUp || scrollOffset >= linesPerPage) {
                    // Scroll up arrow
                    x = 82;
                    y = 80;
                    g.setClip(x, y, 12, 7);
                    // arrowImage is stacked vertically. Rows 0 to 6 are the up arrow, rows 7 to 13
                    // the down arrow, and rows 14 to 25 the end marker. Each draw offsets the
                    // image so that only its own part falls inside the clip.
                    g.drawImage(arrowImage, x, y, anchor);
                }

                if (canScrollDown || scrollOffset + linesPerPage < lineCount) {
                // Scroll down arrow
                x = 82;
                y = 168;
                g.setClip(x, y, 12, 7);
                g.drawImage(arrowImage, x, y - 7, anchor);
                } else {
                // End-of-text marker
                x = 82;
                y = 163;
                g.setClip(x, y, 12, 12);
                g.drawImage(arrowImage, x, y - 14, anchor);
                }

                // Draw text.
                x = 12;
                y = 90;
                g.setFont(this.font);
                switch (style) {
                    case STYLE_PLAIN:
                        g.setColor(90, 90, 90);
                        break;
                    case STYLE_BLUE:
                        g.setColor(5, 148, 175);
                        break;
                    case STYLE_PINK:
                        g.setColor(194, 80, 140);
                        break;
                }
                
                // Must be reset here. Otherwise the small arrow clip would still be active and
                // hide the text.
                g.setClip(7, 48, 163, 131);
                // Draws at most linesPerPage lines, starting at scrollOffset.
                for (int i = scrollOffset; i < lineCount && i - scrollOffset < linesPerPage; i++) {
                    g.drawString(lines[i], x, y, anchor);
                    y += this.font.getHeight();
                }

                break;

            case STYLE_DARK:
            case STYLE_HIGHLIGHT:
                // The dark styles use no background image. The box is drawn with plain rectangles.
                g.setClip(7, 48, 163, 131);

             // Draw background.
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(50, 55, 80);
                g.fillRect(9, 50, 158, 126);
                g.setColor(44, 115, 163);
                g.drawRect(7, 48, 161, 129);
                g.setColor(255, 255, 255);
                g.drawRect(8, 49, 159, 127);
                if (canScrollUp || scrollOffset >= linesPerPage) {
                    // Scroll up arrow
                    x = 82;
                    y = 48;
                    g.setClip(x, y, 12, 7);
                    g.drawImage(arrowImage, x, y, anchor);
                }

                if (canScrollDown || scrollOffset + linesPerPage < lineCount) {
                // Scroll down arrow
                x = 82;
                y = 171;
                g.setClip(x, y, 12, 7);
                g.drawImage(arrowImage, x, y - 7, anchor);
                } else {
                // End-of-text marker
                x = 82;
                y = 166;
                g.setClip(x, y, 12, 12);
                g.drawImage(arrowImage, x, y - 14, anchor);
                }

                x = 0;
                y = 58;

                g.setFont(this.font);

                g.setClip(7, 48, 163, 131);
                for (int i = scrollOffset; i < lineCount && i - scrollOffset < linesPerPage; i++) {
                    // Only the first line of the whole text is yellow, so it shows only on the
                    // first page.
                    if (i == 0) {
                        g.setColor(255, 255, 0);
                    } else {
                        g.setColor(255, 255, 255);
                    }

                    // Centres on a 176-pixel width. A 100-pixel line gets x = 38.
                    x = (176 - this.font.stringWidth(lines[i])) / 2;
                    g.drawString(lines[i], x, y, anchor);
                    y += this.font.getHeight();
                }

                break;
        }
    }
}
