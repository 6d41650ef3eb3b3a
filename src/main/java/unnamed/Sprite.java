/*
 * Loads sprite cells from a binary resource on demand and measures their pixel bounds. The
 * constructor reads only the cell count, which sizes cellRefs and bounds. getCell marks a cell as
 * wanted by giving it a zeroed bounds entry. load then rereads the file, keeping the refs of
 * wanted cells and only the tiles those refs reach, and registers each tile's image index with
 * tileSet. computeBounds fills in the boxes once tileSet is ready, and clear drops it all. The
 * call order is getCell, load, then computeBounds until it returns true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite
{
	private String resourcePath;
	protected TileSet tileSet;
	protected short[][] cellRefs;
	protected short[][] tiles;
	private short[][] auxA;
	private short[][] auxB;
	protected short[][] bounds;
	
	public Sprite(String path)
	{
		resourcePath = path;
		tileSet = new TileSet("i", "p", "d");
		
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));
			
			// These are the 4 flag bytes that load reads as an int.
			in.skipBytes(4);
			
			short numCells = in.readShort();
			cellRefs = new short[numCells][];
			bounds = new short[numCells][];
			
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		System.gc();
	}
	
	public final void load()
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + resourcePath));
			
			int flags = in.readInt();
			short numCells = in.readShort();
			short numTiles = in.readShort();
			
			if(tiles == null)
			{
				tiles = new short[numTiles][];
			}
			
			int numUsed = 0;
			// One bit per tile, rounded up to whole bytes: 20 tiles need (20+7)>>3 = 3 bytes, and
			// tile 13 sets bit 5 of byte 1.
			int usedLength = (numTiles + 7) >> 3;
			// One bit per tile, set when a requested cell refers to it
			byte[] usedFlags = new byte[usedLength];
			
			for(int i = 0; i < numCells; i++)
			{
				int cellLength = in.read();
				
				// A null bounds entry means getCell was never called for this cell, so its 2-byte
				// refs are skipped.
				if(bounds[i] == null)
				{
					in.skipBytes(cellLength << 1);
					continue;
				}
				
				cellRefs[i] = new short[cellLength];
				
				for(int j = 0; j < cellLength; j++)
				{
					cellRefs[i][j] = in.readShort();
					
					int bit = cellRefs[i][j] & 4095;
					
					usedFlags[bit >> 3] |= 1 << (bit & 7);
				}
			}
			
			// With flag bit 0 set, each tile record carries two more lists of 4-short entries,
			// kept in auxA and auxB. For unwanted tiles, each count byte is read and 6 or 8 bytes
			// per entry are skipped.
			if((flags & 1) != 0)
			{
				if(auxA == null)
				{
					auxA = new short[numTiles][];
					auxB = new short[numTiles][];
				}
				
				numUsed = 0;
				
				for(int i = 0; i < numTiles; i++)
				{
					if(((usedFlags[i >> 3] >> (i & 7)) & 1) != 0)
					{
						int tileLength = in.read();
						
						// Each entry is three shorts: an image index, an x and a y, which
						// computeBounds reads.
						tiles[i] = new short[tileLength * 3];
						int j = 0;
						
						while(j < tiles[i].length)
						{
							tiles[i][j] = in.readShort();
							tileSet.addTile(tiles[i][j]);
							j++;
							tiles[i][j] = in.readShort();
							j++;
							tiles[i][j] = in.readShort();
							j++;
						}
						
						int slotCount;
						
						if((slotCount = in.read()) > 0)
						{
							auxA[i] = new short[slotCount << 2];
							j = 0;
							
							while(j < auxA[i].length)
							{
								auxA[i][j] = in.readShort();
								j++;
							}
						}
						
						if((slotCount = in.read()) > 0)
						{
							auxB[i] = new short[slotCount << 2];
							j = 0;
							
							while(j < auxB[i].length)
							{
								auxB[i][j] = in.readShort();
								j++;
							}
						}
					}
					else
					{
						in.skipBytes(in.read() * 6);
						in.skipBytes(in.read() << 3);
						in.skipBytes(in.read() << 3);
					}
				}
			}
			else
			{
				for(int i = 0; i < numTiles; i++)
				{
					// Tiles that no wanted cell reaches keep whatever an earlier load put there.
					if(((usedFlags[i >> 3] >> (i & 7)) & 1) != 0)
					{
						int tileLength = in.read();
						
						tiles[i] = new short[tileLength * 3];
						int j = 0;
						
						while(j < tiles[i].length)
						{
							tiles[i][j] = in.readShort();
							tileSet.addTile(tiles[i][j]);
							j++;
							tiles[i][j] = in.readShort();
							j++;
							tiles[i][j] = in.readShort();
							j++;
						}
						
						continue;
					}
					
					in.skipBytes(in.read() * 6);
				}
			}
			
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		System.gc();
	}
	
	public final boolean computeBounds()
	{
		if(!tileSet.isReady())
		{
			return false;
		}
		
		// Only cells whose bounds are still all zero get measured
		for(int i = bounds.length - 1; i >= 0; i--)
		{
			if(bounds[i] == null || bounds[i][0] != 0 || bounds[i][1] != 0 || bounds[i][2] != 0 || bounds[i][3] != 0)
			{
				continue;
			}
			
			// The box is the union of every tile image in the cell; images not yet in tileSet are
			// skipped. If none are present, the sentinels cast to short give -1, -1, 1, 1, so the
			// cell is not measured again.
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxRight = -Integer.MAX_VALUE;
			int maxBottom = -Integer.MAX_VALUE;
			
			for(int j = cellRefs[i].length - 1; j >= 0; j--)
			{
				int slot = cellRefs[i][j] & 4095;
				
				if(tiles[slot] == null)
				{
					continue;
				}
				
				short[] list = tiles[slot];
				int k = 0;
				
				while(k < list.length)
				{
					short imgIdx = list[k];
					k++;
					
					if(tileSet.images[imgIdx] == null)
					{
						k += 2;
						continue;
					}
					
					// An x field of 40 gives 10; a 16-by-8 image at y 5 then yields 10, 5, 26, 13.
					int tx = list[k] >> 2;
					k++;
					
					if(tx < minX)
					{
						minX = tx;
					}
					
					int ty = list[k];
					k++;
					
					if(ty < minY)
					{
						minY = ty;
					}
					
					int right = tx + tileSet.images[imgIdx].getWidth();
					int bottom = ty + tileSet.images[imgIdx].getHeight();
					
					if(right > maxRight)
					{
						maxRight = right;
					}
					
					if(bottom > maxBottom)
					{
						maxBottom = bottom;
					}
				}
			}
			
			bounds[i][0] = (short) minX;
			bounds[i][1] = (short) minY;
			bounds[i][2] = (short) maxRight;
			bounds[i][3] = (short) maxBottom;
		}
		
		return true;
	}
	
	/**
	 * Each call returns a new Cell; an existing bounds entry is kept, so earlier measurements
	 * survive.
	 */
	public final Cell getCell(int id)
	{
		if(bounds[id] == null)
		{
			bounds[id] = new short[4];
		}
		
		return new Cell(this, id, true);
	}
	
	public final void clear()
	{
		if(bounds == null)
		{
			return;
		}
		
		// After clear, cells must be requested through getCell again before load reads their refs.
		for(int i = bounds.length - 1; i >= 0; i--)
		{
			bounds[i] = null;
			cellRefs[i] = null;
		}
		
		// tiles stays null until the first load().
		if(tiles != null)
		{
			for(int i = tiles.length - 1; i >= 0; i--)
			{
				tiles[i] = null;
			}
		}
		
		tileSet.clear();
	}
}
