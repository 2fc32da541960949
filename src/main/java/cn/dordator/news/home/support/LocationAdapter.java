/*
 * Backs a list of cities with static, in-code data: sixteen city names plus maps from each name to
 * a numeric code string and to a lowercase romanized name. initCityData has to run before the list
 * is shown; until then cityNames is empty and getCount returns 0. Positions index straight into
 * cityNames, and each row inflates location_item and shows the name at that position. Because the
 * collections are static, every instance and every other reader shares the same data.
 */
package cn.dordator.news.home.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dordator.news.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 城市选择列表适配器
 */
public class LocationAdapter extends BaseAdapter {
    /**
     * City name to code string, filled by initCityData.
     */
    public static Map<String, String> cityCodeMap = new HashMap<String, String>();
    /**
     * City name to its lowercase romanized name, filled by initCityData.
     */
    public static Map<String, String> cityPinyinMap = new HashMap<String, String>();
    LayoutInflater inflater;
    Context context;
    /**
     * Row order of the list; adapter positions are indices into it.
     */
    public static List<String> cityNames = new ArrayList<String>();

    public LocationAdapter(Context context) {
        this.context = context;
    }

    /**
     * 城市列表数据
     */
    public static void initCityData() {
        // Names and codes are cleared so repeated calls don't add duplicate rows; the romanized
        // map isn't cleared, but putting the same keys again replaces their values.
        cityCodeMap.clear();
        cityNames.clear();
        cityNames.add("合肥");
        cityNames.add("蚌埠");
        cityNames.add("芜湖");
        cityNames.add("淮南");
        cityNames.add("马鞍山");
        cityNames.add("安庆");
        cityNames.add("宿州");
        cityNames.add("阜阳");
        cityNames.add("亳州");
        cityNames.add("黄山");
        cityNames.add("滁州");
        cityNames.add("淮北");
        cityNames.add("铜陵");
        cityNames.add("宣城");
        cityNames.add("六安");
        cityNames.add("池州");


        cityCodeMap.put("合肥", "101220101");
        cityCodeMap.put("蚌埠", "101220201");
        cityCodeMap.put("芜湖", "101220301");
        cityCodeMap.put("淮南", "101220401");
        cityCodeMap.put("马鞍山", "101220501");
        cityCodeMap.put("安庆", "101220601");
        cityCodeMap.put("宿州", "101220701");
        cityCodeMap.put("阜阳", "101220801");
        cityCodeMap.put("亳州", "101220901");
        cityCodeMap.put("黄山", "101221001");
        cityCodeMap.put("滁州", "101221101");
        cityCodeMap.put("淮北", "101221201");
        cityCodeMap.put("铜陵", "101221301");
        cityCodeMap.put("宣城", "101221401");
        cityCodeMap.put("六安", "101221501");
        cityCodeMap.put("池州", "101221701");


        cityPinyinMap.put("合肥", "hefei");
        cityPinyinMap.put("蚌埠", "bengbu");
        cityPinyinMap.put("芜湖", "wuhu");
        cityPinyinMap.put("淮南", "huainan");
        cityPinyinMap.put("马鞍山", "maanshan");
        cityPinyinMap.put("安庆", "anqing");
        cityPinyinMap.put("宿州", "suzhou");
        cityPinyinMap.put("阜阳", "fuyang");
        cityPinyinMap.put("亳州", "bozhou");
        cityPinyinMap.put("黄山", "huangshan");
        cityPinyinMap.put("滁州", "chuzhou");
        cityPinyinMap.put("淮北", "huaibei");
        cityPinyinMap.put("铜陵", "tongling");
        cityPinyinMap.put("宣城", "xuancheng");
        cityPinyinMap.put("六安", "liuan");
        cityPinyinMap.put("池州", "chizhou");

    }


    @Override
    public int getCount() {
        return cityNames.size();
    }

    @Override
    public Object getItem(int i) {
        return cityNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The inflater is created on the first row and reused after that.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        // Each call inflates location_item with no parent and fills tv_location from cityNames.
        View contetiewView = inflater.inflate(R.layout.location_item, null);
        TextView tv = (TextView) contetiewView.findViewById(R.id.tv_location);
        tv.setText(cityNames.get(i));
        return contetiewView;
    }
}
