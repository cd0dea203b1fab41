/*
 * Turns a tree of media items into a linked list of pages (BlockChain), each a vertical stack of
 * blocks no taller than the content area, and paints one page at a time inside a rounded frame.
 * The static bounds should be set first, because text wrapping, image fitting and page packing all
 * read them. setMedia builds and positions the pages. Each paint call then shows the current page
 * and moves on after skip() or, without auto-advance, after a size-based delay. Title pages are
 * built by setTitleSkin or setTitleText and drawn by paintTitle.
 */
package com.siemens.ct.max.ui.media;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.ui.ImageScaler;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.ui.ProgressBar;
import com.siemens.ct.max.ui.ScreenManager;
import com.siemens.ct.max.ui.skin.SkinBase;
import com.siemens.ct.max.ui.skin.SkinManager;
import com.siemens.ct.max.ui.skin.SoundPlayer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MediaView {

    /**
     * Panel and content bounds are static, so all MediaView instances share them and the latest
     * setBounds call wins; the block classes read them directly.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;

    static int textX;
    static int textY;
    static int maxWidth;
    static int maxHeight;
    /**
     * Vertical anchor that layout centers pages on, and the y of the corner image.
     */
    static int scrollY;

    private ScreenManager indicator;
    private Font font;
    /**
     * firstBlock heads the page list; title building also passes through it. currentBlock is the
     * page on screen, and during building it is the tail page that addBlock appends to.
     */
    private BlockChain firstBlock;
    private BlockChain titleChain;
    private BlockChain currentBlock;
    /**
     * Progress bar whose replacement triggers a title rebuild; divider blocks paint it.
     */
    private ProgressBar currentSkin;
    private Image cornerImage;
    /**
     * Sound kept apart from the pages; paint plays it on every call while it is set.
     */
    private SoundPlayer hintSkin;

    /**
     * startTime 0 means the current media has not been painted yet.
     */
    private long startTime;
    private long delayMs;
    private int blockCount;

    private boolean autoAdvance;
    private boolean skipRequested;
    private boolean active;
    private boolean headerMode;
    /**
     * finished is set once the last page has been painted; done also needs the screen indicator at
     * its end, or is set by null media or finish().
     */
    private boolean finished;
    private boolean done;

    /**
     * The width of the soft-break mark is subtracted in nextBreak because marks are removed from
     * the shown lines. hyphenWidth is added when a line ends at a mark, which then shows as a
     * hyphen.
     */
    private int breakMarkWidth;
    private int hyphenWidth;

    private String text;
    boolean dividerDrawn;

    public MediaView() {
        font = AppSettings.plainFont;
        cornerImage = SkinManager.getCurrentSkin().getImage(5);
        indicator = MainCanvas.getInstance().getScreens();
        breakMarkWidth = font.stringWidth("\\-");
        hyphenWidth = font.stringWidth("-");
    }

    public void setBounds(int x, int y, int width, int height) {
        panelX = x;

        // Only panelX is clamped. The content area is inset 3 pixels on each side, so 0,20,128,100
        // gives a text area at 3,23 of size 122x94.
        if (panelX < 0) {
            panelX = 0;
        }

        panelY = y;
        panelWidth = width;
        panelHeight = height;

        setContentBounds(x + 3, y + 3, width - 6, height - 6);
    }

    public void setContentBounds(int x, int y, int width, int height) {
        textX = x;
        textY = y;
        maxWidth = width;
        maxHeight = height;
    }

    public void setMedia(MediaItem media) {
        BlockChain tailChain;

        // State is reset and the sounds of the old hint and current page are stopped before new
        // pages are built. A null media leaves nothing to show and marks the view done.
        blockCount = 0;
        firstBlock = null;
        finished = false;
        startTime = 0L;
        headerMode = false;

        if (hintSkin != null) {
            hintSkin.stop();
        }

        if (currentBlock != null) {
            currentBlock.stopSkins();
        }

        currentBlock = null;
        hintSkin = null;

        if (media == null) {
            done = true;
            return;
        }

        active = true;
        done = false;

        byte kind = media.getKind();
        if (kind == 1) {
            addPageGroup((PageGroup) media);
        } else if (kind == 0) {
            // headerMode is set only for a top-level plain group, letting addItems keep its
            // leading sound as the hint.
            headerMode = true;
            addPlainGroup((PlainGroup) media);
        } else if (kind == 2) {
            addWrappedText(((TextItem) media).getText(), false);
        } else if (kind == 4) {
            ImageItem image = (ImageItem) media;
            addBlock(new ImageBlock(this, image.getImage(), image.getChecked()), false);
        } else if (kind == 5) {
            addBlock(new SkinBlock(this, ((SkinItem) media).getSkin()), false);
        } else if (kind == 3) {
            addBlock(new DividerBlock(this, ((SpacerItem) media).getGap()), false);
        }

        tailChain = firstBlock;
        for (int i = 0; i < blockCount; i++) {
            tailChain.layout();

            // On screens whose id is sec-i or sec-s, a page's bottom is capped at 85: lineX 70
            // with height 30 becomes 55.
            String skinName = MainCanvas.getInstance().getCurrent().getId();
            if (skinName.equals("sec-i") || skinName.equals("sec-s")) {
                if (tailChain.lineX + tailChain.lineHeight > 85) {
                    tailChain.lineX = 85 - tailChain.lineHeight;
                }
            }

            // Runs after the cap so right-to-left offsets use the final page width.
            tailChain.positionBlocks();
            tailChain = tailChain.nextLine;
        }
    }

    public void setTextItems(String[] lines) {
        // Each line opens its own page because a PageGroup starts a new page per child; wrapped
        // continuation lines are packed after it while they fit.
        MediaGroup group = new PageGroup();
        MediaItem[] items = new MediaItem[lines.length];

        for (int i = 0; i < lines.length; i++) {
            items[i] = new TextItem(lines[i]);
        }

        group.setItems(items);
        setMedia(group);
    }

    public void paint(Graphics graphics) {
        if (currentBlock == null || !active) {
            return;
        }

        if (hintSkin != null) {
            hintSkin.play();
        }

        dividerDrawn = false;

        // The first paint after setMedia starts the timer at the first page.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
            currentBlock = firstBlock;
            computeDelay();
        }

        // Without auto-advance, a page advances once delayMs has passed; with it, only skip()
        // advances, and the sounds of the page being left are stopped. On the last page an advance
        // only marks the view done. The timer restarts in both cases.
        if (skipRequested || (!autoAdvance && System.currentTimeMillis() - startTime > delayMs)) {
            skipRequested = false;

            if (currentBlock.nextLine != null) {
                if (autoAdvance) {
                    currentBlock.stopSkins();
                }

                currentBlock = currentBlock.nextLine;
                computeDelay();
            } else {
                done = true;
            }

            startTime = System.currentTimeMillis();
        }

        // Frame first, then the page content on top of it.
        paintBlock(graphics);
        currentBlock.draw(graphics);

        if (currentBlock.nextLine == null) {
            finished = true;
            if (indicator.isAtEnd()) {
                done = true;
            }
        }

        // In auto-advance mode, label string 78 stays on screen until the last page is shown and
        // the indicator is at its end.
        if (autoAdvance && (!finished || !indicator.isAtEnd())) {
            indicator.drawLeftLabel(graphics, AppSettings.getString(78));
        }
    }

    private void computeDelay() {
        // Half a millisecond per square pixel of page area: 120x60 gives 3600 ms, and 100x20 falls
        // back to the 1500 ms floor.
        delayMs = currentBlock.blockWidth * currentBlock.lineHeight / 2;

        if (delayMs < 1500L) {
            delayMs = 1500L;
        }
    }

    public void paintTitle(Graphics graphics) {
        if (titleChain == null) {
            return;
        }

        // currentBlock is redirected so paintBlock and draw act on the title page; it stays on the
        // title page after the call.
        currentBlock = titleChain;
        titleChain.layout();
        paintBlock(graphics);
        currentBlock.draw(graphics);
        dividerDrawn = false;
    }

    public void paintBlock(Graphics graphics) {
        int x;
        int y;
        int width;
        int height;

        // A page with zero width or height gets no frame.
        if (currentBlock.blockWidth == 0 || currentBlock.lineHeight == 0) {
            return;
        }

        // Pages with a divider are measured again because divider height depends on the current
        // progress bar.
        if (currentBlock.hasDivider) {
            currentBlock.measure();
        }

        // Here x holds the box width, y the box height, height the box top and width the box left.
        // For example, blockWidth 80 gives a box width of 86, capped at panelWidth.
        x = currentBlock.blockWidth + 6;
        if (x > panelWidth) {
            x = panelWidth;
        }

        y = currentBlock.lineHeight + 6;
        height = currentBlock.lineX - 3;

        // Pages that start with text get a box one pixel higher and one pixel taller.
        if (currentBlock.headBlock instanceof TextBlock) {
            height--;
            y++;
        }

        // If the box would start above the panel, the page moves down by the same amount: lineX 20
        // with panelY 30 gives top 17, so lineX becomes 33 and the top becomes 30.
        if (height < panelY) {
            currentBlock.lineX += panelY - height;
            height = panelY;
        }

        if (y > panelHeight) {
            y = panelHeight;
        }

        // With panelX 0 the box is centered in the content width: maxWidth 122 and box width 86
        // give left (122-86+6)/2 = 18, 3 pixels left of where BlockChain.draw starts the content.
        width = panelX;
        if (width == 0) {
            width += (maxWidth - x + 6) / 2;
        }

        SkinBase skin = SkinManager.getCurrentSkin();
        graphics.setColor(skin.getColorWhite());
        graphics.fillRoundRect(width, height, x, y, 10, 10);
        graphics.setColor(skin.getZero());
        ScreenManager.drawFrame(graphics, width, height, x - 1, y - 1);

        if (cornerImage != null) {
            // The corner image's right edge overlaps the panel's left edge by one pixel, at height
            // scrollY.
            graphics.drawImage(cornerImage, panelX - cornerImage.getWidth() + 1, scrollY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void finish() {
        done = true;
    }

    public void skip() {
        skipRequested = true;
    }

    public void setAutoAdvance(boolean enabled) {
        autoAdvance = enabled;
    }

    public void addBlock(final Block newBlock, final boolean startNewLine) {
        // The view's blockCount counts pages. The first block always opens page one. Later blocks
        // join the current page unless a new page is asked for or add refuses because the page
        // would exceed maxHeight.
        if (firstBlock == null) {
            firstBlock = new BlockChain();
            currentBlock = firstBlock;
            blockCount = 1;
            currentBlock.add(newBlock);
            return;
        }

        if (startNewLine || !currentBlock.add(newBlock)) {
            currentBlock.nextLine = new BlockChain();
            currentBlock = currentBlock.nextLine;
            currentBlock.add(newBlock);
            blockCount++;
        }
    }

    public void addText(final String value, boolean startNewLine) {
        addBlock(new TextBlock(this, value), startNewLine);
    }

    private void addItems(MediaGroup group, boolean keepGrouping) {
        MediaItem[] items = group.getItems();
        if (items == null) {
            return;
        }

        byte kind;
        for (int i = 0; i < items.length; i++) {
            // The first child always opens a new page; later children do so only when keepGrouping
            // is true.
            boolean startNewLine = i == 0 ? true : keepGrouping;
            kind = items[i].getKind();

            // Any non-sound child ends header mode for the rest of the build.
            if (kind != 5) {
                headerMode = false;
            }

            if (kind == 1) {
                addPageGroup((PageGroup) items[i]);
            } else if (kind == 0) {
                addPlainGroup((PlainGroup) items[i]);
            } else if (kind == 2) {
                addWrappedText(((TextItem) items[i]).getText(), startNewLine);
            } else if (kind == 4) {
                ImageItem image = (ImageItem) items[i];
                addBlock(new ImageBlock(this, image.getImage(), image.getChecked()), startNewLine);
            } else if (kind == 5) {
                // A sound becomes the hint only while headerMode is still set and every sibling is
                // a group. Any earlier non-sound sibling clears headerMode, and an earlier sound
                // sibling fails the check, so only a first item followed only by groups qualifies.
                boolean storeAsHint = false;

                if (headerMode) {
                    storeAsHint = true;
                    for (int j = 0; j < items.length; j++) {
                        if (j != i && items[j].getKind() != 0 && items[j].getKind() != 1) {
                            storeAsHint = false;
                            break;
                        }
                    }
                }

                if (storeAsHint) {
                    hintSkin = ((SkinItem) items[i]).getSkin();
                } else {
                    addBlock(new SkinBlock(this, ((SkinItem) items[i]).getSkin()), startNewLine);
                }
            } else if (kind == 3) {
                addBlock(new DividerBlock(this, ((SpacerItem) items[i]).getGap()), startNewLine);
            }
        }
    }

    private void addPageGroup(PageGroup group) {
        addItems(group, true);
    }

    private void addPlainGroup(PlainGroup group) {
        addItems(group, false);
    }

    private void addWrappedText(String fullText, boolean startNewLine) {
        String line;
        int start = 0;
        int newEnd;
        int idx;
        int mw = 0;

        // Each break from nextBreak yields one line. A trailing newline is cut and whitespace
        // trimmed. A line ending in the soft-break mark shows a real hyphen, and other marks are
        // deleted. Only the first line uses startNewLine; later lines pack onto the page while
        // they fit.
        while ((newEnd = nextBreak(start, fullText)) != -1) {
            if (fullText.charAt(newEnd - 1) == '\n') {
                line = fullText.substring(start, newEnd - 1);
            } else {
                line = fullText.substring(start, newEnd);
            }

            line = line.trim();

            if (line.endsWith("\\-")) {
                line = new StringBuffer().append(line.substring(0, line.length() - 2)).append("-").toString();
            }

            while ((idx = line.indexOf("\\-")) != -1) {
                line = new StringBuffer().append(line.substring(0, idx)).append(line.substring(idx + 2)).toString();
            }

            addText(line, startNewLine);
            start = newEnd;
            startNewLine = false;

            if (font.stringWidth(line) > mw) {
                mw = font.stringWidth(line);
            }
        }
    }

    // Returns the index just past the next line break that fits into maxWidth, or -1 at the end of the text.
    private int nextBreak(int pos, String text) {
        int mark;
        int width;
        int oldPos;
        // linePos stays at the line start. start holds the last break that fits, and start ==
        // linePos means none has been found yet.
        int start = pos;
        int linePos = pos;
        int length = text.length();

        if (pos >= length) {
            return -1;
        }

        int markCount = 0;
        int markPos = 0;

        while (true) {
            // Words are runs of characters above space other than '-', so a line can break at
            // whitespace, control characters, a hyphen or the end of the text.
            if (pos < length && text.charAt(pos) > ' ' && text.charAt(pos) != '-') {
                pos++;
            } else {
                // A '-' right after a backslash is a soft-break mark; markPos records the latest
                // one.
                if (pos < length && text.charAt(pos) == '-' && pos > 0 && text.charAt(pos - 1) == '\\') {
                    markCount++;
                    markPos = pos;
                }

                // oldPos is the width of all marks seen so far, which the shown line drops. mark
                // adds a hyphen's width when the break falls on the mark itself.
                oldPos = markCount * breakMarkWidth;
                mark = 0;
                if (markPos == pos) {
                    mark = hyphenWidth;
                }

                width = font.stringWidth(text.substring(linePos, pos));
                width -= oldPos;
                width += mark;

                // A first word wider than maxWidth is cut: pos backs off one character at a time
                // until the piece fits. The break goes just before that character, or at the last
                // mark if one was seen.
                if (start == linePos && width > maxWidth) {
                    do {
                        pos--;
                        width = font.stringWidth(text.substring(linePos, pos));
                        width -= oldPos;
                        width += mark;
                    } while (width > maxWidth);

                    start = pos;
                    if (text.charAt(pos) != ' ') {
                        start--;
                        if (markPos > 0) {
                            start = markPos;
                        }
                    }

                    break;
                }

                // With 6-pixel characters and maxWidth 40 on "ab cd ef", "ab" (12) and "ab cd"
                // (30) fit, so start becomes 5. "ab cd ef" (48) does not, so the method returns 6
                // and the caller takes "ab cd ".
                if (width <= maxWidth) {
                    start = pos;
                }

                if (width > maxWidth) {
                    break;
                }

                // A newline ends the line even when more text would fit.
                if (pos >= length || text.charAt(pos) == '\n') {
                    break;
                }

                pos++;
            }
        }

        // Adding 1 steps past the delimiter. At the text end start is returned unchanged, and the
        // next call returns -1.
        return start >= length ? start : ++start;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isProgressComplete() {
        // currentSkin is assigned only by setTitleSkin or setTitleText, so one of them must run
        // first.
        return currentSkin.getProgress() >= 100;
    }

    public void setActive(boolean enabled) {
        active = enabled;
    }

    public void setScrollY(int value) {
        scrollY = value;
    }

    public void setTitleSkin(ProgressBar skin) {
        // For the same progress bar the title page is kept and only widened to the full content
        // width. Otherwise the title is rewrapped through the normal builder, which resets
        // firstBlock and moves currentBlock, and a divider is added to the first title page.
        if (currentSkin == skin) {
            titleChain.blockWidth = maxWidth;
            return;
        }

        currentSkin = skin;
        firstBlock = null;
        addWrappedText(AppSettings.getString(4), false);
        titleChain = firstBlock;
        titleChain.add(new DividerBlock(this));
        titleChain.layout();
    }

    public void setTitleText(ProgressBar skin, String value) {
        // The text is compared by reference, so an equal but distinct string still rebuilds the
        // title.
        if (currentSkin == skin && text == value) {
            titleChain.blockWidth = maxWidth;
            return;
        }

        currentSkin = skin;
        text = value;
        firstBlock = null;
        addWrappedText(value, false);
        titleChain = firstBlock;
        titleChain.add(new DividerBlock(this));
        titleChain.layout();
    }

    public boolean isDividerDrawn() {
        return dividerDrawn;
    }

    public void setCornerImage(Image image) {
        cornerImage = image;
    }

    public ProgressBar getSkin() {
        return currentSkin;
    }

    public Image fitImage(Image image) {
        // The larger per-mille ratio is passed to ImageScaler.scale: a 240x100 image for a 120x100
        // area gives 2000 wide against 1000 tall, so 2000.
        if (image.getWidth() > maxWidth || image.getHeight() > maxHeight) {
            int wideScale = image.getWidth() * 1000 / maxWidth;
            int tallScale = image.getHeight() * 1000 / maxHeight;

            if (wideScale > tallScale) {
                image = ImageScaler.scale(image, wideScale);
            } else {
                image = ImageScaler.scale(image, tallScale);
            }
        }

        return image;
    }

    // Package-private accessors used by the block classes.
    static ProgressBar getSkinOf(MediaView view) {
        return view.currentSkin;
    }

    static int getPanelX() {
        return panelX;
    }

    static Font getFont(MediaView view) {
        return view.font;
    }

    // One displayed page of blocks, stacked vertically and linked to the next page.
    private class BlockChain {
        /**
         * lineX is the page's top y, set by layout and possibly pushed down by paintBlock.
         * blockWidth is the widest block, and lineHeight is the stacked height.
         */
        public int lineX;
        public int blockWidth;
        public int lineHeight;

        public BlockChain nextLine;

        public Block headBlock;
        public Block tailBlock;

        /**
         * Counts blocks on this page, unlike the view's page count.
         */
        public int blockCount;
        public boolean hasDivider;

        private final MediaView owner = MediaView.this;

        public boolean add(Block newBlock) {
            if (newBlock instanceof DividerBlock) {
                hasDivider = true;
            }

            if (headBlock == null) {
                headBlock = newBlock;
                tailBlock = newBlock;
                blockWidth = tailBlock.width;
                lineHeight = tailBlock.height;
            } else {
                // A later block is refused when the page would grow taller than maxHeight, which
                // makes addBlock open a new page. The first block is always accepted, even if it
                // alone is taller.
                if (newBlock.height + lineHeight > MediaView.maxHeight) {
                    return false;
                }

                int spacing = 0;
                // A block after an image adds a 3-pixel gap, stored in the image's height so draw
                // steps past it.
                if (tailBlock instanceof ImageBlock) {
                    spacing = 3;
                    tailBlock.height += spacing;
                }

                tailBlock.next = newBlock;
                tailBlock = newBlock;

                if (tailBlock.width > blockWidth) {
                    blockWidth = tailBlock.width;
                }

                lineHeight += tailBlock.height + spacing;
            }

            blockCount++;
            return true;
        }

        public void layout() {
            // Centers the page on scrollY+2 and clamps it into the content area; scrollY 100 and
            // height 40 give top 82. The bottom clamp runs last, so a page taller than maxHeight
            // ends above textY.
            lineX = MediaView.scrollY + 2 - lineHeight / 2;

            if (lineX < MediaView.textY) {
                lineX = MediaView.textY;
            }

            if (lineX + lineHeight > MediaView.textY + MediaView.maxHeight) {
                lineX -= lineX + lineHeight - MediaView.textY - MediaView.maxHeight;
            }
        }

        public void positionBlocks() {
            if (!AppSettings.isRightToLeft()) {
                return;
            }

            Block block = headBlock;
            for (int i = 0; i < blockCount; i++) {
                // Right-aligns each block to the widest one: page width 80 and block width 50 give
                // offset 30. Only TextBlock reads the offset.
                block.rightAlignOffset = blockWidth - block.width;
                block = block.next;
            }
        }

        public void measure() {
            Block block = headBlock;
            // Dividers count as the progress bar's bottom plus 6, without their extra gap; other
            // blocks use their stored height.
            lineHeight = 0;

            for (int i = 0; i < blockCount; i++) {
                if (block instanceof DividerBlock) {
                    lineHeight += MediaView.getSkinOf(owner).getBottom() + 6;
                } else {
                    lineHeight += block.height;
                }

                block = block.next;
            }
        }

        public void draw(Graphics graphics) {
            Block block = headBlock;
            int top = lineX;
            int left = MediaView.getPanelX();
            int contentX;

            // With panelX 0 the content is centered with a 3-pixel inset, matching paintBlock's
            // box; otherwise it starts at textX.
            if (left == 0) {
                contentX = left + ((MediaView.maxWidth - blockWidth) / 2 + 3);
            } else {
                contentX = MediaView.textX;
            }

            for (int i = 0; i < blockCount; i++) {
                block.draw(graphics, contentX, top);
                top += block.height;
                block = block.next;
            }
        }

        public void stopSkins() {
            Block block = headBlock;

            for (int i = 0; i < blockCount; i++) {
                if (block instanceof SkinBlock) {
                    ((SkinBlock) block).getSkin().stop();
                }

                block = block.next;
            }
        }
    }

    private class TextBlock extends Block {
        private String text;
        private final MediaView owner;

        TextBlock(MediaView owner, String value) {
            super(owner);
            this.owner = owner;
            text = value;
            // Size comes from the view's font; draw uses AppSettings.plainFont and the
            // right-to-left offset.
            width = MediaView.getFont(owner).stringWidth(value);
            height = MediaView.getFont(owner).getHeight();
        }

        public void draw(Graphics graphics, int contentX, int contentY) {
            graphics.setColor(SkinManager.getCurrentSkin().getOffsetX());
            graphics.setFont(AppSettings.plainFont);
            graphics.drawString(text, contentX + rightAlignOffset, contentY, Graphics.TOP | Graphics.LEFT);
        }

        public String toString() {
            return text;
        }
    }
}
