/*
 * Holds one string and draws it with font 0 through Layout, either whole or as pre-wrapped lines.
 * layoutLines wraps the text to the canvas width less 20 and stores the result in lines. Once
 * lines is set, paint stacks those lines downward from posY instead. The whole-string path sets
 * the tint first and, on menu panel 1, ignores the position and anchor. onReset and update do
 * nothing here, so subclasses can override them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Label
{
	public String text = null;
	public String[] lines = null;
	public int tag = 0;
	
	protected int posX = 0;
	protected int posY = 0;
	protected int anchor = 0;
	protected int spare = 0;
	
	/// Foreground color
	protected int tintR = 0x0;
	/// Foreground color
	protected int tintG = 0x0;
	/// Foreground color
	protected int tintB = 0x0;
	
	/**
	 * lines stays null, so paint draws the text in one piece at x, y with this Graphics anchor
	 * until layoutLines runs.
	 */
	public Label(String text, int x, int y, int align)
	{
		this.posX = x;
		this.posY = y;
		this.anchor = align;
		this.text = text;
		setTint(221, 204, 56); // Gold color
	}
	
	/**
	 * posX, posY and anchor stay 0 here; messageId is kept in tag.
	 */
	public Label(String text, int messageId)
	{
		this.text = text;
		this.tag = messageId;
		
		// Default font color
		setTint(221, 204, 56); // Gold color
	}
	
	public final void layoutLines()
	{
		// Without a loaded value font, lines keeps its previous value, which is null after
		// construction.
		if( Fonts.valueFont != null && Fonts.valueFont[0] != null )
			lines =  Fonts.valueFont[0].wrapText( text, GameCanvas.canvasWidth-20 );
	}
	
	private void setTint(int r, int g, int b)
	{
		this.tintR = 221;
		this.tintG = 204;
		this.tintB = 56;
	}
	
	public void onReset() {}
	public void update() {}
	
	
	public void paint(Graphics g)
	{
		if( text == null )
			return;
		
		Layout.graphics = g;
		
		if( lines != null )
		{
			// The non-short-circuit & still reads valueFont[0] when valueFont is null, which throws.
			if( Fonts.valueFont != null & Fonts.valueFont[0] != null )
			{
				if( lines != null )
				{
					TextFont f = Fonts.valueFont[0];
					String[] s = lines;
					int posX = this.posX;
					int posY = this.posY;
					int align = this.anchor;
					// l is the y of each line, stepped by font height plus 2: with a 12-pixel font
					// the lines sit at posY, posY+14 and posY+28.
					int l = posY;

					if( s != null )
					{
						for( int i = 0; i < s.length; i++ )
						{
							Layout.drawText( 0, s[i], posX, l, align );
							l += f.getHeight() + 2;
						}
					}
				}
			}
		}
		else
		{
			// Draw directly
			
			g.setColor( tintR, tintG, tintB );
			
			// On panel 1, the sound question, the text is centred as a block on the screen; posX, posY
			// and the anchor are ignored.
			if (MenuController.currentPanel != null && MenuController.currentPanel.index == 0x01)
			{
				String[] m = null;
				
				if( text.indexOf( ' ' ) == -1 )
				{
					m = new String[1];
					m[0] = text;
				}
				else
				{
					m = GameCanvas.wrapText( text, 0, GameCanvas.canvasWidth - 2 );
				}
				
				// Worked numbers: canvasHeight 320 and a 12-pixel font give fontHeight 15 and
				// fontHalf 7. Three lines give textHalf 22, so the rows start at 160-7-22+3 = 134,
				// then 149 and 164.
				int sy = GameCanvas.canvasHeight / 2;
				int fontHeight = Layout.getHeight(0x0) + 3;
				int fontHalf = fontHeight / 2;
				int textHeight = m.length * fontHeight;
				int textHalf = textHeight / 2;
				
				for( int i = 0; i < m.length; i++ )
				{
					Layout.drawText( 0, m[i], GameCanvas.canvasWidth / 2, sy - fontHalf - textHalf + 3, Graphics.HCENTER | Graphics.TOP );
					sy += fontHeight;
				}
				
				return;
			}
			else
				Layout.drawText( 0, text, posX, posY, anchor );
		}
	}
}
