/*
 * Built by AlbumHelper; id is the media store row id as text.
 */
package cn.dordator.news.ui.support;

/**
 * 相册中的一张图片：媒体库 id、图片路径和缩略图路径（没有缩略图时为空）。
 */
public class ImageItem {
	public String id;
	public String imagePath;
	public String thumbnailPath;
}
