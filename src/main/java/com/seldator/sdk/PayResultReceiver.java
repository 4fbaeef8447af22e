/*
 * Hands the extras of every broadcast it receives, which may be null, to DpPay.onResult together
 * with the receiving context.
 */
package com.seldator.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收SDK管理程序发来的登录/修改账号结果, 由DpPay在运行时注册
 */
public class PayResultReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DpPay.onResult(context, intent.getExtras());
	}
}
