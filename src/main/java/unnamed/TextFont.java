/*
 * Measures, draws and wraps text using either the platform default font or the Layout font picked
 * by the constructor's size. useSystemFont, true by default, selects the path in every method, so
 * widths and wrap points match what drawText draws. wrapText splits text into trimmed lines
 * through findBreak, which treats '%' as a forced break.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextFont
{
	/**
	 * Static, so each new TextFont overwrites it; fontId keeps this instance's own copy.
	 */
	private static int fontSize;
	private int fontId;
	boolean shadow;
	boolean useSystemFont = true;
	javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
	int color = 0x000000;
	
	public TextFont(int size)
	{
		fontSize = size;	
		fontId = fontSize;
	}
	
	public final int getHeight()
	{
		if (useSystemFont)
			return font.getHeight();
		return Layout.getHeight(fontId);
	}
	
	public final int getWidth(String text)
	{
		// Width comes from the font that drawText draws with.
		if (useSystemFont)
			return font.stringWidth(text);
		return Layout.getWidth(fontId, text);
	}
	
	public final void drawText(Graphics graphics, String text, int x, int y)
	{
		if (useSystemFont)
		{
			graphics.setFont(font);
			graphics.setColor(color);
			GameCanvas.clipToCanvas(graphics);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
			Layout.drawText(fontId, text, x, y, Graphics.LEFT);
		}
	}
	
	public final void drawCentered(Graphics graphics, String text, int y)
	{
		// Minus binds tighter than the shift, so x is (canvasWidth - width)/2: 240 and 100 give
		// 70. y is the text's centre, so a 14-pixel font draws from y-7.
		drawText(graphics, text, GameCanvas.canvasWidth - getWidth(text) >> 1, y - (getHeight() >> 1));
	}
	
	public final String[] wrapText(String text, int maxWidth)
	{
		Vector lines = new Vector();
		
		int length = 0;
		
		if(text == null)
		{
			return null;
		}
		
		// A null text returns null and an empty text an empty array. A '%' at a break is consumed
		// here, so the next line starts after it.
		while(length < text.length())
		{
			int nextBreak = findBreak(text, length, maxWidth);
			
			lines.addElement(text.substring(length, nextBreak).trim());
			
			if(nextBreak < text.length() && text.charAt(nextBreak) == '%')
			{
				nextBreak++;
			}
			
			length = nextBreak;
		}
		
		String[] result = new String[lines.size()];
		
		for(int i = 0; i < result.length; i++)
		{
			result[i] = (String) lines.elementAt(i);
		}
		
		return result;
	}
	
	// '%' forces a line break; otherwise the line is cut at the last space that still fits
	private int findBreak(String text, int start, int maxWidth)
	{
		int breakPos = start;
		
		int percentPos = text.indexOf('%', start);
		int spacePos = text.indexOf(' ', start);
		
		if(percentPos != -1 && (percentPos < spacePos || spacePos == -1))
		{
			breakPos = percentPos;
		}
		else if(spacePos != -1)
		{
			// Each pass measures from start up to the next candidate space. Example: if "one two
			// three" is too wide, the call returns 7; the next call from 7 returns 13, giving "one
			// two" and "three" after trimming.
			while(true)
			{
				String substr = text.substring(start, spacePos);
				int i;
				
				if (useSystemFont)
				{
					i = font.stringWidth(substr);
				}
				else
				{
					for(int j = 0; j < substr.length(); j++)
					{
						substr.charAt(j);
					}
					i = Layout.getWidth(fontId, substr);
				}
				
				// When even the first word is too wide, breakPos is still start: that word then
				// takes a line of its own, so wrapText still advances.
				if(i >= maxWidth)
				{
					return breakPos == start ? spacePos : breakPos;
				}
				
				breakPos = spacePos;
				
				if(spacePos == percentPos || spacePos == text.length())
				{
					break;
				}
				
				spacePos = text.indexOf(' ', spacePos + 1);
				
				if(percentPos != -1 && (percentPos < spacePos || spacePos == -1))
				{
					spacePos = percentPos;
					continue;
				}
				
				if(spacePos == -1)
				{
					spacePos = text.length();
				}
			}
		}
		else
		{
			// With no space or '%' left, the rest of the text is one line, however wide.
			breakPos = text.length();
		}
		
		return breakPos;
	}
}
