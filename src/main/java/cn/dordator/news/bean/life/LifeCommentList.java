/*
 * Gathers the comments on one life entry, plus the entry itself and its related questions, from a
 * response. parseJson reads the data array into comments, then reads the info, share and
 * related_ask keys from extras. share is attached to info, so it is dropped when no info exists
 * yet. parseArray reads a bare array into the same list. Both paths append, so parsing twice adds
 * to the items already there.
 */
package cn.dordator.news.bean.life;

import cn.dordator.news.bean.ListEntity;
import cn.dordator.news.bean.share.ShareBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeCommentList extends ListEntity<LifeCommentItem>{
	/**
	 * Null until an extras.info block is parsed, so getInfo can return null.
	 */
	private LifeItem info;
	/**
	 * Starts empty and is only appended to, never cleared; getItems returns this same list.
	 */
	private List<LifeCommentItem> comments = new ArrayList<LifeCommentItem>();
    private LifeRelatedNewsList relatedNews= new LifeRelatedNewsList();
    
	public LifeItem getInfo() {
		return info;
	}

	@Override
	public List<LifeCommentItem> getItems(){
		return this.comments;
	}
	public LifeRelatedNewsList getRelatedNews() {
		return relatedNews;
	}
	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
		super.parseJson(jsonObject);
		// getJSONArray throws JSONException when data is missing, so such a response fails before
		// extras is read.
		parseComments(jsonObject.getJSONArray("data"));
		if(jsonObject.has("extras")){
			JSONObject extraObject = jsonObject.getJSONObject("extras");
			if(extraObject!=null){
				if(extraObject.has("info")){
					// An existing info object is reused, so a repeated parse updates it in place.
					if(this.info==null)
						this.info = new LifeItem();
					this.info.parseJson(extraObject.getJSONObject("info"));
				}
				if(extraObject.has("share")){
					ShareBean shareBean = new ShareBean();
					shareBean.parseJson(extraObject.getJSONObject("share"));
					// The share depends on info set by this call or an earlier one; otherwise the
					// parsed ShareBean is discarded.
					if(this.info!=null)
						this.info.setShare(shareBean);
				}
				if(extraObject.has("related_ask")){
					if(this.relatedNews==null)
						this.relatedNews =new LifeRelatedNewsList();
					this.relatedNews.parseArray(extraObject.getJSONArray("related_ask"));
				}
			}
		}
	}

	@Override
	public void parseArray(JSONArray jsonArray) throws JSONException {
		super.parseArray(jsonArray);
		parseComments(jsonArray);
	}

	private void parseComments(JSONArray jsonArray) throws JSONException{
		if(jsonArray!=null){
			for(int i=0;i<jsonArray.length();i++){
				LifeCommentItem comment = new LifeCommentItem();
				comment.parseJson(jsonArray.getJSONObject(i));
				comments.add(comment);
			}
		}
		
	}
}
