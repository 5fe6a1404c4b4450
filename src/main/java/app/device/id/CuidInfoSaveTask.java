/*
 * Runnable that writes one CUID info record through CuidManager.persistInfo, then calls d() on the
 * manager's infoProvider in a finally block, so d() runs even if the write throws.
 */
package app.device.id;

import com.baidu.mobstat.bw;

/**
 * CUID信息保存任务
 */

public class CuidInfoSaveTask implements Runnable {

    public final CuidManager manager;
    public final bw.a_2 info;

    public CuidInfoSaveTask(CuidManager manager, bw.a_2 info) {
        this.manager = manager;
        this.info = info;
    }

    @Override
    public void run() {
        try {
            manager.persistInfo(info);
        } finally {
            manager.infoProvider.d();
        }
    }
}
