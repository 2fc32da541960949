/*
 * Service command that requests the medal list and stores the result. Q.ajax is given this object
 * and the callback name "onHandleMedals" as a string, so renaming that method breaks the callback.
 */
package cn.dordator.news.service.daemon;

import android.content.Context;
import android.os.Bundle;

import cn.dordator.news.AppContext;
import cn.dordator.news.bean.Prop;
import cn.dordator.news.bean.Result;
import cn.dordator.news.bean.URLs;
import cn.dordator.news.common.Q;
import cn.dordator.news.service.ServiceCommand;
import cn.dordator.news.utils.DateUtils;

/**
 * 同步勋章目录：取 medal/list_meta，由 MedalManager.saveMedals 存入 medal 数据库，并记下同步时间
 */
public class UpdateMedalCommand extends ServiceCommand {

	public UpdateMedalCommand(Context context) {
		super(context);
	}

	@Override
	public boolean runsInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String query, Bundle extras) {
		Q.ajax(Q.createQuery(this.context), URLs.getApiUrl("medal/list_meta"), null, this,
				"onHandleMedals", null);
	}

	public void onHandleMedals(String url, Result ret) {
		// Nothing is stored on failure, so the last-updated time moves only after a successful
		// save.
		if (ret.OK()) {
			AppContext.assetsDataManager.saveMedals(ret.getData_oMapList());
			// Stored as whole seconds, the millisecond clock divided by 1000, written as a string.
			AppContext.setProperty(Prop.APP_DATA_MEDALMETA_LAST_UPDATED_AT,
					String.valueOf(DateUtils.currentMillis() / 1000));
		}
	}
}
