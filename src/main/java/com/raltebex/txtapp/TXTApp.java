/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.raltebex.txtapp;

import android.app.Application;

public class TXTApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
