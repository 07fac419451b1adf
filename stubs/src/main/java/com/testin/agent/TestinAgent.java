/*
 * Stand-in for Testin's crash reporter com.testin.agent.TestinAgent (not served by any registry),
 * written for this app. There is no crash-report service here, so start-up does nothing.
 */
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

	public static void init(Context context) {
	}
}
