/*
 * Carries a numeric code and a message for a server response that could not be used. UNKNOWN_CODE
 * and DEFAULT_MESSAGE are ready values for cases with no code or text.
 */
package cn.dordator.news.bean.error;

public class HttpResponseResultException extends Exception {
	public static final int UNKNOWN_CODE = -1;
	public static final String DEFAULT_MESSAGE = "服务器返回数据有误";
	private int code;
	private String message;

	public HttpResponseResultException(int code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}

	public HttpResponseResultException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorMessage() {
		return message;
	}

	/**
	 * Changes only what getErrorMessage returns; getMessage keeps the text given to the
	 * constructor.
	 */
	public void setErrorMessage(String message) {
		this.message = message;
	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
	}

}
