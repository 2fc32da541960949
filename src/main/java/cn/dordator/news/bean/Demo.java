/*
 * Sample entity holding a DemoUser and a list of tag strings; tags starts as an empty list and is
 * null only if replaced with null.
 */
package cn.dordator.news.bean;

import java.util.ArrayList;
import java.util.List;

public class Demo extends Entity
{
	DemoUser user;

	List<String> tags = new ArrayList<String>();

	public DemoUser getUser()
	{
		return user;
	}

	public void setUser(DemoUser user)
	{
		this.user = user;
	}

	public List<String> getTags()
	{
		return tags;
	}

	public void setTags(List<String> tags)
	{
		this.tags = tags;
	}
}
