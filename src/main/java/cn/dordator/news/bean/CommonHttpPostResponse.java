package cn.dordator.news.bean;

/**
 * 通用的Post请求返回类<br/>
 * <p/>
 * { "code":错误码, "httpStatusCode":状态码, "msg":"提示内容", "data":
 * "数据对象，如果success数据是object形式的字符串，否则为失败信息" }
 */
public class CommonHttpPostResponse
{
	private int code;// 0 正确，非0 错误

	/**
	 * Parser reads this from the body's httpStatusCode key, not from the HTTP response itself.
	 */
	private int httpStatusCode;
	/*
	 * msg 字符串，或者 data 的字符串、JSONArray、JSONObject
	 */
	private Object data;

	/**
	 * @return the code
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code)
	{
		this.code = code;
	}

	/**
	 * @return the httpStatusCode
	 */
	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}

	/**
	 * @param httpStatusCode
	 *            the httpStatusCode to set
	 */
	public void setHttpStatusCode(int httpStatusCode)
	{
		this.httpStatusCode = httpStatusCode;
	}

	/**
	 * @return the data
	 */
	public Object getData()
	{
		// May be a String, JSONArray or JSONObject, so check with instanceof before casting.
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(Object data)
	{
		this.data = data;
	}

}
