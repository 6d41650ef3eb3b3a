/*
 * Draws text whose lines are separated by '%' markers; in mode 1 it shows one page at a time
 * inside a w-by-h box, with arrow images above and below. The constructor sets the anchor and text
 * x from align. layout then sets the line height and lines per page, wraps the text by inserting
 * '%' where a line would pass the box width less 4, and derives pageCount. update or handleKeys
 * move pageIndex with keys 1 and 2, and paint draws only the lines of that page. Mode 0 is a
 * single page with no arrows.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class PagedLabel extends Label
{
	private int mode = 0;
	private int width;
	private int height;
	public int pageCount;
	private int pageIndex;
	private int lineCount;
	private int linesPerPage;
	private int arrowMargin;
	private int lineHeight;
	private int textX;
	private int textY;
	
	public PagedLabel(String s, int x, int y, int w, int h, int align, int mode)
	{
		super(s, x, y, 0);
		this.mode = mode;
		width = w;
		height = h;
		
		// Align values 0, 1 and 2 map to the Graphics anchors TOP|LEFT (20), TOP|HCENTER (17) and
		// TOP|RIGHT (24). textX goes 2 pixels inside the left edge, to the centre, or 2 pixels
		// inside the right edge. Any other align value leaves anchor and textX at 0.
		if(align == 0)
		{
			anchor = 20;
			textX = x + 2;
		}
		else if(align == 1)
		{
			anchor = 17;
			textX = x + width / 2;
		}
		else if(align == 2)
		{
			anchor = 24;
			textX = x + width - 2;
		}
		
		layout();
	}
	
	public final void layout()
	{
		if(mode == 0)
		{
			arrowMargin = 0;
			lineHeight = Layout.getHeight(0) + 2;
			pageIndex = 0;
			pageCount = 1;
			linesPerPage = 99;
			textY = posY;
		}
		else if(mode == 1)
		{
			// Each arrow reserves the direction image height plus 2, and the space left under the
			// whole lines is split to centre the text. Example: h 100 and an 8-pixel image give
			// arrowMargin 10 and avail 80. A lineHeight of 14 then fits 5 lines with 10 pixels
			// spare, so textY is posY+5+10. MenuController.instance and its image must exist
			// before construction.
			int avail = height - ((arrowMargin = MenuController.instance.directionImage.getHeight() + 2) << 1);
			lineHeight = Layout.getHeight(0) + 2;
			int l = avail / lineHeight;
			int r = avail % lineHeight;
			textY = posY + r / 2 + arrowMargin;
			linesPerPage = l;
		}
		
		// lineCount is one more than the number of '%' markers; wrapLines recounts it only when
		// the text is too wide for one line.
		lineCount = 1;
		
		text.getBytes();
		new StringBuffer();
		
		for(int i = 0; i < text.length(); i++)
		{
			if('%' == text.charAt(i))
			{
				lineCount++;
			}
		}
		
		text = wrapLines(text, 0, width - 4);
		
		if(mode == 1)
		{
			// This is ceiling division: 11 lines at 5 per page give 10/5+1 = 3 pages.
			pageCount = ((lineCount - 1) / linesPerPage) + 1;
		}
	}
	
	public final void onReset()
	{
		pageIndex = 0;
	}
	
	public final void update()
	{
		if(mode == 0)
		{
			return;
		}
		
		if(GameCanvas.isKeyDown(1))
		{
			if(pageIndex > 0)
			{
				pageIndex--;
			}
			
			GameCanvas.clearKeys();
		}
		else if(GameCanvas.isKeyDown(2))
		{
			if(pageIndex < pageCount - 1)
			{
				pageIndex++;
			}
			
			GameCanvas.clearKeys();
		}
	}
	
	/**
	 * Pages the same way as update but does not clear keys or check the mode. In mode 0 pageCount
	 * is 1, so the page never moves.
	 */
	public final void handleKeys()
	{
		if(GameCanvas.isKeyDown(1) && pageIndex > 0)
		{
			pageIndex--;
			
			return;
		}
		else if(GameCanvas.isKeyDown(2))
		{
			if(pageIndex < pageCount - 1)
			{
				pageIndex++;
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		g.setColor(tintR, tintG, tintB);
		
		int currentLine = 0;
		
		// currentLine is the character index where line l starts; l counts every line, whether
		// drawn or not.
		for(int l = 0; l < lineCount; l++)
		{
			int nextBreak = text.indexOf('%', currentLine);
			
			// An empty line at a '%' or at the end of the text does not add to the count. The line
			// index still advances, so page slots stay aligned.
			if(currentLine >= text.length() || text.charAt(currentLine) == '%')
			{
				currentLine++;
				
				continue;
			}
			
			if(l >= linesPerPage * pageIndex && l < linesPerPage * (pageIndex + 1))
			{
				int relativeLine;
				
				if(-1 != nextBreak)
				{
					Layout.drawText(0, text.substring(currentLine, nextBreak), textX, textY + ((relativeLine = l - (linesPerPage * pageIndex)) * lineHeight), anchor);
				}
				else
				{
					Layout.drawText(0, text.substring(currentLine), textX, textY + ((relativeLine = l - (linesPerPage * pageIndex)) * lineHeight), anchor);
				}
			}
			
			currentLine = nextBreak + 1;
		}
		
		// Anchor 33 is HCENTER|BOTTOM, so the up arrow's bottom edge sits arrowMargin below the
		// top of the box; the down arrow's top edge (anchor 17) sits arrowMargin above its bottom.
		if(mode == 1 && pageIndex > 0)
		{
			// Up arrow: the same image drawn flipped vertically
			DirectUtils.getDirectGraphics(g).drawImage(MenuController.instance.directionImage, posX + width / 2, posY + arrowMargin, 33, 16384);
		}
		
		if(mode == 1 && pageIndex < pageCount - 1)
		{
			g.drawImage(MenuController.instance.directionImage, posX + width / 2, posY + height - arrowMargin, 17);
		}
	}
	
	/**
	 * rewindBy is 0 only while a space, at wrapAt, lies on the current line. On overflow that
	 * space becomes '%' and scanning resumes after it; otherwise '%' is inserted mid-word.
	 * Example: with 6-pixel characters and cellWidth 40, the second b in "aaaa bbbbbb" reaches 42,
	 * so the space becomes '%' and counting restarts at the first b.
	 */
	private String wrapLines(String text, int anchor, int cellWidth)
	{
		if(Layout.getWidth(0, text) < cellWidth)
		{
			return text;
		}
		
		lineCount = 1;
		int charWidth = 0;
		int wrapAt = 0;
		int rewindBy = 1;
		String percent = "%";
		
		for(int c = 0; c < text.length(); c++)
		{
			char letter = text.charAt(c);
			
			if('%' == letter)
			{
				charWidth = 0;
				lineCount++;
				rewindBy = 1;
				continue;
			}
			
			if(text.charAt(c) == ' ')
			{
				wrapAt = c;
				rewindBy = 0;
			}
			
			charWidth += Layout.getCharWidth(0, text.charAt(c));
			
			if(charWidth > cellWidth)
			{
				String word = "Wrapped line at " + c;
				charWidth = 0;
				lineCount++;
				
				if(rewindBy != 0)
				{
					// A mid-word break inserts '%' before c. The increment moves c back onto the
					// current character, which then starts the new line's width.
					text = text.substring(0, c) + percent + text.substring(c);
					c++;
					charWidth = Layout.getCharWidth(0, letter);
				}
				else
				{
					text = text.substring(0, wrapAt) + percent + text.substring(wrapAt + 1);
					c = wrapAt;
					rewindBy = 1;
				}
			}
		}
		
		return text;
	}
}
