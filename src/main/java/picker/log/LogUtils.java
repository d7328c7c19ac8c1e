/*
 * Logs a message at info level through android.util.Log and returns that call's result.
 */
package picker.log;

import android.util.Log;

public final class LogUtils {

    public static int info(String tag,String msg){
        return Log.i(tag,msg);
    }
}
