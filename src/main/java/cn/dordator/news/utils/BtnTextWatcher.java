/*
 * Keeps a FancyButton enabled only while every watched EditText holds text. The constructor
 * registers this single watcher on each field, and every edit re-runs refreshButtonState. That
 * method greys the button and blocks clicks as soon as it finds any empty field; otherwise it
 * restores the normal colours and clickability.
 */
package cn.dordator.news.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import cn.dordator.news.AppContext;
import cn.dordator.news.R;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.kymjs.kjframe.utils.StringUtils;

public class BtnTextWatcher implements TextWatcher {

	private final List<EditText> editTexts;
	FancyButton button;
	public BtnTextWatcher(List<EditText> editTexts, FancyButton button)
	{
		this.editTexts = editTexts;
		this.button = button;
		// The constructor does not call refreshButtonState, so the button keeps its initial look
		// until the first edit or an explicit call.
		for(EditText editText: this.editTexts)
		{
			editText.addTextChangedListener(this);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		refreshButtonState();
	}
	
	public void refreshButtonState() {
		for (EditText editText : editTexts) {
			if (StringUtils.isEmpty(editText.getText())) {
				button.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
				button.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_unable_bg));
				button.setClickable(false);
				return;
			}
		}
		button.setFocusBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_click_bg));
		button.setBackgroundColor(AppContext.getInstance().getResources().getColor(R.color.btn_bg));
		button.setClickable(true);
    }

}
