/*
 * Sample entity built from three string parts, whose toString joins them in order with no
 * separator.
 */
package cn.dordator.news.bean;

public class DemoUser extends Entity
{
	String firstPart;
	String secondPart;
	String thirdPart;

	public DemoUser(String firstPart, String secondPart, String thirdPart)
	{
		this.firstPart = firstPart;
		this.secondPart = secondPart;
		this.thirdPart = thirdPart;
	}

	@Override
	public String toString()
	{
		// Concatenation turns a null part into the text "null": parts "a", null and "c" give
		// "anullc".
		return firstPart + secondPart + thirdPart;
	}

	public String getFirstPart()
	{
		return firstPart;
	}

	public void setFirstPart(String firstPart)
	{
		this.firstPart = firstPart;
	}

	public String getSecondPart()
	{
		return secondPart;
	}

	public void setSecondPart(String secondPart)
	{
		this.secondPart = secondPart;
	}

	public String getThirdPart()
	{
		return thirdPart;
	}

	public void setThirdPart(String thirdPart)
	{
		this.thirdPart = thirdPart;
	}
}
