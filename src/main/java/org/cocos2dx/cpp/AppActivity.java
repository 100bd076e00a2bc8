/*
 * Android entry activity that, once the Cocos2dx base class has run its own onCreate, gives its
 * own instance to six controller singletons and then forwards pause, resume and activity results
 * to some of them. Only AdmobController, ChartboostController and Functions hear pause and resume.
 * Only GoogleIapController is offered activity results, and it gets them before the base class
 * does.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.device.AdmobController;
import org.cocos2dx.device.AmazonIapController;
import org.cocos2dx.device.ChartboostController;
import org.cocos2dx.device.Functions;
import org.cocos2dx.device.GoogleIapController;
import org.cocos2dx.device.IndicatorController;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 启动 Activity: 把自己交给各个设备控制器, 并把生命周期和 Activity 结果转给它们.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each controller is handed the activity only after super.onCreate has returned;
        // AppActivityTest checks that five of them keep this same object.
        Functions.getInstance().setActivity(this);
        IndicatorController.getInstance().setActivity(this);
        AdmobController.getInstance().setActivity(this);
        ChartboostController.getInstance().setActivity(this);
        GoogleIapController.getInstance().setActivity(this);
        AmazonIapController.getInstance().setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // IndicatorController and both IAP controllers get no pause or resume call here.
        AdmobController.activityOnPause();
        ChartboostController.activityOnPause();
        Functions.activityOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdmobController.activityOnResume();
        ChartboostController.activityOnResume();
        Functions.activityOnResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 内购的结果由 GoogleIapController 处理, 其余交给父类
        if (!GoogleIapController.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
