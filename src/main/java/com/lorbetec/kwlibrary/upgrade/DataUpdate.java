/*
 * Holds preference names and keys plus static flags for the update flow; UpdateService clears
 * UPDATEING when a download fails.
 */
package com.lorbetec.kwlibrary.upgrade;

public class DataUpdate {
    public static final String UPDATECODE = "updatecode";
	public static final String VERSIONCODE = "version";
	public static final String SAVECODE = "savecode";
	public static boolean UPDATED = true;
	public static boolean HAS_NEW_VERSION = false;
	public static boolean UPDATED_STYLE = false;

	public static boolean UPDATEING = false;
	public static boolean ASSISTANT_DW = false;

}
