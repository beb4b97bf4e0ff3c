package com.obvifen.commonsdk;

import android.content.Context;

/**
 * Reports how far players get through the game's start (lost steps: 100 start, 101 login, 108
 * entering a server ...).
 */
public class XComLostReporter {
	private static XComLostReporter instance;
	private final Context context;

	private XComLostReporter(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized XComLostReporter Getinstance(Context context) {
		instance = new XComLostReporter(context);
		return instance;
	}

	public static synchronized XComLostReporter Getinstance() {
		return instance;
	}

	public void doLostReport(int step) {
		UtilMessage.send(context, "lost", "step", String.valueOf(step));
	}
}
