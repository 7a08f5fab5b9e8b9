package com.alibaba.wukong.im;

public interface LogDelegate {
    
    /**
     * Check if output logging for a certain level is enabled.
     * 
     * @param level
     * @return
     */
    public boolean isLoggable(int level);
    
	/**
	 * Send a debug log message.
	 * @param tag
	 * @param msg
	 */
	public void logDebug(String tag, String msg);
	
	/**
	 * Send an info log message.
	 * @param tag
	 * @param msg
	 */
	public void logInfo(String tag, String msg);

	/**
	 * Send a warn log message.
	 * @param tag
	 * @param msg
	 */
	public void logWarn(String tag, String msg);

	/**
	 * Send an error log message.
	 * @param tag
	 * @param msg
	 */
	public void logError(String tag, String msg);
}
