package com.symbol.rxlogger.ui.utils;

/**
 * Gets one call per line, without the line terminator.
 */
public interface IFileFollower {
	/** Called for each new line read from the followed file */
	public void onNewLine(String line);
}
