/*
 * AlbumHelper raises count by one each time it adds an image.
 */
package cn.dordator.news.ui.support;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册中的一个目录（bucket）：名称、图片数和其中的图片（新的在前）。
 */
public class ImageBucket {
	public String name;
	public int count;
	public List<ImageItem> images = new ArrayList<ImageItem>();
}
