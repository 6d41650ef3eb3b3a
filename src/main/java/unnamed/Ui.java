/*
 * Static UI helpers: initAll loads fonts, strings and layouts in order, advance runs a staged load
 * one step per call, and drawBackdrop paints the screen from ten four-color palettes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Ui implements GameConstants
{
	public static boolean roundLost;
	public static boolean resultReady;
	
	public static int cellWidth;
	public static int cellHeight;
	
	public static int step = 0;
	
	private static int[][] palettes =
	{
		{0x2C0707, 0x590B0D, 0x711E05, 0x8E3D09},
		{0x792A04, 0xDB8B13, 0x442302, 0x9B540D},
		{0x1A49B4, 0x38BBDF, 0x4585D3, 0x9BC1E4},
		{0x660D39, 0x850E5E, 0x550D26, 0xFE4670},
		{0x61800F, 0x3D4F07, 0x1B392A, 0x809C36},
		{0x3D78B0, 0x064C90, 0x1A4276, 0x5D88AB},
		{0x45302C, 0x432911, 0x2D1E13, 0x574012},
		{0x9D2D58, 0x67173D, 0x600126, 0xDF4A83},
		{0xD18535, 0xF3D721, 0x947848, 0xFFFFFF},
		{0x2E9C90, 0x106679, 0x105D2C, 0x4EA37E}
	};
	
	public static void initAll()
	{
		Fonts.initFonts();
		Strings.load();
		Cleanup.loadLayouts();
		Cleanup.load();
	}
	
	/**
	 * Step 0 loads tiles, and steps 1 to 5 pass 0 to 4 to onCommand. The seventh call returns
	 * true; after that step stays above 6, so later calls return false.
	 */
	public static boolean advance(GameScreen s, int i)
	{
		switch (step)
		{
			case 0:
				GameScreen.loadTiles();
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				s.onCommand(i, step - 1);
				break;
		}
		
		if (step++ == 6) return true;
		return false;
	}
	
	public static final void drawBackdrop(Graphics g, int y, int i)
	{
		// i must be 0 to 9. The full fill comes first, so the band above y in color 0 covers it.
		int[] pal = palettes[i];
		
		int topColor = pal[0];
		int backColor = pal[1];
		int lineColor = pal[2];
		
		g.setColor(backColor);
		g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setColor(topColor);
		g.fillRect(0, 0, GameCanvas.canvasWidth, y);
		g.setColor(lineColor);
		g.drawLine(0, y, GameCanvas.canvasWidth, y);
	}
}
