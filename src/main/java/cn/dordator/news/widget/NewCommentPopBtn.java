/*
 * A LinearLayout button made of an icon and a text from btn_news_comment_pop_compounet, set up
 * from the PopBtn styleable attributes. Index 0 is read as text and index 1 as an icon resource,
 * and either is applied only when present. setText changes the label afterwards.
 */
package cn.dordator.news.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.news.R;

import org.kymjs.kjframe.utils.StringUtils;

public class NewCommentPopBtn extends LinearLayout {

    /**
     * The one- and two-argument constructors inflate the layout. The three-argument one leaves
     * iconView and textView null, and setText then throws NullPointerException.
     */
    public NewCommentPopBtn(Context context) {
        this(context, null);
    }

    private ImageView iconView;
    private TextView textView;

    public NewCommentPopBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(
                R.layout.btn_news_comment_pop_compounet, this);
        iconView = (ImageView) findViewById(R.id.iv_pop);
        textView = (TextView) findViewById(R.id.tv_pop);
        // attrs is null when the one-argument constructor is used; the array then holds no values,
        // so text is null and iconId is -1.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.PopBtn);
        // 0 and 1 are positions in the R.styleable.PopBtn array, so they depend on the attribute
        // order in that declaration.
        String text =  typedArray.getString(0);
        int iconId = typedArray.getResourceId(1, -1);
        // The TypedArray is recycled as soon as both values are read, and it must not be used
        // after this.
        typedArray.recycle();
        if(!StringUtils.isEmpty(text)){
            textView.setText(text);
        }
        // -1 is the default for a missing attribute, so without one the layout's own icon stays.
        if(iconId>0){
            // The icon is applied as the view's background, not its image.
            iconView.setBackgroundResource(iconId);
        }
    }

    public NewCommentPopBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(String text){
        // No empty check here, unlike the constructor, so null or "" clears the label.
        textView.setText(text);
    }
}
