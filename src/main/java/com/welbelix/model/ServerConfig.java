/*
 * Holds the server base address, relative endpoint paths that are appended to it, and fixed key
 * names and values used in requests and feed entries.
 */
package com.welbelix.model;

public class ServerConfig {
	public final static String SERVER_URL 					= "http://gifserver.example/app/";
	
	public static final String PUBLIC_TIMELINE_URL 			= "content/public_time_line.php";
	public static final String UPLOAD_URL 					= "content/upload.php";
	
	/**
	 * SYNC_VERSION is the form key, and FEED_VERSION_CLIENT is the value sent with it.
	 */
	public static final String SYNC_VERSION 				= "SYNC_VERSION";
	public static final String FEED_VERSION_CLIENT 			= "1";
	
	public static final String SYNC_COUNT 					= "count";
	
	public static final String SYNC_IMAGE_ORIGIN 			= "image_large";
	public static final String SYNC_IMAGE_THUMB 			= "image_thumb";
	public static final String SYNC_IMAGE_IS_GIF 			= "is_gif";
	public static final String SYNC_IMAGE_WIDTH 			= "image_width";
	public static final String SYNC_IMAGE_HEIGHT 			= "image_height";
}
