/*
 * Runs BleManager's delayed work on its handler: message 100 connects the stick with the manager's
 * context, and message 101 refreshes its status.
 */
package app.ble;

import android.os.Handler;
import android.os.Message;

public class StickHandler extends Handler {
	public final BleManager manager;

	public StickHandler(BleManager stickManager) {
		this.manager = stickManager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 100:
				// Drops any other pending 100, so repeated scheduling leads to a single connect.
				this.manager.handler.removeMessages(100);
				if (this.manager.stick != null) {
					this.manager.stick.connect(this.manager.context);
				}
				break;

			case 101:
				if (this.manager.stick != null) {
					this.manager.refresh();
				}
				break;
		}
	}
}
