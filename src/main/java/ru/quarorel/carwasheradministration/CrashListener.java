/*
 * Crash manager listener that makes the crash reporter send stored crash reports automatically,
 * without asking the user first.
 */
package ru.quarorel.carwasheradministration;

import net.hockeyapp.android.CrashManagerListener;

// Автоматическая отправка отчетов об ошибках
class CrashListener extends CrashManagerListener {
	
	final HelpActivity activity;
	
	CrashListener(HelpActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean shouldAutoUploadCrashes() {
		return true;
	}
	
}
