/*
 * An immutable pair of the expected byte size and CRC of one expansion file; the delivery check
 * compares fileSize with the length of the file on disk.
 */
package com.ralroren.zufflin;

/**
 * One expansion (OBB) file the game needs: its size in bytes and its CRC.
 */
public class OBBFileInfo
{
	public final long fileSize;
	public final long fileCRC;

	public OBBFileInfo( long fileSize, long fileCRC )
	{
		this.fileSize = fileSize;
		this.fileCRC = fileCRC;
	}
}
