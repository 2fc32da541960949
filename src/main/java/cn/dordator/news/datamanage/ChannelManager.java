/*
 * Builds the news channel lists from a JSON asset and stores the user's chosen channels. Both
 * loaders parse the asset, then overwrite one entry with the stored city. loadSelectedChannels and
 * saveChannels keep a comma-separated list in preferences for each type. saveChannels raises a
 * static flag that getChannelsModified reads and resetChannelsModified clears.
 */
package cn.dordator.news.datamanage;

import android.text.TextUtils;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.news.ChannelItem;
import cn.dordator.news.home.support.LocationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.PreferenceHelper;

public class ChannelManager {

	/**
	 * Public and static, so any caller can change it; it is not persisted.
	 */
	public static String selectedChannel = "";

	private static boolean channelsModified = false;

	private static ArrayList<ChannelItem> loadDefaultChannels() {
		return loadChannels("channel.json");
	}

	public static ArrayList<ChannelItem> loadChannels(String filePath) {
		ArrayList<ChannelItem> results = new ArrayList<ChannelItem>();
		String jsonStr = FileUtils.readFileFromAssets(AppContext.getInstance(), filePath);
		// If parsing fails part way, the items parsed so far are kept and the exception is only
		// printed.
		try {
			JSONArray jArray = new JSONArray(jsonStr);
			for (int i = 0; i < jArray.length(); i++) {
				ChannelItem item = new ChannelItem();
				item.parse(jArray.getJSONObject(i));
				item.parse(jArray.getJSONObject(i));
				results.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The entry at position 2 takes the stored city as its title, or a fixed default name when
		// none is saved, and its alias comes from LocationAdapter.cityPinyinMap. The list needs at
		// least three entries.
		String locationName = PreferenceHelper.readString(
				AppContext.getInstance(), "location",
				"news_city");
		if(TextUtils.isEmpty(locationName)){
			locationName="合肥";
		}
		results.get(2).setAlias(LocationAdapter.cityPinyinMap.get(locationName));
		results.get(2).setTitle(locationName);
		return results;
	}

	/**
	 * Re-reads the asset on every call; returns the alias of the first channel with this id, or
	 * "headlines" when none matches.
	 */
	public static String getChannelName(int id) {
		ArrayList<ChannelItem> channelItems = loadDefaultChannels();
		for (ChannelItem channelItem : channelItems) {
			if (id == channelItem.getId()) {
				return channelItem.getAlias();
			}
		}
		return "headlines";
	}

	public static ArrayList<ChannelItem> loadSelectedChannels(String type) {
		ArrayList<ChannelItem> defaultChannels = ChannelManager
				.loadDefaultChannels();
		ArrayList<ChannelItem> results = new ArrayList<ChannelItem>();
		String get = PreferenceHelper.readString(
				AppContext.getInstance(), "channel", type);
		// Each stored number is used as a position in the default list. With nothing stored,
		// "show" takes positions 0 to 25, and "hide" or any other type gives an empty list. Empty
		// tokens are skipped, so "" yields no channels, while "3,0" yields default 3 then default
		// 0.
		String[] indexes = "".split(",");
		if (get != null) {
			indexes = get.split(",");
		} else {
			if (type.equals("show")) {
				indexes = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25"
						.split(",");
			} else if (type.equals("hide")) {
				indexes = "".split(",");
			}
		}
		for (String index : indexes) {
			if (!TextUtils.isEmpty(index)) {
				results.add(defaultChannels.get(Integer.valueOf(index)));
			}
		}
		return results;
	}

	public static boolean getChannelsModified() {
		return channelsModified;
	}

	public static String getSelectedChannel() {
		return selectedChannel;
	}

	public static void setSelectedChannel(String selected) {
		selectedChannel = selected;
	}

	public static void resetChannelsModified() {
		channelsModified = false;
	}

	public static void saveChannels(List<ChannelItem> selectedChannels,
			String type) {
		channelsModified = true;
		// Joins the ids and drops the trailing comma: ids 4 and 7 give "4,7", and an empty list
		// stores "".
		StringBuilder sb = new StringBuilder();
		for (ChannelItem selectedChannel : selectedChannels) {
			sb.append(selectedChannel.getId()).append(",");
		}
		PreferenceHelper
				.write(AppContext.getInstance(), "channel", type,
						sb.toString().length() == 0 ? ""
								: sb.toString().substring(
										0,
										sb.toString().length()
												- 1));
	}

	public static ArrayList<ChannelItem> loadChannelsWithLocation(
			String filePath) {
		ArrayList<ChannelItem> results = new ArrayList<ChannelItem>();
		String jsonStr = FileUtils.readFileFromAssets(AppContext.getInstance(), filePath);
		try {
			JSONArray jArray = new JSONArray(jsonStr);
			for (int i = 0; i < jArray.length(); i++) {
				ChannelItem item = new ChannelItem();
				item.parse(jArray.getJSONObject(i));
				item.parse(jArray.getJSONObject(i));
				results.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String locationName = PreferenceHelper.readString(
				AppContext.getInstance(), "location",
				"news_city");
		if(TextUtils.isEmpty(locationName)){
			locationName="合肥";
		}
		// Same as loadChannels, except the city replaces the entry at position 1.
		results.get(1).setAlias(LocationAdapter.cityPinyinMap.get(locationName));
		results.get(1).setTitle(locationName);
		return results;
	}

}
