/*
 * Runnable whose type field selects the job. Type 0 posts quota usage to a server. Types 1 and 2
 * hand the status and two strings to MainActivity and RequestTask respectively. Any other nonzero
 * type writes a VpnFileLogger entry. The owner, first and second fields are untyped, so a caller
 * must supply the objects that the cases below cast them to.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.talreria.open.http.RequestHandler;
import com.talreria.open.service.VpnQuotaManager;
import com.talreria.open.ui.MainActivity;
import com.talreria.open.ui.RequestTask;
import com.talreria.open.util.VpnFileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuotaSyncTask implements Runnable {
   public final int type;
   /**
    * A QuotaState for type 0, a MainActivity for 1, a RequestTask for 2, and a VpnFileLogger for
    * any other type.
    */
   public final Object owner;
   public final String status;
   /**
    * Together with second, this holds two Runnables for type 0 and two Strings for the other
    * types.
    */
   public final Object first;
   public final Object second;

   public QuotaSyncTask(Object owner, String status, Object first, Object second, int type) {
      this.type = type;
      this.owner = owner;
      this.status = status;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      if(this.type != 0) {
         String status;
         Object first;
         Object second;
         dispatch: {
            status = this.status;
            second = this.second;
            first = this.first;
            Object owner = this.owner;
            // Only 1 and 2 leave the block early; any other nonzero value, negatives included,
            // falls through to the log write.
            switch(this.type) {
            case 1:
               MainActivity.loadInnerUrlEventScript((MainActivity)owner, status, (String)first, (String)second);
               break dispatch;
            case 2:
               RequestTask.invokeJsCallback((RequestTask)owner, status, (String)first, (String)second);
               break dispatch;
            }

            VpnFileLogger.writeLogEntry((VpnFileLogger)owner, status, (String)first, (String)second);
         }

      } else {
         VpnQuotaManager.QuotaState state = (VpnQuotaManager.QuotaState)this.owner;
         Runnable successCallback = (Runnable)this.first;
         Runnable completionCallback = (Runnable)this.second;

         try {
            String host = AppContainer.instance.getHost();
            Log.d("VpnQuotaManager", "sendToServer host: " + host);
            // An empty host or a null state skips the request and the success callback, but
            // finishSync still runs.
            if(!TextUtils.isEmpty(host) && state != null) {
               // The stored value may be a JSON wrapper: {"value":"abc"} becomes "abc". Plain text
               // such as abc makes the parser throw, and the raw text is kept.
               String ckSk = MainApplication.instance.manager.webStore.getString("ck_sk", "");

               try {
                  JSONObject stored = new JSONObject(ckSk);
                  ckSk = stored.optString("value");
               } catch (Throwable ignored) {
                  // Not stored as a {"value": ...} wrapper; keep the raw value
               }

               String status1 = this.status;
               long remaining = state.remainingSeconds;
               // EXPIRED forces remainingSeconds to 0 in both the request and the log; any other
               // status sends the stored value.
               if(status1.equals("EXPIRED")) {
                  remaining = 0L;
               }

               JSONObject params = new JSONObject();

               String value;
               try {
                  // Null strings become empty strings, so every key is always present in the
                  // request body.
                  if(ckSk == null) {
                     value = "";
                  } else {
                     value = ckSk;
                  }

                  params.put("sk", value);
                  params.put("status", status1);
                  value = state.deviceId;
                  if(value == null) {
                     value = "";
                  }

                  params.put("deviceId", value);
                  value = state.userId;
                  if(value == null) {
                     value = "";
                  }

                  params.put("userId", value);
                  value = state.date;
                  if(value == null) {
                     value = "";
                  }

                  params.put("date", value);
                  params.put("totalSeconds", state.totalSeconds);
                  params.put("usedSeconds", state.usedSeconds);
                  params.put("remainingSeconds", remaining);
                  // Integer division gives whole seconds: 12,345 ms becomes 12.
                  params.put("timestamp", System.currentTimeMillis() / 1000L);
               } catch (JSONException buildError) {
                  // On a build failure the method returns early, and the finally block still runs
                  // finishSync.
                  Log.w("VpnQuotaManager", "sendToServer: build params failed", buildError);
                  return;
               }

               Log.d("VpnQuotaManager", "sendToServer params: status=" + status1 + ", deviceId=" + state.deviceId + ", userId=" + state.userId + ", date=" + state.date + ", totalSeconds=" + state.totalSeconds + ", usedSeconds=" + state.usedSeconds + ", remainingSeconds=" + remaining);
               String url = host + "/api/v1/log/quota/sync-usage";
               RequestHandler.Config config = new RequestHandler.Config();
               config.headers.put("Content-Type", "application/x-www-form-urlencoded");
               config.autoDecrypt = false;

               try {
                  // The body is the JSON text from params.toString().
                  String response = RequestHandler.getInstance().post(url, params.toString(), config);
                  Log.d("VpnQuotaManager", "sendToServer response: " + response);
                  // Runs only if post returns without throwing. An exception thrown by the
                  // callback itself is caught below and logged as a request failure.
                  successCallback.run();
               } catch (Throwable requestError) {
                  Log.w("VpnQuotaManager", "sendToServer: request failed", requestError);
               }
            }
         } finally {
            // Runs on every exit from the type-0 path, including early returns and exceptions from
            // getHost, which propagate after this call.
            VpnQuotaManager.finishSync(completionCallback);
         }

      }
   }
}
