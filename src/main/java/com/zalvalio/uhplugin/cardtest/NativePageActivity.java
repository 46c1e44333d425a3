/*
 * Builds a one-label page in code. A black text view 300 px tall fills the width of a frame
 * layout. Tapping it finishes the activity and returns an intent that carries a string under the
 * key "respond".
 */
package com.zalvalio.uhplugin.cardtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativePageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 创建一个帧布局
        FrameLayout layout = new FrameLayout(this);
        // 创建一个TextView，并为之设置文本,添加到布局中
        TextView tv = new TextView(this);
        tv.setTextColor(android.graphics.Color.BLACK);
        tv.setTextSize(30);
        tv.setText("点击我将返回 并携带参数返回");
        layout.addView(tv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                300));
        
        tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent();
		        intent.putExtra("respond", "我是原生页面");
		        // The result code passed is CardTest.REQUEST_CODE, so the caller must compare
		        // resultCode with that constant.
		        setResult(CardTest.REQUEST_CODE,intent);
		        finish();
			}
		});
        
        // 把这个布局设置成主显示视图
        setContentView(layout);
    }
}
