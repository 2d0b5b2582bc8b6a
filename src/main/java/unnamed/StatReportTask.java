/*
 * Runnable that sends one JSON payload to a host when run. Mode 0 goes to HttpUtils.doStat, and
 * any other mode goes to HttpUtils.doReportError.
 */
package unnamed;

import com.talreria.open.util.HttpUtils;

public final class StatReportTask implements Runnable{
    public final int mode;
    public final String host;
    public final String json;

    public StatReportTask(int mode, String host, String json){
        this.mode = mode;
        this.host = host;
        this.json = json;
    }

    @Override
    public final void run(){
        switch (mode) {
            case 0: {
                HttpUtils.doStat(host, json);
                break;
            }
            default: {
                HttpUtils.doReportError(host, json);
                break;
            }
        }
    }
}
