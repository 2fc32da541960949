/*
 * Models a server answer and the helpers built on it. parse turns JSON text or a stream into a
 * Result through AppContext.jsonMapper, and OK checks success. The getData variants cast the
 * payload to the shape a caller expects, and makePager converts a list or paged map into a
 * CommonPager or SincePager. toast shows the error text only when the answer is not OK.
 */
package cn.dordator.news.bean;

import android.content.Context;

import cn.dordator.news.AppContext;
import cn.dordator.news.common.StringUtils;
import cn.dordator.news.common.UIHelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server response envelope. Status and type decide success; message carries the payload or the
 * error text. The answer's fields are read straight into the private fields of the same names,
 * and toString writes those fields only (not the getters, which cast the payload).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class Result extends Base {

	/**
	 * Compared case-insensitively with "SUCCESS" in OK, where it must be non-null.
	 */
	private String type;
	private int status;
	/**
	 * Holds whatever Jackson built from the message node, such as a String, Map, List or number,
	 * so each getter's cast must match it.
	 */
	private Object message;
	private String rawResponse;

	public Result() {
	}

	/**
	 * A zero code makes a success and any other an informational failure: new Result(3, "x") gives
	 * status 3, type INFO and OK() false.
	 */
	public Result(int vcode, Object vmsg) {
		if (vcode == 0) {
			this.status = 0;
			this.message = vmsg;
			this.type = "SUCCESS";
		} else {
			this.status = vcode;
			this.message = vmsg;
			this.type = "INFO";
		}
	}

	/**
	 * status==0不一定是正常,还需要检验level
	 */
	public boolean OK() {
		// Both conditions are required. toUpperCase makes "success" count too, and a null type
		// throws NullPointerException.
		return status == 0 && "SUCCESS".equals(type.toUpperCase());
	}

	/**
	 * 解析远程数据到result
	 */
	public static Result parse(String response) {
		// Returns null instead of throwing when the text is not valid JSON or does not fit Result,
		// so callers must check for null.
		Result r = null;
		try {
			r = AppContext.jsonMapper.readValue(response, Result.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	public static Result parse(InputStream stream) {
		Result r = null;
		try {
			r = AppContext.jsonMapper.readValue(stream, Result.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	public int getErrorCode() {
		return this.status;
	}

	public String getRawResponse() {
		return this.rawResponse;
	}

	public String getErrorMessage() {
		// Throws ClassCastException when the payload is a map or a list rather than text.
		return (String) this.message;
	}

	public String getLevel() {
		return type;
	}

	public <T> T getData() {
		// The cast to T is erased, so a wrong type surfaces as ClassCastException at the caller's
		// assignment, not here; the getData_* variants rely on this.
		return (T) this.message;
	}

	public List<Map<String, String>> getData_MapList() {
		return (List<Map<String, String>>) getData();
	}

	public Map<String, String> getData_Map() {
		return (Map<String, String>) getData();
	}
	public List<Map<String, Object>> getData_oMapList() {
		return (List<Map<String, Object>>) getData();
	}

	public Map<String, Object> getData_oMap() {
		return (Map<String, Object>) getData();
	}

	public String getData_String() {
		return (String)getData();
	}
	
	public Pager makePager() {
		Pager pager = null;
		// A map with "page" becomes a CommonPager and one with "last_id" a SincePager. "page" wins
		// when both appear, and a map with neither, or a payload that is neither map nor list,
		// gives null.
		if (getData() instanceof Map) {
			Map _message = (Map) getData();
			if (_message.containsKey("page")) {
				// 翻页查询
				CommonPager cp = new CommonPager();
				// Each value is read as a Number, so a missing key throws NullPointerException.
				// For example, {page:2, total:45, max_page:3, perpage:20, data:[...]} gives page 2
				// of 3 with 20 per page.
				cp.page = ((Number) _message.get("page")).intValue();
				cp.total = ((Number) _message.get("total")).intValue();
				cp.max_page = ((Number) _message.get("max_page")).intValue();
				pager = cp;
			} else if (_message.containsKey("last_id")) {
				// 翻页查询
				SincePager sp = new SincePager();
				// A missing has_more fails when the null Boolean is unboxed into the primitive
				// field.
				sp.has_more = (Boolean) _message.get("has_more");
				sp.last_id = ((Number) _message.get("last_id")).intValue();
				sp.since_id = ((Number) _message.get("since_id")).intValue();
				pager = sp;
			}
			if (pager != null) {
				pager.perpage = ((Number) _message.get("perpage")).intValue();
				pager.extras = (Map<String, Object>) _message.get("extras");
				pager.data = (List<Map<String, Object>>) _message.get("data");
				pager.lastUpdate = System.currentTimeMillis();
				
				// An absent "extras" becomes an empty map, so callers can read extras without a
				// null check.
				if (pager.extras == null)
					pager.extras = new HashMap<String, Object>();
			}
		} else if (getData() instanceof List) {
			// A bare list counts as one complete page: three items give page 1, total 3, perpage 3
			// and max_page 1.
			CommonPager cp = new CommonPager();
			cp.page = 1;
			cp.data = (List<Map<String, Object>>) getData();
			cp.total = cp.data.size();
			cp.perpage = cp.data.size();
			cp.max_page = 1;
			cp.extras = new HashMap<String, Object>();
			pager = cp;
		}
		return pager;
	}

	public static abstract class Pager {
		//常用属性
		public int perpage;     //每页数量
		
		/**
		 * Milliseconds from System.currentTimeMillis at the moment makePager built this pager from
		 * a map payload.
		 */
		public long lastUpdate; // 上次获取
		public Map<String,Object> extras;

		public List<Map<String, Object>> data;
	}

	/**
	 * page查询，有总数和最大页码
	 */
	public static class CommonPager extends Pager {
		public int page;
		public int total;
		public int max_page;
	}

	/**
	 * last_id,since_id查询
	 */
	public static class SincePager extends Pager {
		public boolean has_more;
		public int last_id;
		public int since_id;
	}

	@Override
	public String toString() {
		try {
			// If serialization fails, the error is printed and the fixed text "RESULT: null" is
			// returned instead.
			return StringUtils.concatShared("RESULT:"
					, AppContext.jsonMapper.writeValueAsString(this));
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "RESULT: null";
	}

	public void toast(Context context) {
		if (!OK()) {
			UIHelper.showToast(context, getErrorMessage());
		}
	}
}
