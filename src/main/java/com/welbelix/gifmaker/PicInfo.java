/*
 * Plain holder for a picture's thumbnail and original URLs.
 */
package com.welbelix.gifmaker;

public class PicInfo {
	public String thumbURL;		//缩略图url
	public String origURL;		//原图url
}
