/*
 * Runs a repeating five-second timer and tells the listener each time the active seconds reach a
 * multiple of the configured bubble interval. Ticks are ignored entirely while the presenter is
 * showing something, and flagged ticks add to the per-user duration stored in
 * AntiSharedPreferences.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * ====================================================
 * Description：防沉迷系统话术定时弹出管理
 * ====================================================
 */
class AntiForegroundTask {
    public final AntiPresenter presenter;
    public TimeMachine timer;
    public int interval;
    public static final int INTERVAL_SECONDS = 5;

    public AntiForegroundTask(AntiPresenter presenter) {
        this.presenter = presenter;
    }

    public void stop() {
        if (null != timer) {
            timer.stop();
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void start(AlListener<Long> listener) {
        // Any value passed to setInterval is overwritten here. Stopping the previous timer first
        // keeps only one running.
        this.interval = OperateProvider.getInstance().getConfig().anti.bubbleInterval;
        stop();
        //定时器间隔5秒检查1次
        timer = new TimeMachine(INTERVAL_SECONDS);
        TimeMachine.TimeObserver observer = (first, activeSec, totalSec, daySec) -> {
            AlLog.d("isShowing:" + presenter.isShowing());
            if (presenter.isShowing()) {
                return;
            }
            AlLog.d("activeSec:" + activeSec + ",mInterval:" + interval + ",uid:" + OperateProvider.getInstance().getAccount().getLoginEntity().getUid());
            // With 5-second ticks this matches once per interval. For interval 300, activeSec 300
            // gives 0 and fires, while 305 gives 5 and does not. interval must be positive because
            // it is the modulus.
            if (activeSec % interval < INTERVAL_SECONDS) {
                listener.onFinished(new AlResult<>(AlResult.OK, activeSec));
            }
            // Only ticks passed with first true add five seconds. AntiModel later reports this
            // stored count and zeroes it.
            if (first) {
                AntiSharedPreferences.addDuration(OperateProvider.getInstance().getAccount().getLoginEntity().getUid(), INTERVAL_SECONDS);
            }
        };
        timer.setObserver(observer);
        timer.start();
    }
}
